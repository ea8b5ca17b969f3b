package br.com.eltara.beans;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import br.com.eltara.db.ProjectDatabase;

/**
 * SKELETON (to be implemented): one saved project.
 */
public class Projeto {

    public static final String CREATE_TABLE = "CREATE TABLE tb_projeto (id INTEGER PRIMARY KEY AUTOINCREMENT, descricao TEXT, mascara BLOB, uri TEXT, resolucao INTEGER, tempo INTEGER, crop_left INTEGER, crop_top INTEGER, crop_right INTEGER, crop_bottom INTEGER, crop_type INTEGER)";

    private long id;
    private String title;
    private Bitmap mask;
    private Uri uri;
    private int resolution;
    private int duration;
    private Rect crop = new Rect();
    private int cropType = 2;
    private Bitmap image;
    private Bitmap thumbnail;
    private List<Ponto> points = new CopyOnWriteArrayList<>();

    public Projeto(long id, String title, Bitmap mask, Uri uri, int resolution, int duration) {
        this.id = id;
        this.title = title;
        this.mask = mask;
        this.uri = uri;
        this.resolution = resolution;
        this.duration = duration;
    }

    public long getId() { return id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public Bitmap getMask() { return mask; }
    public void setMask(Bitmap mask) { this.mask = mask; }
    public Uri getUri() { return uri; }
    public int getResolution() { return resolution; }
    public void setResolution(int resolution) { this.resolution = resolution; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public Rect getCrop() { return crop; }
    public void setCrop(Rect crop) { this.crop = crop; }
    public int getCropType() { return cropType; }
    public void setCropType(int cropType) { this.cropType = cropType; }
    public Bitmap getImage() { return image; }
    public int getWidth() { return image != null ? image.getWidth() : 0; }
    public int getHeight() { return image != null ? image.getHeight() : 0; }
    public List<Ponto> getPoints() { return points; }
    public Bitmap getThumbnail() { return thumbnail; }
    public void setThumbnail(Bitmap thumbnail) { this.thumbnail = thumbnail; }
    public Uri getVideoUrl() { return null; }
    public void loadResources() { }
    public void releaseResources() { }
    public void loadPoints(ProjectDatabase db) { }
    public void save(ProjectDatabase db) { }
    public void delete(ProjectDatabase db) { }
}

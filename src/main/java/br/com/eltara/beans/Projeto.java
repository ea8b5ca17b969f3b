package br.com.eltara.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import com.eltara.uiw.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import br.com.eltara.db.ProjectDatabase;
import br.com.eltara.prefs.AppHelper;

/**
 * One saved project: the image's Uri, its title (also the export's file name), the output
 * resolution, the duration in ms, the crop rectangle and type (numbered as in CropActivity), the
 * frozen-area mask and the points. Width, height, crop, mask and points all share the pixel space
 * of the image as loadResources decodes it.
 */
public class Projeto {

    public static final String CREATE_TABLE = "CREATE TABLE tb_projeto (id INTEGER PRIMARY KEY AUTOINCREMENT, descricao TEXT, mascara BLOB, uri TEXT, resolucao INTEGER, tempo INTEGER, crop_left INTEGER, crop_top INTEGER, crop_right INTEGER, crop_bottom INTEGER, crop_type INTEGER)";

    // The image is halved while both its sides stay at or above this (calculateInSampleSize), so
    // its shorter side is decoded at 1280 or more, unless the image is smaller.
    private static final int MAX_SIDE = 1280;
    private static final int THUMBNAIL_SIDE = 320;
    private static final int DEFAULT_DURATION = 4000;
    private static final int DEFAULT_RESOLUTION = 720;

    // The context ProjectDatabase is created with. An activity may hand itself in before it is
    // attached (as a field initializer), so it is kept as it is and only used later.
    private static Context context;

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

    /**
     * A new, unsaved project of an image, titled with the date and time. Its crop becomes the
     * whole image on loadResources.
     */
    public Projeto(Uri uri) {
        this(0, "Eltara_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()),
                null, uri, DEFAULT_RESOLUTION, DEFAULT_DURATION);
    }

    public static void setContext(Context context) {
        Projeto.context = context;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bitmap getMask() {
        return mask;
    }

    public void setMask(Bitmap mask) {
        this.mask = mask;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Rect getCrop() {
        return crop;
    }

    public void setCrop(Rect crop) {
        this.crop = crop;
    }

    public int getCropType() {
        return cropType;
    }

    public void setCropType(int cropType) {
        this.cropType = cropType;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getWidth() {
        return image != null ? image.getWidth() : 0;
    }

    public int getHeight() {
        return image != null ? image.getHeight() : 0;
    }

    public List<Ponto> getPoints() {
        return points;
    }

    /**
     * A small upright copy of the image for the gallery row. It is decoded again on the first call
     * after the gallery clears it with setThumbnail(null), so a recycled row can show it again.
     */
    public Bitmap getThumbnail() {
        if (thumbnail == null) {
            thumbnail = decode(THUMBNAIL_SIDE);
        }
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * The mp4 that VideoExportTask writes for this title, or null while none was exported.
     */
    public Uri getVideoUrl() {
        File video = new File(AppHelper.getPublicDir(context.getString(R.string.videos_folder), true), title + ".mp4");
        return video.exists() ? Uri.fromFile(video) : null;
    }

    /**
     * Decodes the image. A project without a crop (a new one) gets the whole image.
     */
    public void loadResources() {
        image = decode(MAX_SIDE);
        if (image != null && crop.isEmpty()) {
            crop = new Rect(0, 0, image.getWidth(), image.getHeight());
        }
    }

    public void releaseResources() {
        image = null;
    }

    /**
     * The image halved while both sides stay at or above maxSide, turned upright, or null when it
     * cannot be read.
     */
    private Bitmap decode(int maxSide) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inSampleSize = AppHelper.calculateInSampleSize(options, maxSide, maxSide);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            int rotation = AppHelper.getImageOrientation(uri, context);
            if (bitmap != null && rotation > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    public void loadPoints(ProjectDatabase db) {
        synchronized (db) {
            Cursor c = db.getReadableDatabase().query("tb_ponto",
                    new String[]{"x", "y", "x2", "y2", "fixo"}, "id_projeto=?",
                    new String[]{String.valueOf(id)}, null, null, "id");
            points.clear();
            while (c.moveToNext()) {
                if (c.getInt(4) != 0) {
                    points.add(new Ponto(c.getFloat(0), c.getFloat(1), true));
                } else {
                    points.add(new Ponto(c.getFloat(0), c.getFloat(1), c.getFloat(2), c.getFloat(3)));
                }
            }
            c.close();
        }
    }

    /**
     * Inserts a new project (taking its id) or updates this one, and replaces its points.
     */
    public void save(ProjectDatabase db) {
        synchronized (db) {
            SQLiteDatabase sql = db.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("descricao", title);
            values.put("mascara", mask != null ? AppHelper.toPngBytes(mask, 100) : null);
            values.put("uri", uri.toString());
            values.put("resolucao", resolution);
            values.put("tempo", duration);
            values.put("crop_left", crop.left);
            values.put("crop_top", crop.top);
            values.put("crop_right", crop.right);
            values.put("crop_bottom", crop.bottom);
            values.put("crop_type", cropType);

            sql.beginTransaction();
            try {
                if (id > 0) {
                    sql.update("tb_projeto", values, "id=?", new String[]{String.valueOf(id)});
                } else {
                    id = sql.insert("tb_projeto", null, values);
                }
                sql.delete("tb_ponto", "id_projeto=?", new String[]{String.valueOf(id)});
                for (Ponto p : points) {
                    ContentValues point = new ContentValues();
                    point.put("id_projeto", id);
                    point.put("x", p.getX());
                    point.put("y", p.getY());
                    point.put("x2", p.getEndX());
                    point.put("y2", p.getEndY());
                    point.put("fixo", p.isFixed() ? 1 : 0);
                    sql.insert("tb_ponto", null, point);
                }
                sql.setTransactionSuccessful();
            } finally {
                sql.endTransaction();
            }
        }
    }

    public void delete(ProjectDatabase db) {
        synchronized (db) {
            SQLiteDatabase sql = db.getWritableDatabase();
            String[] args = {String.valueOf(id)};
            sql.delete("tb_ponto", "id_projeto=?", args);
            sql.delete("tb_projeto", "id=?", args);
        }
    }
}

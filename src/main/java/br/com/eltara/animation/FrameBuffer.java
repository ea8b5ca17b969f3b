package br.com.eltara.animation;

import android.graphics.Bitmap;

import br.com.eltara.beans.Ponto;

/**
 * SKELETON (to be implemented).
 */
public class FrameBuffer {
    public FrameBuffer(Bitmap base) { }
    public void addPoint(Ponto p) { }
    public Bitmap getBitmap(Bitmap.Config config) { return null; }
    public void release() { }
}

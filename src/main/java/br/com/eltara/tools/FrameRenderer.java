package br.com.eltara.tools;

import android.graphics.Bitmap;

import br.com.eltara.animation.FrameBuffer;

/**
 * SKELETON (to be implemented).
 */
public class FrameRenderer {
    private static final FrameRenderer instance = new FrameRenderer();
    public static FrameRenderer getInstance() { return instance; }
    public Bitmap renderFrame(FrameBuffer buffer, int duration, float fps, float time, Bitmap.Config config) { return null; }
    public int getAlpha(int duration, float time) { return 0; }
}

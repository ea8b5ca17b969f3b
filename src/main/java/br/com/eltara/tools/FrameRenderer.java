package br.com.eltara.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import br.com.eltara.animation.FrameBuffer;
import br.com.eltara.beans.Ponto;
import br.com.eltara.beans.TriangleTool;

/**
 * Draws one frame of the animation: every moving point is carried along its arrow and the mesh
 * warps the image with it.
 */
public class FrameRenderer {
    private static final FrameRenderer instance = new FrameRenderer();

    public static FrameRenderer getInstance() {
        return instance;
    }

    /**
     * Each moving point's target goes the fraction time/duration of the way along its arrow, time
     * taken modulo duration. For example, with duration 2000 and time 2500, a quarter of the way.
     * Fixed points and the mesh corners stay where they are. The frame is a new transparent bitmap
     * the size of the buffer's image.
     */
    public Bitmap renderFrame(FrameBuffer buffer, int duration, float fps, float time, Bitmap.Config config) {
        float fraction = (time % duration) / duration;
        for (TriangleTool triangle : buffer.getTriangles()) {
            moveTarget(triangle.getFirst(), fraction);
            moveTarget(triangle.getSecond(), fraction);
            moveTarget(triangle.getThird(), fraction);
        }

        Bitmap frameBitmap = buffer.getBitmap(config);
        Bitmap frame = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), config);
        Canvas canvas = new Canvas(frame);
        for (TriangleTool triangle : buffer.getTriangles()) {
            triangle.drawTexture(canvas, config);
        }
        return frame;
    }

    private void moveTarget(Ponto p, float fraction) {
        if (p.isFixed())
            p.setTarget(p.getX(), p.getY());
        else
            p.setTarget(p.getX() + (p.getEndX() - p.getX()) * fraction,
                    p.getY() + (p.getEndY() - p.getY()) * fraction);
    }

    /**
     * Cross-fade weight: rises from 0 at the start of the cycle to 255 at its middle and falls back
     * to 0 at its end. The second half is 255 minus the first half's value, so two copies half a
     * cycle apart always add up to 255. For example, with duration 2000, time 500 gives 128 and
     * time 1500 gives 127.
     */
    public int getAlpha(int duration, float time) {
        // 0 to 510 over the cycle, snapped to tenths so that a time shifted by half a cycle, with
        // its float error, still rounds like the time it came from. At 30 fps and 2000 ms every
        // other frame falls on a half.
        double x = Math.rint((time % duration) * 5100.0 / duration) / 10;
        if (x < 255)
            return (int) Math.round(x);
        return 255 - (int) Math.round(x - 255);
    }

    /**
     * Paints the frame at time over canvas: two copies of the animation half a cycle apart, each
     * weighted by getAlpha with paint, then the frozen part (objects) on top with objectsPaint. The
     * second copy's time wraps by the modulo: with duration 2000 and time 1500, it is 500.
     */
    public void drawFrame(Canvas canvas, FrameBuffer buffer, int duration, float fps, float time,
                          Paint paint, Bitmap objects, Paint objectsPaint) {
        float time2 = (time + (duration / 2f)) % duration;
        Bitmap animaA = renderFrame(buffer, duration, fps, time, Bitmap.Config.ARGB_8888);
        Bitmap animaB = renderFrame(buffer, duration, fps, time2, Bitmap.Config.ARGB_8888);
        paint.setAlpha(getAlpha(duration, time));
        canvas.drawBitmap(animaA, 0, 0, paint);
        paint.setAlpha(getAlpha(duration, time2));
        canvas.drawBitmap(animaB, 0, 0, paint);
        canvas.drawBitmap(objects, 0, 0, objectsPaint);
    }
}

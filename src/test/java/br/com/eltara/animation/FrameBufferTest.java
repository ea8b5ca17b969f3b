/*
 * Robolectric tests of the warp animation. FrameBuffer builds a triangle mesh over an image as
 * points are added, and FrameRenderer draws a frame for a given time and supplies the alpha used
 * to blend copies. The test image is ten vertical bands in distinct colours, so a pixel's colour
 * shows which band it came from and therefore how far it moved. The tests check three things: a
 * frame moves content along an arrow while triangles not touching it stay put, alpha values half a
 * cycle apart always add up to 255, and the mesh stays Delaunay as points go in.
 */
package br.com.eltara.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import br.com.eltara.beans.Ponto;
import br.com.eltara.beans.TriangleTool;
import br.com.eltara.tools.FrameRenderer;

@RunWith(RobolectricTestRunner.class)
public class FrameBufferTest {

    /** Vertical bands 20 px wide, each its own colour. */
    private static int band(int x) {
        // x values 0 to 19 are band 0, and so on. For example, x = 70 gives i = 3 and rgb(75, 175,
        // 200), and x = 150 gives i = 7 and rgb(175, 75, 200).
        int i = x / 20;
        return Color.rgb(i * 25, 250 - i * 25, i % 2 * 200);
    }

    private static Bitmap bands() {
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        for (int x = 0; x < 200; x += 20) {
            paint.setColor(band(x));
            canvas.drawRect(x, 0, x + 20, 200, paint);
        }
        return image;
    }

    /** Bands differ by 25 in red and green; the warp may be off by a shade. */
    private static void assertNear(int expected, int actual) {
        // Shifts 0, 8, 16 and 24 compare blue, green, red and alpha in turn, each within 3, and
        // the failure message shows the actual colour in hex.
        for (int shift = 0; shift <= 24; shift += 8)
            assertEquals(Integer.toHexString(actual), expected >>> shift & 0xFF, actual >>> shift & 0xFF, 3);
    }

    @Test
    public void halfCycleFrameCarriesTheArrowAreaAndNothingElse() {
        Bitmap image = bands();
        FrameBuffer buffer = new FrameBuffer(image);
        Ponto arrow = new Ponto(70, 100, 110, 100);
        buffer.addPoint(arrow);
        buffer.addPoint(new Ponto(150, 100, true));
        // 3000 ms into a 2000 ms cycle: half way along the arrow.
        Bitmap frame = FrameRenderer.getInstance().renderFrame(buffer, 2000, 30, 3000, Bitmap.Config.ARGB_8888);

        // Half way along the 40 px arrow is 20 px, so band 70's colour appears at x = 90.
        assertNear(band(70), frame.getPixel(90, 100));
        // The fixed point keeps its own colour.
        assertNear(band(150), frame.getPixel(150, 100));
        int still = 0;
        for (TriangleTool t : buffer.getTriangles()) {
            // The sum of the x values is cast to int before dividing by 3, so the centroid is
            // truncated.
            int cx = (int) (t.getFirst().getX() + t.getSecond().getX() + t.getThird().getX()) / 3;
            int cy = (int) (t.getFirst().getY() + t.getSecond().getY() + t.getThird().getY()) / 3;
            // Only triangles without the arrow as a vertex, and with a centroid inside the 200x200
            // image, are compared. still must end above zero so that at least one is checked.
            if (!t.hasVertex(arrow) && cx >= 0 && cx < 200 && cy >= 0 && cy < 200) {
                assertNear(image.getPixel(cx, cy), frame.getPixel(cx, cy));
                still++;
            }
        }
        assertTrue(still > 0);
        assertEquals(0, buffer.getBitmap(Bitmap.Config.ARGB_8888).getPixel(150, 100));
    }

    @Test
    public void alphaCrossFadesTwoCopiesHalfACycleApart() {
        FrameRenderer renderer = FrameRenderer.getInstance();
        // Over a 2000 ms cycle, alpha rises from 0 to 255 at the half and falls back to 0: 128 at
        // a quarter and 127 at three quarters.
        assertEquals(0, renderer.getAlpha(2000, 0));
        assertEquals(128, renderer.getAlpha(2000, 500));
        assertEquals(255, renderer.getAlpha(2000, 1000));
        assertEquals(127, renderer.getAlpha(2000, 1500));
        assertEquals(0, renderer.getAlpha(2000, 2000));
        // 3000 frames at 30 fps check that a copy and a second copy 1000 ms later, wrapped modulo
        // 2000, always add up to 255. For example, 500 gives 128 and 1500 gives 127.
        for (int i = 0; i < 3000; i++) {
            float time = i * 1000f / 30;
            assertEquals(255, renderer.getAlpha(2000, time) + renderer.getAlpha(2000, (time + 1000) % 2000));
        }
    }

    @Test
    public void meshSplitsTheHoldingTriangleAndStaysDelaunay() {
        FrameBuffer buffer = new FrameBuffer(bands());
        ArrayList<TriangleTool> triangles = buffer.getTriangles();
        // Ponto equality compares only position, so these match the buffer's own corner vertices
        // when hasVertex is called.
        Ponto t1 = new Ponto(-20, -20, true), t2 = new Ponto(220, -20, true);
        Ponto centre = new Ponto(100, 100, true), q = new Ponto(100, 40, true);
        // The centre lies on the diagonal of the two first triangles: four triangles meet there.
        buffer.addPoint(centre);
        // A point on the shared diagonal splits both starting triangles in two, making four.
        assertEquals(4, triangles.size());
        for (TriangleTool t : triangles)
            assertTrue(t.hasVertex(centre));
        // q lies in (t1, t2, centre), and no neighbour's circumcircle holds it: split in three.
        buffer.addPoint(q);
        // A point inside one triangle replaces it with three, taking six to eight and removing
        // one, for six.
        assertEquals(6, triangles.size());
        int withQ = 0;
        for (TriangleTool t : triangles) {
            assertFalse(t.hasVertex(t1) && t.hasVertex(t2) && t.hasVertex(centre));
            if (t.hasVertex(q)) {
                withQ++;
                assertEquals(2, (t.hasVertex(t1) ? 1 : 0) + (t.hasVertex(t2) ? 1 : 0) + (t.hasVertex(centre) ? 1 : 0));
            }
        }
        assertEquals(3, withQ);

        // Each of the seven inserts adds two triangles overall: 6 + 7 × 2 = 20.
        float[] more = {30, 60, 170, 150, 60, 170, 140, 70, 95, 130, 10, 110, 180, 30};
        for (int i = 0; i < more.length; i += 2)
            buffer.addPoint(new Ponto(more[i], more[i + 1], true));
        assertEquals(20, triangles.size());
        for (TriangleTool t : triangles) {
            Ponto a = t.getFirst(), b = t.getSecond(), c = t.getThird();
            // This cross product is twice the signed area. An absolute value above 1 rules out
            // flat or near-flat triangles.
            float area = (b.getX() - a.getX()) * (c.getY() - a.getY()) - (c.getX() - a.getX()) * (b.getY() - a.getY());
            assertTrue(Math.abs(area) > 1);
            // For a Delaunay mesh, no circumcircle may contain a vertex of any triangle other than
            // its own three.
            for (TriangleTool other : triangles)
                for (Ponto v : new Ponto[]{other.getFirst(), other.getSecond(), other.getThird()})
                    assertTrue(t + " holds " + v, t.hasVertex(v) || !t.circumcircleContains(v));
        }
    }
}

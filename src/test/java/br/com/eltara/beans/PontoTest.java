/*
 * Checks Ponto's position-only equality, the bounds of its two distance tests, and TriangleTool's
 * circumcentre.
 */
package br.com.eltara.beans;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PontoTest {

    @Test
    public void equalsByPositionOnly() {
        // Equality ignores the end point and the fixed flag. A HashSet keeping one of Segment(a,
        // b) and Segment(b, a) shows that the ends' order affects neither equals nor hashCode.
        assertEquals(new Ponto(1, 2, true), new Ponto(1, 2, 7, 9));
        assertNotEquals(new Ponto(1, 2, true), new Ponto(1, 3, true));
        Ponto a = new Ponto(1, 2, true), b = new Ponto(5, 6, true);
        assertEquals(1, new HashSet<>(Arrays.asList(new Segment(a, b), new Segment(b, a))).size());
    }

    @Test
    public void withinIsStrictAndNearIsInclusive() {
        Ponto centre = new Ponto(0, 0, true);
        // (3,4) is exactly 5 from the origin: isWithin rejects it and isNear accepts it.
        assertTrue(new Ponto(3, 3.9f, true).isWithin(centre, 5));
        assertFalse(new Ponto(3, 4, true).isWithin(centre, 5));
        assertTrue(new Ponto(3, 4, true).isNear(centre, 5));
        assertFalse(new Ponto(3, 4.1f, true).isNear(centre, 5));
    }

    @Test
    public void geometryGivesTheCircumcentre() {
        // first-second is horizontal: circumcenter must use the third side's bisector.
        TriangleTool t = new TriangleTool(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                new Ponto(0, 0, true), new Ponto(4, 0, true), new Ponto(0, 4, true));
        // A right angle at the origin puts the centre at the hypotenuse midpoint (2,2), with
        // radius √8. (3,3) lies inside, and (4,4) lies exactly on the circle, which counts as
        // outside.
        Ponto c = t.circumcenter();
        assertEquals(2f, c.getX(), 1e-4);
        assertEquals(2f, c.getY(), 1e-4);
        assertTrue(t.circumcircleContains(new Ponto(3, 3, true)));
        assertFalse(t.circumcircleContains(new Ponto(4, 4, true)));
    }
}

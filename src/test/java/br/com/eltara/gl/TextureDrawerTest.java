/*
 * Checks that TextureDrawer.draw gives its renderer a full-frame quad: an identity MVP matrix,
 * four clip-space corners as a two-float strip with an 8-byte stride, the caller's texture matrix,
 * matching texture coordinates and the texture id. The renderer lambda copies its ten arguments
 * into an array, so each one can be asserted by position.
 */
package br.com.eltara.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
public class TextureDrawerTest {

    @Test
    public void drawHandsTheRendererTheFullFrameQuad() {
        final Object[] got = new Object[10];
        Renderer renderer = (mvp, vertices, first, count, coords, stride, tex, texCoords, texture, texStride) -> {
            Object[] args = {mvp, vertices, first, count, coords, stride, tex, texCoords, texture, texStride};
            System.arraycopy(args, 0, got, 0, args.length);
        };
        float[] transform = new float[16];
        // A non-identity entry, so the texture matrix can't be mistaken for the identity MVP.
        transform[0] = 2;

        new TextureDrawer(renderer).draw(7, transform);

        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        assertArrayEquals(identity, (float[]) got[0], 0f);
        assertArrayEquals(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}, read((FloatBuffer) got[1]), 0f);
        assertEquals(0, got[2]);
        assertEquals(4, got[3]);
        assertEquals(2, got[4]);
        assertEquals(8, got[5]);
        // The same array object must be passed on, not a copy.
        assertSame(transform, got[6]);
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, read((FloatBuffer) got[7]), 0f);
        assertEquals(7, got[8]);
        assertEquals(8, got[9]);
    }

    private static float[] read(FloatBuffer buffer) {
        float[] values = new float[buffer.remaining()];
        // Reading a duplicate leaves the original buffer's position unchanged.
        buffer.duplicate().get(values);
        return values;
    }
}

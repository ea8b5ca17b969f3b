/*
 * Holds the four corners of a quad that fills clip space from -1 to 1, and the texture coordinates
 * that match them, each in a direct float buffer made by GlUtil, with the vertex count and byte
 * strides a Renderer's draw call takes. The corners run bottom left, bottom right, top left, top
 * right, so a triangle strip over them makes two triangles that cover the whole square.
 */
package br.com.eltara.gl;

import java.nio.FloatBuffer;

/**
 * The quad that covers the whole target: its vertex and texture coordinates, drawn as a
 * triangle strip.
 */
public class FullFrameRect {

    public enum Prefab {
        FULL_RECTANGLE
    }

    private static final int COORDS_PER_VERTEX = 2;
    private static final int TEX_COORDS_PER_VERTEX = 2;

    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,   // bottom left
             1.0f, -1.0f,   // bottom right
            -1.0f,  1.0f,   // top left
             1.0f,  1.0f,   // top right
    };
    /**
     * Row by row these pair with the corners above, so texture (0,0) lands on clip corner (-1,-1)
     * and the texture fills the quad unflipped.
     */
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private final FloatBuffer vertexArray;
    private final FloatBuffer texCoordArray;
    private final int vertexCount;

    public FullFrameRect(Prefab prefab) {
        vertexArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);
        texCoordArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
        // Eight floats at two per vertex give 4 vertices.
        vertexCount = FULL_RECTANGLE_COORDS.length / COORDS_PER_VERTEX;
    }

    public FloatBuffer getVertexArray() {
        return vertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return texCoordArray;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    public int getVertexStride() {
        // Two floats of 4 bytes each, so 8 bytes from one vertex to the next.
        return COORDS_PER_VERTEX * GlUtil.SIZEOF_FLOAT;
    }

    public int getTexCoordStride() {
        return TEX_COORDS_PER_VERTEX * GlUtil.SIZEOF_FLOAT;
    }
}

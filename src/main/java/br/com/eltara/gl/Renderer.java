package br.com.eltara.gl;

import java.nio.FloatBuffer;

/**
 * Draws a textured shape on the current GL target. TextureDrawer's caller hands one in.
 */
public interface Renderer {

    /**
     * @param mvpMatrix      The 4x4 model-view-projection matrix.
     * @param vertexBuffer   Vertex coordinates.
     * @param firstVertex    Index of the first vertex to draw.
     * @param vertexCount    Number of vertices to draw.
     * @param coordsPerVertex Coordinates per vertex.
     * @param vertexStride   Bytes between vertices.
     * @param texMatrix      The 4x4 texture transform.
     * @param texBuffer      Texture coordinates.
     * @param textureId      Handle of the texture.
     * @param texStride      Bytes between texture coordinates.
     */
    void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
              int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer,
              int textureId, int texStride);
}

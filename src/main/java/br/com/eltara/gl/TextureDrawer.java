package br.com.eltara.gl;

/**
 * Draw a texture on the current target.
 *
 * Convenience class that wraps some commonly-used GL calls.
 */
public class TextureDrawer {

    private Renderer renderer;
    private final FullFrameRect quad;

    /**
     * Creates a new instance of the TextureDrawer.
     *
     * @param renderer The Renderer used to draw the texture.
     */
    public TextureDrawer(Renderer renderer) {
        // The full-screen rectangle is built once and reused, so each draw only supplies the
        // texture handle and its transform.
        this.quad = new FullFrameRect(FullFrameRect.Prefab.FULL_RECTANGLE);
        this.renderer = renderer;
    }

    /**
     * Draws a texture.
     *
     * @param aTexture Handle of the texture to be drawn.
     * @param aTransform The texture transform matrix.
     */
    public void draw(int aTexture, float[] aTransform) {
        // The identity model-view-projection matrix leaves the quad's vertices untouched, so the
        // texture covers the whole target. Drawing starts at vertex 0 and uses every vertex of the
        // quad.
        renderer.draw(
                GlUtil.IDENTITY_MATRIX,
                quad.getVertexArray(),
                0,
                quad.getVertexCount(),
                quad.getCoordsPerVertex(),
                quad.getVertexStride(),
                aTransform,
                quad.getTexCoordArray(),
                aTexture,
                quad.getTexCoordStride()
        );
    }
}

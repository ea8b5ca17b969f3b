package br.com.eltara.animation;

import android.graphics.Bitmap;

import java.util.ArrayList;

import br.com.eltara.beans.Ponto;
import br.com.eltara.beans.Segment;
import br.com.eltara.beans.TriangleTool;

/**
 * The image to animate and the triangle mesh over it. The mesh starts as the two triangles of
 * TriangleTool.splitTriangles and every added point is inserted into it, keeping it Delaunay.
 */
public class FrameBuffer {
    private Bitmap base;
    private Bitmap bitmap;
    private ArrayList<TriangleTool> triangles;

    public FrameBuffer(Bitmap base) {
        this.base = base;
        triangles = TriangleTool.splitTriangles(base);
    }

    /**
     * The triangle that holds the point is split in three, each new triangle keeping the winding
     * of the old one. A point on an edge gives one flat triangle, which the neighbour's
     * circumcircle test flips away. A point outside the mesh is not added.
     */
    public void addPoint(Ponto p) {
        for (TriangleTool triangle : triangles) {
            if (triangle.isInside(p)) {
                triangles.remove(triangle);
                TriangleTool t1 = add(triangle.getFirst(), triangle.getSecond(), p);
                TriangleTool t2 = add(triangle.getSecond(), triangle.getThird(), p);
                TriangleTool t3 = add(triangle.getThird(), triangle.getFirst(), p);
                triangle.recycleBitmap();
                legalize(t1, p);
                legalize(t2, p);
                legalize(t3, p);
                return;
            }
        }
    }

    private TriangleTool add(Ponto first, Ponto second, Ponto third) {
        TriangleTool triangle = new TriangleTool(base, first, second, third);
        triangles.add(triangle);
        return triangle;
    }

    /**
     * Checks the edge of the triangle that faces p. When p lies inside the circumcircle of the
     * neighbour across that edge, the edge is flipped to join p and the neighbour's far vertex,
     * and the two new edges that face p are checked in turn.
     */
    private void legalize(TriangleTool triangle, Ponto p) {
        for (TriangleTool neighbour : triangles) {
            if (neighbour == triangle)
                continue;
            // The edge comes in the neighbour's winding, so the neighbour is (start, end, far).
            Segment edge = triangle.sharedEdge(neighbour);
            if (edge == null || !p.equals(triangle.vertexNotOn(edge)))
                continue;
            if (neighbour.circumcircleContains(p)) {
                Ponto far = neighbour.vertexNotOn(edge);
                triangles.remove(triangle);
                triangles.remove(neighbour);
                triangle.recycleBitmap();
                neighbour.recycleBitmap();
                TriangleTool t1 = add(edge.start, p, far);
                TriangleTool t2 = add(p, edge.end, far);
                legalize(t1, p);
                legalize(t2, p);
            }
            return;
        }
    }

    public ArrayList<TriangleTool> getTriangles() {
        return triangles;
    }

    /**
     * The buffer's own frame, the size of the image and transparent until something draws on it.
     */
    public Bitmap getBitmap(Bitmap.Config config) {
        if (bitmap == null)
            bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), config);
        return bitmap;
    }

    /**
     * Recycles the frame bitmap and the triangles' cached crops. The image belongs to the caller.
     */
    public void release() {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        bitmap = null;
        for (TriangleTool triangle : triangles)
            triangle.recycleBitmap();
    }
}

/*
 * Holds one triangle of three Ponto vertices over a source bitmap. It draws its outline or mask
 * fill on an editing canvas, and it pastes the bitmap region under it, warped from the vertices'
 * current positions to their target positions. That region is cut once from the bounding box found
 * in the constructor and cached until setSource or recycleBitmap drops it. Geometry helpers
 * compare and test neighbouring triangles.
 */
package br.com.eltara.beans;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.util.Log;

import br.com.eltara.tools.ToolbarController;

import java.util.ArrayList;

public class TriangleTool implements Cloneable {
    /**
     * Sizes are in screen units; draw divides them by the zoom scale so outlines and dashes keep
     * their on-screen size.
     */
    private static float strokeWidth = 0.8f;
    public static float dashLength = 8;

    private Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fadedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * When set, a fully selected triangle draws nothing.
     */
    private boolean frozen = false;
    private Bitmap source;
    private BitmapShader shader;
    private Bitmap cachedBitmap;
    private Ponto first, second, third;
    private float minX = Float.MAX_VALUE;
    private float maxX = 0;
    private float minY = Float.MAX_VALUE;
    private float maxY = 0;
    private float cropWidth;
    private float cropHeight;


    public TriangleTool(Bitmap source, Ponto first, Ponto second, Ponto third) {
        this.source = source;
        // The shader paints the source at its own pixel coordinates, so a path filled with
        // shaderPaint copies the source pixels under it.
        shader = new BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        shaderPaint.setFilterBitmap(true);
        shaderPaint.setAntiAlias(true);
        shaderPaint.setShader(shader);
        shaderPaint.setStrokeWidth(10);

        // SRC_IN with opaque white turns anything this paint draws white while keeping the paint's
        // alpha.
        fadedPaint.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
        fadedPaint.setAlpha(100);

        this.first = first;
        this.second = second;
        this.third = third;

        Ponto[] vertices = new Ponto[3];
        vertices[0] = first;
        vertices[1] = second;
        vertices[2] = third;

        for (int i = 0; i < 3; i++) {
            minX = minX < vertices[i].getX() ? minX : vertices[i].getX();
            minY = minY < vertices[i].getY() ? minY : vertices[i].getY();
            maxX = maxX > vertices[i].getX() ? maxX : vertices[i].getX();
            maxY = maxY > vertices[i].getY() ? maxY : vertices[i].getY();
        }

        // clip x and y to 0 if negative
        minX = minX < 0 ? 0 : minX;
        minY = minY < 0 ? 0 : minY;

        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setFilterBitmap(true);
        // Dashes are dashLength long with gaps twice as long, for example 8 on and 16 off.
        dashPaint.setPathEffect(new DashPathEffect(new float[] {dashLength, dashLength*2}, 0));
        dashPaint.setStrokeWidth(strokeWidth);
        dashPaint.setColor(0xFF0000FF);

        solidPaint.setStrokeWidth(strokeWidth);
        dashPaint.setFilterBitmap(true);
        solidPaint.setColor(ToolbarController.getMaskColor());
        solidPaint.setFilterBitmap(true);
        solidPaint.setStyle(Paint.Style.FILL);
        solidPaint.setAntiAlias(true);
    }

    /**
     * The sign tells which side of the line through v2 and v1 the point p lies on, and the result
     * is 0 when the three are collinear.
     */
    private float cross(Ponto p , Ponto v1, Ponto v2) {
        return (p.getX() - v2.getX())*(v1.getY() - v2.getY()) -
               (v1.getX() - v2.getX())*(p.getY() - v2.getY());
    }

    /**
     * Paints the triangle onto a blank bitmap the size of the source, then cuts out the bounding
     * box, kept at least 1 by 1 and inside the bitmap. Later calls return the cache. If cutting
     * throws, the error is logged and null is returned, and the next call tries again.
     */
    private Bitmap cropBitmap(Bitmap.Config bitmapConfig) {
        if (cachedBitmap == null){
            Bitmap tmpbitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), bitmapConfig);
            Path tmppath = new Path();
            tmppath.moveTo(first.getX(), first.getY());
            tmppath.lineTo(second.getX(), second.getY());
            tmppath.lineTo(third.getX(), third.getY());
            tmppath.close();
            Canvas tmpcanvas = new Canvas(tmpbitmap);
            tmpcanvas.drawPath(tmppath, shaderPaint);

            try {
                // Example: on a 100-wide bitmap with x from 90 to 120, the width of 30 plus minX
                // 90 exceeds 100, so the clip below cuts the width to 10.
                cropWidth = (maxX - minX);
                cropHeight = (maxY - minY);

                //cliping cropWidth
                cropWidth = cropWidth < 1 ? 1 : cropWidth;
                //cliping cropHeight
                cropHeight = cropHeight < 1 ? 1 : cropHeight;

                //cliping cropHeight to bitmap's height
                cropHeight = (Math.round(cropHeight) + Math.round(minY)) > tmpbitmap.getHeight() ? (tmpbitmap.getHeight() - Math.round(minY)) : cropHeight;
                //cliping cropWidth to bitmap's width
                cropWidth = (Math.round(cropWidth) + Math.round(minX)) > tmpbitmap.getWidth() ? (tmpbitmap.getWidth() - Math.round(minX)) : cropWidth;

                // A box that starts at or past the right edge leaves no width. For example, minX
                // 100 on a 100-wide bitmap gives a width of 0, so the crop becomes the last
                // column, x 99, which drawTexture then uses.
                if(cropWidth < 1) {
                    cropWidth = 1;
                    minX = tmpbitmap.getWidth()-1;
                }

                if(cropHeight < 1) {
                    cropHeight = 1;
                    minY = tmpbitmap.getHeight()-1;
                }
                
                cachedBitmap = Bitmap.createBitmap(tmpbitmap, (int)minX, (int)minY, (int)cropWidth, (int)cropHeight);
            } catch (Exception e) {
                Log.e("INFO", e.getMessage());
            }
        }
        
        return cachedBitmap;
    }

    /**
     * Seeds two frozen triangles that cover the bitmap plus a margin of 10% of its width on each
     * side, split along the t1–t3 diagonal. For a 200 by 100 bitmap the corners run from (-20,
     * -20) to (220, 120).
     */
    public static ArrayList<TriangleTool> splitTriangles(Bitmap bitmap) {
        ArrayList<TriangleTool> triangles = new ArrayList<TriangleTool>();

        float aspect = bitmap.getWidth()/bitmap.getHeight();
        float offset = bitmap.getWidth()*0.1f;
        
        Ponto t1 = new Ponto(-offset, -offset, true);
        Ponto t2 = new Ponto(bitmap.getWidth() + offset, -offset, true);
        Ponto t3 = new Ponto(bitmap.getWidth() + offset, bitmap.getHeight() + offset, true);
        Ponto t4 = new Ponto(-offset, bitmap.getHeight() + offset, true);

        TriangleTool tl1 = new TriangleTool(bitmap, t1, t2, t3);
        TriangleTool tl2 = new TriangleTool(bitmap, t3, t4, t1);
        
        tl1.setFrozen(true);
        tl2.setFrozen(true);

        triangles.add(tl1);
        triangles.add(tl2);
        return triangles;
    }

    private void drawFill(Canvas canvas) {
        if (first.isHighlighted() || second.isHighlighted() || third.isHighlighted()) {
            fadedPaint.setAlpha(ToolbarController.getMaskAlpha());
            path.reset();
            path.moveTo(first.getX(), first.getY());
            path.lineTo(second.getX(), second.getY());
            path.lineTo(third.getX(), third.getY());
            path.close();
            canvas.drawPath(path, fadedPaint);
        }
    }

    /**
     * The edge is solid when both ends are selected, and otherwise dashed only if forced. draw
     * passes false, so there an edge with an unselected end draws nothing.
     */
    private void drawEdge(Canvas canvas, Ponto first, Ponto second, boolean force) {
        if (first.isSelected() && second.isSelected())
            canvas.drawLine(first.getX(), first.getY(), second.getX(), second.getY(), solidPaint);
        else if (force)
            canvas.drawLine(first.getX(), first.getY(), second.getX(), second.getY(), dashPaint);
    }

    /**
     * Returns the first vertex that equals neither end of the edge, or null when each vertex
     * matches an end.
     */
    public Ponto vertexNotOn(Segment edge) {
        if (!first.equals(edge.start) && !first.equals(edge.end))
            return first;
        if (!second.equals(edge.start) && !second.equals(edge.end))
            return second;
        if (!third.equals(edge.start) && !third.equals(edge.end))
            return third;
        return null;
    }

    /**
     * super.clone copies fields one by one, so the copy shares the vertices, paints, path and
     * cached bitmap.
     */
    protected TriangleTool copy() throws CloneNotSupportedException {
        return (TriangleTool) super.clone();
    }

    /**
     * Returns the first of other's edges whose ends are both vertices here, oriented as in other,
     * or null if none is shared.
     */
    public Segment sharedEdge(TriangleTool other) {
        if (hasEdge(other.getFirst(), other.getSecond()))
            return new Segment(other.getFirst(), other.getSecond());
        else if (hasEdge(other.getSecond(), other.getThird()))
            return new Segment(other.getSecond(), other.getThird());
        else if (hasEdge(other.getThird(), other.getFirst()))
            return new Segment(other.getThird(), other.getFirst());
        return null;
    }

    /**
     * A fully selected triangle gets a solid mask fill unless frozen; any other may get edges and
     * the highlight fill. At scale 2 the stroke is 0.4 and the dashes are 4 on, 8 off.
     */
    public void draw(Canvas canvas, float scale) {
        if (isSelected()) {
            if (!frozen) {
                solidPaint.setStrokeWidth(strokeWidth/scale);
                solidPaint.setAlpha(ToolbarController.getMaskAlpha());
                path.reset();
                path.moveTo(first.getX(), first.getY());
                path.lineTo(second.getX(), second.getY());
                path.lineTo(third.getX(), third.getY());
                path.close();
                canvas.drawPath(path, solidPaint);
            }
        } else {
            dashPaint.setPathEffect(new DashPathEffect(new float[] {dashLength/scale, dashLength*2/scale}, 0));
            dashPaint.setStrokeWidth(strokeWidth/scale);
            drawEdge(canvas, first, second, false);
            drawEdge(canvas, second, third, false);
            drawEdge(canvas, third, first, false);
            drawFill(canvas);
        }
    }

    /**
     * Three source-to-target point pairs determine an affine map. The source points are taken
     * relative to the crop's origin.
     */
    public void drawTexture(Canvas canvas, Bitmap.Config bitmapConfig) {
        Matrix matrix = new Matrix();
        // Cropped first: at the bitmap's right or bottom edge it moves minX or minY.
        Bitmap bmp = cropBitmap(bitmapConfig);
        float[] src = {
            first.getX()  - minX, first.getY()  - minY,
            second.getX() - minX, second.getY() - minY,
            third.getX()  - minX, third.getY()  - minY
        };
        float[] dst = {
            first.getTargetX(),  first.getTargetY(),
            second.getTargetX(), second.getTargetY(),
            third.getTargetX(),  third.getTargetY()
        };

        // After this, a 100-wide crop is pre-scaled by 103/100 about x 50, so it spreads about 1.5
        // pixels past each side.
        matrix.setPolyToPoly(src, 0, dst, 0, 3);

        // slight scaling increase to prevent gaps
        matrix.preScale((3.0f+bmp.getWidth())/(float)bmp.getWidth(),
                (3.0f+bmp.getHeight())/(float)bmp.getHeight(),
                bmp.getWidth()/2,
                bmp.getHeight()/2);

        canvas.drawBitmap(bmp, matrix, bitmapPaint);
    }

    public void setFrozen(boolean freeze) {
        frozen = freeze;
    }

    public boolean hasVertex(Ponto v) {
        return v.equals(first) || v.equals(second) || v.equals(third);
    }

    /**
     * Any two vertices count as an edge. The parameters hide the fields of the same names.
     */
    public boolean hasEdge(Ponto first, Ponto second) {
        return hasVertex(first) && hasVertex(second);
    }

    /**
     * Returns the arctangent, in radians, of the summed absolute slopes from the opposite vertex
     * to the edge's ends. Slopes of 1 and -1 give atan(2), about 1.107, and a missing opposite
     * vertex gives 0.
     */
    public double angleAt(Segment edge) {
        Ponto vertex = vertexNotOn(edge);
        float slope1 = vertex != null ? Math.abs(new Segment(vertex, edge.start).slope()) : 0;
        float slope2 = vertex != null ? Math.abs(new Segment(vertex, edge.end).slope()) : 0;
        return Math.atan(slope1 + slope2);
    }

    /**
     * Intersects two perpendicular bisectors, each of the form y = invSlope*x + c through an edge
     * midpoint. A bisector with an infinite slope is swapped for the bisector of the third–first
     * edge.
     */
    public Ponto circumcenter() {
        Ponto mid1 = first.midpoint(second);
        Ponto mid2 = second.midpoint(third);
        float invSlope1 = -1/first.slopeTo(second);
        float invSlope2 = -1/second.slopeTo(third);
        if (Float.isInfinite(invSlope1)) {
            mid1 = third.midpoint(first);
            invSlope1 = -1/third.slopeTo(first);
        }
        if (Float.isInfinite(invSlope2)) {
            mid2 = third.midpoint(first);
            invSlope2 = -1/third.slopeTo(first);
        }
        float c1 = mid1.getY() - mid1.getX()*invSlope1;
        float c2 = mid2.getY() - mid2.getX()*invSlope2;
        // Example: c1 1, c2 0, invSlope1 0 and invSlope2 1 give x 1 and y 1.
        float x = (c1 - c2)/(invSlope2 - invSlope1);
        return new Ponto(x, x*invSlope1 + c1, true);
    }

    /**
     * Recycles the old crop so the next drawTexture cuts from the new source; the bounding box
     * stays as it was.
     */
    public void setSource(Bitmap bmp) {
        recycleBitmap();
        source = bmp;
        shader = new BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        shaderPaint.setShader(shader);
    }

    /**
     * The radius is the first vertex's distance to the circumcentre. A null point is never
     * contained.
     */
    public boolean circumcircleContains(Ponto vertex) {
        if (vertex != null) {
            Ponto circum = circumcenter();
            return vertex.isWithin(circum, first.distanceTo(circum));
        }
        return false;
    }

    public boolean isSelected() {
        return first.isSelected() && second.isSelected() && third.isSelected();
    }

    /**
     * Only checks that the three signs agree, so either vertex winding works.
     */
    public boolean isInside(Ponto p) {
        boolean b1 = cross(p, first, second) < 0.0f;
        boolean b2 = cross(p, second, third) < 0.0f;
        boolean b3 = cross(p, third, first) < 0.0f;
        return ((b1 == b2) && (b2 == b3));
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public Ponto getFirst() {
        return first;
    }

    public Ponto getSecond() {
        return second;
    }

    public Ponto getThird() {
        return third;
    }

    /**
     * Clearing the reference makes the next drawTexture crop again.
     */
    public void recycleBitmap() {
        if (cachedBitmap != null && !cachedBitmap.isRecycled())
            cachedBitmap.recycle();
        cachedBitmap = null;
    }

    @Override
    public String toString() {
        return first + " " + second + " " + third;
    }
}

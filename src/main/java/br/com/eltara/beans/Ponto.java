package br.com.eltara.beans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A point of the animation mesh. A moving point carries an arrow from its position to its end;
 * a fixed point's end is itself. The target is where TriangleTool.drawTexture warps the point to,
 * which the animation moves along the arrow.
 */
public class Ponto {

    public static final String CREATE_TABLE = "CREATE TABLE tb_ponto ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id_projeto INTEGER, "
            + "x REAL, y REAL, x2 REAL, y2 REAL, "
            + "fixo INTEGER)";

    private static final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(0xFFFFFFFF);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setColor(0xFFFFFFFF);
    }

    private float x, y;
    private float endX, endY;
    private float targetX, targetY;
    private boolean fixed;
    private boolean selected;
    private boolean highlighted;

    public Ponto(float x, float y, boolean fixed) {
        this(x, y, x, y);
        this.fixed = fixed;
    }

    public Ponto(float x1, float y1, float x2, float y2) {
        x = x1;
        y = y1;
        endX = x2;
        endY = y2;
        targetX = x1;
        targetY = y1;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

    public float getTargetX() {
        return targetX;
    }

    public float getTargetY() {
        return targetY;
    }

    public void setTarget(float x, float y) {
        targetX = x;
        targetY = y;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * A new point with position, end and target multiplied by f.
     */
    public Ponto scale(float f) {
        Ponto p = new Ponto(x * f, y * f, endX * f, endY * f);
        p.fixed = fixed;
        p.setTarget(targetX * f, targetY * f);
        return p;
    }

    public Ponto midpoint(Ponto p) {
        return new Ponto((x + p.x) / 2, (y + p.y) / 2, true);
    }

    /**
     * Infinite for a vertical line, 0 for a horizontal one.
     */
    public float slopeTo(Ponto p) {
        return (p.y - y) / (p.x - x);
    }

    public float distanceTo(Ponto p) {
        return (float) Math.hypot(p.x - x, p.y - y);
    }

    /**
     * Strictly inside the circle, so a point on it does not count.
     */
    public boolean isWithin(Ponto centre, float radius) {
        return distanceTo(centre) < radius;
    }

    public boolean isNear(Ponto p, double distance) {
        return distanceTo(p) <= distance;
    }

    /**
     * The arrow's shaft, its width kept on screen by dividing by the zoom scale.
     */
    public void drawLine(Canvas canvas, int alpha, float scale) {
        linePaint.setAlpha(alpha);
        linePaint.setStrokeWidth(3 / scale);
        canvas.drawLine(x, y, endX, endY, linePaint);
    }

    /**
     * The arrow's head at its end; a fixed point is drawn as a dot.
     */
    public void drawArrow(Canvas canvas, int alpha, float scale) {
        arrowPaint.setAlpha(alpha);
        float length = distanceTo(new Ponto(endX, endY, true));
        if (fixed || length == 0) {
            canvas.drawCircle(x, y, 5 / scale, arrowPaint);
            return;
        }
        float ux = (endX - x) / length, uy = (endY - y) / length;
        float head = 10 / scale;
        Path path = new Path();
        path.moveTo(endX, endY);
        path.lineTo(endX - ux * head - uy * head / 2, endY - uy * head + ux * head / 2);
        path.lineTo(endX - ux * head + uy * head / 2, endY - uy * head - ux * head / 2);
        path.close();
        canvas.drawPath(path, arrowPaint);
    }

    /**
     * Two points are equal when they stand at the same position.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Ponto)) {
            return false;
        }
        Ponto p = (Ponto) obj;
        return p.x == x && p.y == y;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}

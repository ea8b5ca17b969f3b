/*
 * Drives an editing toolbar for an Activity: it binds the tool buttons and two seek bars, tracks
 * the active tool mode, and reports every choice to a ToolListener. A single shared instance is
 * kept. attach must run before the instance methods or getBrushSize are used, and each call
 * rebinds the views and replaces the mask buffer, so a painted mask is dropped while mode and the
 * highlighted button carry over. Callers feed handleSelection, previewMask and previewErase, which
 * set selection flags on PontoRegistry points or paint into the MaskBuffer bitmap. drawOverlay
 * then draws that mask, the lasso path and the brush outline onto a frame bitmap.
 */
package br.com.eltara.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import br.com.eltara.beans.Ponto;
import br.com.eltara.beans.TriangleTool;

import com.eltara.uiw.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToolbarController implements View.OnClickListener {

    /**
     * Tool mode ids stored in mode; 0 means no tool is chosen, which also makes highlightButton
     * skip restoring a previous button.
     */
    public static final int MOVE = 1;
    public static final int STABILIZE = 2;
    public static final int MASK = 3;
    public static final int SELECT = 4;
    public static final int MOVE_SEQUENCE = 5;
    public static final int ERASE_MASK = 6;
    public static final int ZOOM = 7;

    /**
     * Bounds for sequenceSize. In MOVE_SEQUENCE mode the brush bar's max is MAX_SIZE - MIN_SIZE =
     * 216, so progress 0..216 maps to 24..240.
     */
    public static final int MIN_SIZE = 24;
    public static final int MAX_SIZE = 240;
    private static final int DEFAULT_SIZE = 64;

    /**
     * The one shared controller; the static getters read it, and attach creates it on first use.
     */
    private static ToolbarController instance;
    /**
     * Base stroke width in pixels for the outline paints and the brush icon; drawOverlay divides
     * it by the zoom factor.
     */
    private static float strokeWidth = 4;

    private Activity activity;
    private MaskBuffer buffer;

    private Paint pathPaint, circlePaint, brushPaint;
    private SeekBar speedSeekBar, brushSizeSeekBar;
    private ImageButton selectButton, moveButton, stabilizeButton, maskButton, eraseMaskButton, moveSequenceButton, zoomButton;
    private ImageView detailImage;
    private FloatingActionButton deleteButton;
    private RelativeLayout speedLayout, brushSizeLayout;
    private ToolListener listener;

    private Ponto lastPoint, anchorPoint;
    /**
     * CopyOnWriteArrayList iterators work on a snapshot, so adding a point while drawOverlay or
     * handleSelection loops over the list does not throw ConcurrentModificationException.
     */
    private List<Ponto> pathPoints;

    /**
     * Brush radius in screen pixels; the brush bar keeps it in 3..100 (progress 0..97 plus 3).
     */
    private int brushSize = 20;
    private int sequenceSize = DEFAULT_SIZE;
    /**
     * Opacity out of 255 used when the mask is composited onto the overlay; 150 is about 59%.
     */
    private int maskAlpha = 150;
    private int mode = 0;
    /**
     * Id of the highlighted tool button, -1 before any tool is chosen.
     */
    private int selectedButtonId = -1;

    private boolean drawingPath = false;
    private boolean erasing = false;
    private boolean showCircle = false;
    private boolean toolsEnabled = true;
    private boolean previewVisible = false;
    /**
     * Preview delay in milliseconds; the speed bar keeps it in 2000..10000, and the default 10000
     * matches progress 0.
     */
    private int delayMs = 10000;
    private float touchX;
    private float touchY;

    private ToolbarController() {
        pathPoints = new CopyOnWriteArrayList<>();
    }

    /**
     * The same instance is reused across activities: each call points it at the new Activity and
     * rebinds all views through initViews. Mode and selectedButtonId survive, so the chosen tool's
     * button is shown selected again; highlightButton resets and then reselects the same id.
     */
    public static ToolbarController attach(Activity a) {
        if (instance == null) {
            instance = new ToolbarController();
        }
        instance.activity = a;
        instance.initViews();
        if (instance.mode != 0) {
            instance.highlightButton(instance.selectedButtonId);
        }

        return instance;
    }

    /**
     * Returns the buffer's own mask bitmap, not a copy. It is null before attach and before
     * anything has been painted or set.
     */
    public static Bitmap getMaskBitmap() {
        return instance != null ? instance.buffer.maskBitmap : null;
    }

    /**
     * Once a mode is set, the previously selected button gets its normal background and tint back.
     * This check matters because selectedButtonId is -1 before that. The new button then gets the
     * selected look.
     */
    private void highlightButton(int id) {
        ImageButton imageButton = (ImageButton) activity.findViewById(id);
        if (mode != 0) {
            ImageButton previousImageButton = (ImageButton) activity.findViewById(selectedButtonId);
            previousImageButton.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.rounderbutton_border, null));
            previousImageButton.setColorFilter(ResourcesCompat.getColor(activity.getResources(), R.color.colorIconButtons, null));
        }
        imageButton.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.rounderbutton_border_selected, null));
        imageButton.setColorFilter(ResourcesCompat.getColor(activity.getResources(), R.color.colorIconButtonsSelected, null));
        selectedButtonId = id;
    }

    /**
     * Assumes attach has run; there is no null check, unlike the two getters below.
     */
    public static int getBrushSize() {
        return instance.brushSize;
    }

    /**
     * These defaults match the alpha and color MaskBuffer starts with, for calls made before any
     * controller exists.
     */
    public static int getMaskAlpha() {
        return instance == null ? 150 : instance.maskAlpha;
    }

    public static int getMaskColor() {
        return instance == null ? 0xFFFF0000 : instance.buffer.getColor();
    }

    /**
     * The bitmap is 10 px wider than sequenceSize and 10 px tall, with the Ponto coordinates
     * offset by 5; for size 64 the bitmap is 74x10 and x runs from 5 to 69.
     */
    private Bitmap createSequenceIcon() {
        Bitmap sequenceBitmap = Bitmap.createBitmap(sequenceSize + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sequenceBitmap);
        Ponto p = new Ponto(5, 5, sequenceSize + 5, 5);
        p.drawLine(canvas, 255, 1);
        p.drawArrow(canvas, 255, 1);
        return sequenceBitmap;
    }

    private Bitmap createBrushIcon() {
        // Sized so the outlined circle fits: with brush 20 and stroke 4 the bitmap is 48 px, the
        // center is at 24 and the stroke reaches 22 from the center.
        int size = Math.round(getBrushSize() * 2 + strokeWidth * 2);
        Bitmap brushBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(brushBitmap);
        circlePaint.setStrokeWidth(strokeWidth);
        // Red preview while painting the mask, green for erasing or any other mode.
        if (mode == MASK) {
            brushPaint.setColor(0xFFFF0000);
        } else {
            brushPaint.setColor(0xFF00FF00);
        }
        // Filled disk first, then the white outline on top of it.
        canvas.drawCircle(Math.round(brushBitmap.getWidth() / 2.f), Math.round(brushBitmap.getHeight() / 2.f), getBrushSize(), brushPaint);
        canvas.drawCircle(Math.round(brushBitmap.getWidth() / 2.f), Math.round(brushBitmap.getHeight() / 2.f), getBrushSize(), circlePaint);
        return brushBitmap;
    }

    /**
     * Adds the brush circle to the mask. The touch point is kept so drawOverlay can draw the
     * brush outline there.
     */
    public Bitmap previewMask(float x, float y, float scaleFactor) {
        touchX = x;
        touchY = y;
        return buffer.addCircle(x, y, scaleFactor);
    }

    public BlurMaskFilter blurFilter(float scaleFactor) {
        return buffer != null ? buffer.createBlur(scaleFactor) : null;
    }

    /**
     * Clears the selected and highlighted flags on every registry point, hides delete and drops
     * the lasso state; a new list is assigned rather than cleared.
     */
    public void resetSelection() {
        PontoRegistry.getInstance().forEach(new PontoRegistry.PontoVisitor() {
            @Override
            public void visit(Ponto p) {
                p.setSelected(false);
                p.setHighlighted(false);
            }
        });
        deleteButton.setVisibility(View.INVISIBLE);
        pathPoints = new CopyOnWriteArrayList<>();
        lastPoint = null;
        anchorPoint = null;
    }

    /**
     * delayMs is stored directly, but the bar's listener then recomputes it from the clamped
     * progress. A delay outside 2000..10000 therefore ends at the nearest bound. Example: delay
     * 4000 gives progress 6000, which maps back to 4000.
     */
    public void setDelay(final int delay) {
        delayMs = delay;
        speedSeekBar.setProgress(1);// force progress changes before setting the real value
        speedSeekBar.setProgress(2);
        // The bar notifies its listener only when progress changes, and the two steps above make
        // this final value differ in nearly every case. With fromUser false, only delayMs is
        // recomputed; no badge is drawn and no callback fires.
        speedSeekBar.setProgress(10000 - delay);
    }

    /**
     * null drops the mask; otherwise a mutable copy of the given bitmap becomes the mask, so later
     * painting does not touch the caller's bitmap.
     */
    public void setMaskBitmap(Bitmap maskBitmap) {
        if (maskBitmap == null) {
            buffer.clear();
        } else {
            buffer.setBitmap(maskBitmap);
        }
    }

    /**
     * Draws onto the given bitmap in place: the mask first, then the dashed lasso, then the brush
     * outline at the last preview point. Coordinates are in bitmap space, so screen sizes are
     * divided by scaleFactor.
     */
    public void drawOverlay(final Bitmap bitmap, final float scaleFactor) {
        buffer.drawOn(bitmap);
        final Canvas canvas = new Canvas(bitmap);
        // Lines get thinner when zoomed in but never drop below half the base width: scale 1 gives
        // 4, scale 4 gives max(1, 2) = 2.
        float stroke = Math.max(strokeWidth / scaleFactor, strokeWidth / 2);
        if (anchorPoint != null && lastPoint != null && drawingPath) {
            //draw selection path
            pathPaint.setPathEffect(new DashPathEffect(new float[]{TriangleTool.dashLength / scaleFactor, (TriangleTool.dashLength * 2) / scaleFactor}, 0));
            pathPaint.setStrokeWidth(stroke);
            Path p = new Path();
            p.moveTo(anchorPoint.getX(), anchorPoint.getY());
            for (Ponto pt : pathPoints) {
                p.lineTo(pt.getX(), pt.getY());
            }
            // close() joins the last point back to the anchor, giving the same polygon
            // handleSelection tests points against.
            p.close();
            canvas.drawPath(p, pathPaint);
        }

        if (showCircle) {
            circlePaint.setStrokeWidth(stroke);
            // The radius getBrushSize()/scaleFactor matches the circle MaskBuffer paints, so the
            // outline shows exactly the area affected.
            canvas.drawCircle(touchX, touchY, getBrushSize() / scaleFactor, circlePaint);
        }
    }

    /**
     * Called on each move while selecting. The first call after a reset fixes the anchor. Once the
     * lasso holds two or more points, each registry point is selected exactly when it lies inside
     * the closed polygon. Before that, a move that stayed near the anchor counts as a tap on
     * nearby points.
     */
    public void handleSelection(final Ponto anchorPoint, final Ponto currentPoint, final float density) {
        // Only this first call stores the anchor and lastPoint; later calls never update
        // lastPoint, so the 50 px spacing below is measured from that first point.
        if (this.anchorPoint == null) {
            this.anchorPoint = anchorPoint;
            this.lastPoint = currentPoint;
        }
        //update selection points
        if (currentPoint.distanceTo(lastPoint) > 50) { //save points every n pixels to ease polygon
            pathPoints.add(currentPoint);
        }
        drawingPath = true;
        // Two stored points plus the anchor give at least a triangle.
        if (pathPoints.size() > 1) {

            Path p = new Path();
            p.moveTo(this.anchorPoint.getX(), this.anchorPoint.getY());
            for (Ponto pt : pathPoints) {
                p.lineTo(pt.getX(), pt.getY());
            }
            p.close();

            final RectF bounds = new RectF();
            p.computeBounds(bounds, true);

            final Region region = new Region();
            // Region.setPath needs a clip region; the path bounds, truncated to ints, serve as
            // that clip.
            region.setPath(p, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
            //check points inside polygon
            PontoRegistry.getInstance().forEach(new PontoRegistry.PontoVisitor() {
                @Override
                public void visit(Ponto p) {
                    // Region tests integer coordinates, so point positions are rounded first.
                    boolean contains = region.contains(Math.round(p.getX()), Math.round(p.getY()));
                    p.setSelected(contains);
                    p.setHighlighted(contains);
                }
            });
        } else {
            //select single point
            if (anchorPoint.distanceTo(currentPoint) <= (20.0 * density)) {
                PontoRegistry.getInstance().forEach(new PontoRegistry.PontoVisitor() {
                    @Override
                    public void visit(Ponto p) {
                        // Highlights are cleared on every point, but selected flags are only ever
                        // set here, so earlier selections stay selected.
                        p.setHighlighted(false);
                        if (p.isNear(anchorPoint, (20.0 * density))) {
                            p.setSelected(true);
                            p.setHighlighted(true);
                            // Delete becomes visible as soon as any point is hit.
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    public void setListener(ToolListener listener) {
        this.listener = listener;
    }

    /**
     * Turning path mode off discards the lasso points and anchor, so the next handleSelection
     * starts a new polygon.
     */
    public void setPathMode(boolean drawingPath) {
        this.drawingPath = drawingPath;
        if (!drawingPath) {
            pathPoints = new CopyOnWriteArrayList<>();
            lastPoint = null;
            anchorPoint = null;
        }
    }

    /**
     * Removes the brush circle from the mask.
     */
    public Bitmap previewErase(float x, float y, float scaleFactor) {
        touchX = x;
        touchY = y;
        return buffer.removeCircle(x, y, scaleFactor);
    }

    public void setShowCircle(final boolean showCircle) {
        this.showCircle = showCircle;
    }

    public int getSequenceSize() {
        return sequenceSize;
    }

    public void setDeleteVisible(final boolean visible) {
        deleteButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setBrushSizeVisible(final boolean visible) {
        brushSizeLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public int getMode() {
        return mode;
    }

    public void setSpeedVisible(final boolean visible) {
        speedLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setToolsEnabled(boolean toolsEnabled) {
        // Only a switch from disabled to enabled hides the sub-panels and the delete button and
        // resets the preview flag; onPreviewHide is not called here.
        if (toolsEnabled && !this.toolsEnabled) {
            previewVisible = false;
            brushSizeLayout.setVisibility(RelativeLayout.INVISIBLE);
            speedLayout.setVisibility(RelativeLayout.INVISIBLE);
            deleteButton.setVisibility(RelativeLayout.INVISIBLE);
        }
        this.toolsEnabled = toolsEnabled;
        moveButton.setEnabled(toolsEnabled);
        moveSequenceButton.setEnabled(toolsEnabled);
        selectButton.setEnabled(toolsEnabled);
        maskButton.setEnabled(toolsEnabled);
        eraseMaskButton.setEnabled(toolsEnabled);
        zoomButton.setEnabled(toolsEnabled);
        stabilizeButton.setEnabled(toolsEnabled);
    }

    public boolean isPreviewVisible() {
        return previewVisible;
    }

    public void hidePreview() {
        previewVisible = false;
        speedLayout.setVisibility(RelativeLayout.INVISIBLE);
        if (listener != null) {
            listener.onPreviewHide();
        }
    }

    public void showPreview() {
        previewVisible = true;
        speedLayout.setVisibility(RelativeLayout.VISIBLE);
        if (listener != null) {
            listener.onPreviewShow();
        }
    }

    /**
     * Rebuilds every view binding and a fresh MaskBuffer, so any painted mask is lost. Each tool
     * button starts disabled until setToolsEnabled(true); the toolsEnabled field itself is left
     * unchanged.
     */
    public void initViews() {
        buffer = new MaskBuffer();

        detailImage = (ImageView) activity.findViewById(R.id.detalhesTopo);
        detailImage.setVisibility(View.INVISIBLE);

        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setFilterBitmap(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setColor(0xFFFFFFFF);
        pathPaint.setStrokeWidth(strokeWidth);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setFilterBitmap(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(0xFFFFFFFF);
        circlePaint.setStrokeWidth(strokeWidth);

        brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brushPaint.setFilterBitmap(true);
        brushPaint.setStyle(Paint.Style.FILL);
        brushPaint.setAlpha(buffer.getAlpha());
        brushPaint.setColor(buffer.getColor());

        moveButton = (ImageButton) activity.findViewById(R.id.btMovimento);
        moveButton.setEnabled(false);
        moveButton.setImageResource(R.drawable.tool_movimento);
        moveButton.setOnClickListener(this);

        moveSequenceButton = (ImageButton) activity.findViewById(R.id.btMovSequence);
        moveSequenceButton.setEnabled(false);
        moveSequenceButton.setImageResource(R.drawable.tool_mov_sequence);
        moveSequenceButton.setOnClickListener(this);

        selectButton = (ImageButton) activity.findViewById(R.id.btSelect);
        selectButton.setEnabled(false);
        selectButton.setImageResource(R.drawable.tool_remover_pontos);
        selectButton.setOnClickListener(this);

        zoomButton = (ImageButton) activity.findViewById(R.id.btZoom);
        zoomButton.setEnabled(false);
        zoomButton.setImageResource(R.drawable.tool_zoom);
        zoomButton.setOnClickListener(this);

        stabilizeButton = (ImageButton) activity.findViewById(R.id.btEstabilizar);
        stabilizeButton.setEnabled(false);
        stabilizeButton.setImageResource(R.drawable.tool_estabilizar);
        stabilizeButton.setOnClickListener(this);

        maskButton = (ImageButton) activity.findViewById(R.id.btMask);
        maskButton.setEnabled(false);
        maskButton.setImageResource(R.drawable.tool_mask);
        maskButton.setOnClickListener(this);

        eraseMaskButton = (ImageButton) activity.findViewById(R.id.btApagarMascara);
        eraseMaskButton.setEnabled(false);
        eraseMaskButton.setImageResource(R.drawable.tool_apagar_mascara);
        eraseMaskButton.setOnClickListener(this);

        deleteButton = (FloatingActionButton) activity.findViewById(R.id.btDelete);
        deleteButton.setVisibility(View.INVISIBLE);
        deleteButton.setImageResource(R.drawable.confirmarremocao);
        deleteButton.setOnClickListener(this);

        brushSizeSeekBar = (SeekBar) activity.findViewById(R.id.seekTamanhoPincel);
        brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled, so the setProgress calls in onClick trigger no
                // callbacks. listener is used without a null check, so setListener must run before
                // the user touches the bars or buttons.
                if (fromUser) {
                    switch (mode) {
                        case MASK:
                        case ERASE_MASK: {
                            // Progress 0..97 gives brush radius 3..100.
                            brushSize = progress + 3;
                            listener.onBrushSizeChanged(brushSize, createBrushIcon());
                            break;
                        }
                        case MOVE_SEQUENCE: {
                            sequenceSize = MIN_SIZE + progress;
                            listener.onSequenceSizeChanged(sequenceSize, createSequenceIcon());
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the listener receives the current sequenceSize with a null bitmap,
                // whatever the mode.
                listener.onSequenceSizeChanged(sequenceSize, null);
            }
        });

        speedSeekBar = (SeekBar) activity.findViewById(R.id.seekTempoVelocidade);
        // With max 8000 the mapping below reduces to delayMs = 10000 - progress: progress 0 is 10
        // s and a full bar is 2 s.
        speedSeekBar.setMax(8000);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // delayMs is updated on every change, including those from setDelay; the badge and
                // onDelayChanged happen only for user drags.
                float prc = progress / (float) seekBar.getMax();
                delayMs = 10000 - Math.round(prc * 8000);
                if (fromUser) {
                    NumberFormat format = NumberFormat.getInstance();
                    format.setMaximumFractionDigits(1);
                    // The badge takes detailImage's size, so the view must already be laid out,
                    // since createBitmap throws when width or height is 0.
                    Bitmap b = Bitmap.createBitmap(detailImage.getWidth(), detailImage.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setFilterBitmap(true);
                    p.setColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorAzulPadrao, null));
                    p.setStyle(Paint.Style.FILL);
                    // Radius height/2 - 2 leaves room for the 4 px white stroke, half of which
                    // falls outside the radius.
                    c.drawCircle((c.getWidth() / 2), c.getHeight() / 2, c.getHeight() / 2 - 2, p);
                    p.setColor(0xFFFFFFFF);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(4);
                    c.drawCircle((c.getWidth() / 2), c.getHeight() / 2, c.getHeight() / 2 - 2, p);

                    p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setColor(0xFFFFFFFF);
                    p.setTextAlign(Paint.Align.CENTER);
                    p.setTextSize(60);
                    p.setFakeBoldText(true);
                    int x = Math.round(c.getWidth() / 2.f);
                    // ascent is negative, so subtracting half of (descent + ascent) moves the
                    // baseline down until the text is centered vertically.
                    int y = Math.round(c.getHeight() / 2.f - (p.descent() + p.ascent()) / 2);
                    // Seconds with at most one decimal in the default locale's format, e.g.
                    // delayMs 3500 shows "3.5s", or "3,5s" where a comma is the decimal separator.
                    c.drawText(format.format(delayMs / 1000.f) + "s", x, y, p);
                    detailImage.setImageBitmap(b);

                    listener.onDelayChanged(delayMs);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The badge is visible only while dragging; onDelayChanged fires on each drag
                // step, onDelayCommitted once on release.
                detailImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                detailImage.setVisibility(View.INVISIBLE);
                listener.onDelayCommitted(delayMs);
            }
        });

        brushSizeLayout = (RelativeLayout) activity.findViewById(R.id.subToolTamMascara);
        brushSizeLayout.setVisibility(View.INVISIBLE);

        speedLayout = (RelativeLayout) activity.findViewById(R.id.subToolVelocidadePreview);
        speedLayout.setVisibility(View.INVISIBLE);

        // The constructor's setColor left maskPaint fully opaque; this applies maskAlpha for
        // drawOn.
        buffer.clear();
        buffer.setAlpha(maskAlpha);
        previewVisible=false;
    }

    @Override
    public void onClick(View v) {
        // Every click first hides the sub-panels and the delete button; each case re-shows only
        // what its tool needs.
        brushSizeLayout.setVisibility(View.INVISIBLE);
        speedLayout.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        erasing = false;


        switch (v.getId()) {
            // Delete leaves the current mode and highlighted button as they are.
            case R.id.btDelete: {
                hidePreview();
                listener.onDelete();
                break;
            }
            case R.id.btMovimento:
                resetSelection();
                highlightButton(v.getId());
                hidePreview();
                mode = MOVE;
                listener.onMove();
                break;
            // Zoom keeps the current selection, unlike the other tools.
            case R.id.btZoom:
                highlightButton(v.getId());
                hidePreview();
                mode = ZOOM;
                listener.onZoom();
                break;
            case R.id.btSelect:
                resetSelection();
                highlightButton(v.getId());
                hidePreview();
                mode = SELECT;
                listener.onSelect();
                break;
            case R.id.btApagarMascara:
                resetSelection();
                highlightButton(v.getId());
                hidePreview();
                erasing = true;
                mode = ERASE_MASK;
                brushSizeLayout.setVisibility(View.VISIBLE);
                // setProgress from code is not fromUser, so the bar's listener ignores it; the
                // explicit onBrushSizeChanged below sends the size and icon instead. Example:
                // brushSize 20 sets progress 17.
                brushSizeSeekBar.setMax(97);
                brushSizeSeekBar.setProgress(brushSize - 3);
                listener.onEraseMask();
                listener.onBrushSizeChanged(getBrushSize(), createBrushIcon());
                break;
            case R.id.btMask:
                resetSelection();
                highlightButton(v.getId());
                hidePreview();
                mode = MASK;
                brushSizeLayout.setVisibility(View.VISIBLE);
                brushSizeSeekBar.setMax(97);
                brushSizeSeekBar.setProgress(brushSize - 3);
                listener.onMask();
                listener.onBrushSizeChanged(getBrushSize(), createBrushIcon());
                break;
            case R.id.btMovSequence:
                resetSelection();
                highlightButton(v.getId());
                hidePreview();
                mode = MOVE_SEQUENCE;
                brushSizeLayout.setVisibility(RelativeLayout.VISIBLE);
                // MOVE_SEQUENCE reuses the brush bar with a different range and mapping.
                brushSizeSeekBar.setMax(MAX_SIZE - MIN_SIZE);// = sequence size
                brushSizeSeekBar.setProgress(sequenceSize - MIN_SIZE);
                listener.onMoveSequence();
                listener.onSequenceSizeChanged(sequenceSize, createSequenceIcon());
                break;
            case R.id.btEstabilizar:
                resetSelection();
                highlightButton(v.getId());
                hidePreview();
                mode = STABILIZE;
                listener.onStabilize();
                break;
            // Reached only for a view id not listed above; it clears the mode without changing any
            // highlight.
            default:
                mode = 0;
                break;

        }
    }

    /**
     * Callbacks for each tool button, the two seek bars and preview visibility; the bitmaps passed
     * are freshly drawn icons, or null when the brush bar is released.
     */
    public interface ToolListener {
        void onPreviewShow();

        void onDelayChanged(int delay);

        void onSequenceSizeChanged(int sequenceSize, Bitmap brushBitmap);

        void onPreviewHide();

        void onDelayCommitted(int delay);

        void onBrushSizeChanged(int brushSize, Bitmap brushBitmap);

        void onStabilize();

        void onSelect();

        void onZoom();

        void onMove();

        void onMoveSequence();

        void onMask();

        void onEraseMask();

        void onDelete();
    }

    /**
     * Holds the mask as an ARGB bitmap with its own canvas. Painting into the mask and clearing it
     * both use erasePaint, opaque red with a blur. maskPaint only composites the whole mask onto
     * the overlay with maskAlpha. Sizes come from the controller's brush size divided by the zoom
     * factor.
     */
    private class MaskBuffer {
        private Paint maskPaint;
        private Paint erasePaint;
        /**
         * Blur radius as a fraction of the brush radius.
         */
        private float blurRadius = 0.1f;
        private BlurMaskFilter blurMask;
        private Bitmap maskBitmap;
        private Canvas canvas;

        protected MaskBuffer() {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setAntiAlias(true);
            maskPaint.setFilterBitmap(true);
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setAlpha(150);
            // setColor also sets alpha, so maskPaint stays opaque until setAlpha is called, which
            // initViews does.
            maskPaint.setColor(0xFFFF0000);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            blurMask = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
            maskPaint.setMaskFilter(blurMask);

            erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            erasePaint.setStyle(Paint.Style.FILL);
            erasePaint.setFilterBitmap(true);
            erasePaint.setColor(0xFFFF0000);
            erasePaint.setMaskFilter(blurMask);
        }

        public int getColor() {
            return maskPaint.getColor();
        }

        /**
         * Adds to the mask; previewMask calls it. It returns only the part of the brush circle
         * not already covered by the mask, then paints the full circle into maskBitmap. The mask
         * bitmap is created on first use at the PontoRegistry size.
         */
        public Bitmap addCircle(float x, float y, float scaleFactor) {
            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(PontoRegistry.getWidth(), PontoRegistry.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(maskBitmap);
            }

            // Replaces the constructor's blur with one sized for the current brush and zoom.
            this.erasePaint.setMaskFilter(createBlur(scaleFactor));

            Bitmap addedBmp = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas addedCanvas = new Canvas(addedBmp);

            erasePaint.setXfermode(null);
            // Brush size in screen pixels converted to bitmap pixels: brush 20 at scaleFactor 2
            // gives radius 10.
            addedCanvas.drawCircle(x, y, getBrushSize() * (1 / scaleFactor), erasePaint);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // DST_OUT keeps the circle only where the mask is still transparent.
            addedCanvas.drawBitmap(maskBitmap, 0, 0, erasePaint);
            erasePaint.setXfermode(null);

            //paint the circle on the original mask
            canvas.drawCircle(x, y, getBrushSize() * (1 / scaleFactor), erasePaint);

            return addedBmp;
        }

        /**
         * Example: brush 20 at scaleFactor 2 gives 20 * 0.5 * 0.1 = 1.0; the bar keeps brush size
         * at least 3.
         */
        public BlurMaskFilter createBlur(float scaleFactor) {
            int brushSize = getBrushSize();
            return new BlurMaskFilter((brushSize * (1 / scaleFactor)) * blurRadius, BlurMaskFilter.Blur.NORMAL);
        }

        public void setAlpha(int alpha) {
            maskPaint.setAlpha(alpha);
        }

        public void setBitmap(final Bitmap bitmap) {
            // A mutable copy is made because a Canvas can draw only into a mutable bitmap.
            maskBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(maskBitmap);
        }

        public int getAlpha() {
            return maskPaint.getAlpha();
        }

        /**
         * Removes mask under the brush; previewErase calls it. It returns the part of the circle
         * that overlapped the existing mask, then clears that circle from maskBitmap. It does nothing and returns null
         * while no mask bitmap exists.
         */
        public Bitmap removeCircle(float x, float y, float scaleFactor) {
            Bitmap removedBmp = null;
            if (maskBitmap != null) {
                removedBmp = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas removedCanvas = new Canvas(removedBmp);
                erasePaint.setMaskFilter(createBlur(scaleFactor));
                // The previous call left the CLEAR mode, which would draw no circle here.
                erasePaint.setXfermode(null);
                removedCanvas.drawCircle(x, y, getBrushSize() * (1 / scaleFactor), erasePaint);
                // DST_IN keeps the circle only where the mask already has pixels.
                erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                removedCanvas.drawBitmap(maskBitmap, 0, 0, erasePaint);
                // erasePaint keeps this CLEAR mode after returning. addCircle and this method
                // reset the mode to null before their first draw.
                erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                //erase on original mask
                canvas.drawCircle(x, y, getBrushSize() * (1 / scaleFactor), erasePaint);

            }
            return removedBmp;

        }

        /**
         * Draws at the origin, so the target must share the mask's coordinate space; maskPaint's
         * alpha makes the red translucent, with 150 giving about 59%.
         */
        public void drawOn(Bitmap bitmap) {
            if (maskBitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            }
        }

        /**
         * Only the bitmap reference is dropped; addCircle creates a new bitmap and canvas when it
         * finds none.
         */
        public void clear() {
            if (maskBitmap != null) {
                maskBitmap = null;
            }
        }
    }
}

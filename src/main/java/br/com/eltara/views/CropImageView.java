/*
 * Shows a photo with a tinted overlay outside an adjustable crop rectangle and a dashed 3x3 grid,
 * and lets the user drag its corners, edges or centre. The rectangle and touches are both in
 * bitmap pixels: onTouch maps each touch through the inverse image matrix, picks one of nine grid
 * cells on ACTION_DOWN, and on each ACTION_MOVE shifts the matching sides within the bitmap and a
 * minimum size, then calls applyCrop. applyCrop builds a new composite and passes it to the
 * superclass, while the field keeps the untouched original. setImageBitmap must come before
 * touches or modes take effect, and setModoAtual sets the rectangle and the height/width ratio
 * that couples drags.
 */
package br.com.eltara.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import br.com.eltara.beans.TriangleTool;
import br.com.eltara.prefs.AppHelper;

import com.eltara.uiw.R;

@SuppressWarnings("deprecation")
public class CropImageView extends AppCompatImageView implements View.OnTouchListener{

	/**
	 * Previous touch in bitmap coordinates; moves are computed as the difference from it.
	 */
	private PointF lastTouch;
	/**
	 * The original photo. The view itself only ever shows composites built from it.
	 */
	private Bitmap bitmap;
	private Paint overlayPaint;
	private Paint gridPaint;
	/**
	 * Set in onTouch: 0 none, 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right, 5 centre, 6
	 * top, 7 bottom, 8 left, 9 right.
	 */
	private int activeHandle = 0;

	private RectF cropRect;
	private int currentMode = 2;
	/**
	 * Height divided by width that drags must keep; 0 means free proportion.
	 */
	private float aspectRatio = 0;

	/**
	 * This method and the other get...Rect helpers each return one cell of a 3x3 split of
	 * cropRect, recomputed from its current size, and serve as the touch targets for the handles.
	 */
	private RectF getBottomCenterRect() {

		float cropCellWidth = cropRect.width()/3;
		float cropCellHeight = cropRect.height()/3;

		return new RectF(cropRect.left+cropCellWidth, cropRect.bottom-cropCellHeight,
				cropRect.right-cropCellWidth, cropRect.bottom);
	}

	private RectF getBottomLeftRect() {

		float cropCellWidth = cropRect.width()/3;
		float cropCellHeight = cropRect.height()/3;

		return new RectF(cropRect.left, cropRect.bottom-cropCellHeight,
				cropRect.left+cropCellWidth, cropRect.bottom);
	}

	private RectF getBottomRightRect() {

		float cropCellWidth = cropRect.width()/3;
		float cropCellHeight = cropRect.height()/3;

		return new RectF(cropRect.right-cropCellWidth, cropRect.bottom-cropCellHeight,
				cropRect.right, cropRect.bottom);
	}

	private RectF getCenterRect() {

		float cropCellWidth = cropRect.width()/3;
		float cropCellHeight = cropRect.height()/3;

		return new RectF(cropRect.left+cropCellWidth, cropRect.top+cropCellHeight,
				cropRect.right-cropCellWidth, cropRect.bottom-cropCellHeight);
	}

	public CropImageView(Context context) {
		super(context);
		init();
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Inicia os objetos gráficos que servem para mostrar o ajuste da foto
	 */
	private void init() {

		overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Painted over the whole copy before the crop area is pasted back, so only the outside
		// stays tinted.
		overlayPaint.setColor(AppHelper.getCompatColor(getContext(), R.color.colorFundoCrop));

		gridPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		gridPaint.setStrokeWidth(3);
		gridPaint.setColor(Color.LTGRAY);
		gridPaint.setStyle(Paint.Style.STROKE);
		// Each dash is dashLength long, followed by a gap twice that length.
		gridPaint.setPathEffect(new DashPathEffect(new float[]{ TriangleTool.dashLength, TriangleTool.dashLength * 2}, 0));

		// The bitmap is still null here, so this only records the mode.
		setModoAtual(currentMode);

		setOnTouchListener(this);
	}

	/**
	 * Desenha a grade de corte numa imagem transparente do tamanho da foto
	 */
	private Bitmap getGrade() {

		// A transparent bitmap the size of the photo, so it can be drawn at 0,0 directly over it.
		Bitmap grade = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas gradeCanvas = new Canvas(grade);

		gradeCanvas.drawRect(cropRect,gridPaint);

		float cropCellWidth = cropRect.width()/3;
		float cropCellHeight = cropRect.height()/3;

		// The middle column rectangle draws the two vertical grid lines, and the middle row
		// rectangle draws the two horizontal ones. For a 0,0,300,300 crop, the column spans x 100
		// to 200 at full height.
		RectF horizontal = new RectF(cropRect.left+cropCellWidth,cropRect.top,
				cropRect.left+cropCellWidth*2,cropRect.bottom);
		RectF vertical = new RectF(cropRect.left,cropRect.top+cropCellHeight,
				cropRect.right,cropRect.top+cropCellHeight*2);

		gradeCanvas.drawRect(vertical,gridPaint);
		gradeCanvas.drawRect(horizontal,gridPaint);

		return grade;
	}

	private RectF getLeftCenterRect() {

		float cropCellWidth = cropRect.width()/3;
		float cropCellHeight = cropRect.height()/3;

		return new RectF(cropRect.left, cropRect.top+cropCellHeight,
				cropRect.left+cropCellWidth, cropRect.bottom-cropCellHeight);
	}

	private RectF getRightCenterRect() {

		float cropCellWidth = cropRect.width()/3;
		float cropCellHeight = cropRect.height()/3;

		return new RectF(cropRect.right-cropCellWidth, cropRect.top+cropCellHeight,
				cropRect.right, cropRect.bottom-cropCellHeight);
	}

	private RectF getTopCenterRect() {

		float cropCellWidth = cropRect.width()/3;
		float cropCellHeight = cropRect.height()/3;

		return new RectF(cropRect.left+cropCellWidth, cropRect.top,
				cropRect.right-cropCellWidth, cropRect.top+cropCellHeight);
	}

	private RectF getTopLeftRect() {

		float cropCellWidth = cropRect.width()/3;
		float cropCellHeight = cropRect.height()/3;

		return new RectF(cropRect.left, cropRect.top,
				cropRect.left+cropCellWidth, cropRect.top+cropCellHeight);
	}

	private RectF getTopRightRect() {

		float cropCellWidth = cropRect.width()/3;
		float cropCellHeight = cropRect.height()/3;

		return new RectF(cropRect.right-cropCellWidth, cropRect.top,
				cropRect.right, cropRect.top+cropCellHeight);
	}

	/**
	 * Aplica o corte e a grade sobre a imagem
	 */
	public void applyCrop() {

		Bitmap grade = getGrade();
		// Works on a copy so the stored original is never painted on.
		Bitmap bitmap = this.bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		// Takes the crop pixels from the original before the overlay is drawn. createBitmap throws
		// if the rectangle leaves the bitmap, and fractional edges are truncated.
		Bitmap cropBitmap = Bitmap.createBitmap(this.bitmap, (int) cropRect.left, (int) cropRect.top,
				(int) cropRect.width(), (int) cropRect.height());
		canvas.drawPaint(overlayPaint);
		canvas.drawBitmap(cropBitmap, cropRect.left, cropRect.top, new Paint(Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(grade, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		// Calls the superclass directly, because the override resets the mode and calls back into
		// applyCrop.
		super.setImageBitmap(bitmap);
	}

	public RectF getCrop() {
		// Returns the live rectangle, so changes made by the caller change the crop.
		return cropRect;
	}

	public int getModoAtual() {
		return currentMode;
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Before an image is set there is no crop rectangle to move.
		if (bitmap == null) return false;
		// Reads the pointer that caused this event.
		int index = event.getActionIndex();

		float[] point = { event.getX(index), event.getY(index) };

		Matrix matrix = new Matrix();
		// The inverse image matrix turns view coordinates into bitmap pixels, the same space as
		// cropRect.
		getImageMatrix().invert(matrix);
		matrix.postTranslate(getScrollX(), getScrollY());
		matrix.mapPoints(point);

		PointF touchPoint = new PointF(point[0], point[1]);
		// The difference from the previous touch, or 0 when there is none.
		float offsetX = lastTouch != null ? touchPoint.x - lastTouch.x : 0;
		float offsetY = lastTouch != null ? touchPoint.y - lastTouch.y : 0;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			lastTouch = new PointF(point[0], point[1]);

			activeHandle = 0;

			// Corners are tested first, so a touch on a shared border picks the corner. A touch
			// outside every cell leaves 0, and later moves then change nothing.
			if(getBottomRightRect().contains(touchPoint.x, touchPoint.y)) activeHandle = 4;
			else if(getBottomLeftRect().contains(touchPoint.x, touchPoint.y)) activeHandle = 3;
			else if(getTopLeftRect().contains(touchPoint.x, touchPoint.y)) activeHandle = 1;
			else if(getTopRightRect().contains(touchPoint.x, touchPoint.y)) activeHandle = 2;
			else if(getCenterRect().contains(touchPoint.x, touchPoint.y)) activeHandle = 5;
			else if(getRightCenterRect().contains(touchPoint.x, touchPoint.y)) activeHandle = 9;
			else if(getLeftCenterRect().contains(touchPoint.x, touchPoint.y)) activeHandle = 8;
			else if(getTopCenterRect().contains(touchPoint.x, touchPoint.y)) activeHandle = 6;
			else if(getBottomCenterRect().contains(touchPoint.x, touchPoint.y)) activeHandle = 7;

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			// With a fixed ratio, corners take dy from dx to keep the shape. For example, ratio
			// 0.75 and a bottom-right dx of 40 give dy 30. The top-right and bottom-left corners
			// move y against x, so the sign flips for them.
			if(aspectRatio != 0 && activeHandle != 5) {
				offsetY = offsetX * aspectRatio;
				if(activeHandle == 2 || activeHandle == 3 ) offsetY *= -1;
			}

			//Movendo os Cantos
				final int MIN_CROP_WIDTH_PERCENT = (int) (bitmap.getWidth()*0.25f);
				// The minimum crop is a quarter of each bitmap dimension, recomputed on every
				// move.
				final int MIN_CROP_HEIGHT_PERCENT = (int) (bitmap.getHeight()*0.25f);

				switch(activeHandle) {

					case 1:
						// Each corner applies the whole step only if the result stays inside the
						// bitmap and above the minimum; otherwise the step is dropped, not
						// clamped.
						if(cropRect.left + offsetX >= 0 && cropRect.top + offsetY >= 0
								&& cropRect.left + offsetX <= cropRect.right - MIN_CROP_WIDTH_PERCENT
								&& cropRect.top + offsetY <= cropRect.bottom - MIN_CROP_HEIGHT_PERCENT) {
							cropRect.left += offsetX;
							cropRect.top += offsetY;
						}
						break;
					case 2:
						if(cropRect.right + offsetX <= bitmap.getWidth() && cropRect.top + offsetY >= 0
								&& cropRect.right + offsetX >= cropRect.left + MIN_CROP_WIDTH_PERCENT
								&& cropRect.top + offsetY <= cropRect.bottom - MIN_CROP_HEIGHT_PERCENT) {
							cropRect.right += offsetX;
							cropRect.top += offsetY;
						}
						break;
					case 3:
						if(cropRect.left + offsetX > 0 && cropRect.bottom + offsetY <= bitmap.getHeight()
								&& cropRect.left + offsetX <= cropRect.right - MIN_CROP_WIDTH_PERCENT
								&& cropRect.bottom + offsetY >= cropRect.top + MIN_CROP_HEIGHT_PERCENT) {
							cropRect.left += offsetX;
							cropRect.bottom += offsetY;
						}
						break;
					case 4:
						if(cropRect.right + offsetX <= bitmap.getWidth()
								&& cropRect.bottom + offsetY <= bitmap.getHeight()
								&& cropRect.right + offsetX >= cropRect.left + MIN_CROP_WIDTH_PERCENT
								&& cropRect.bottom + offsetY >= cropRect.top + MIN_CROP_HEIGHT_PERCENT) {
							cropRect.right += offsetX;
							cropRect.bottom += offsetY;
						}
						break;
					case 5:
						// The centre handle checks each axis on its own, so the rectangle can
						// still slide along an edge it touches.
						if(cropRect.right + offsetX <= bitmap.getWidth()
								&& cropRect.left + offsetX >= 0) {
							cropRect.offset(offsetX,0);
						}
						if(cropRect.bottom + offsetY <= bitmap.getHeight()
								&& cropRect.top + offsetY>= 0) {
							cropRect.offset(0,offsetY);
						}
						break;
				}

			//Movendo as Laterais
				if(aspectRatio != 0) {
					// Left and right handles spread dy over top and bottom, so it is halved. Top
					// and bottom handles take dx from the raw vertical move, halved for the two
					// sides. Example at 0.75: a top drag of -30 gives dx -20, so width grows 40
					// while height grows 30.
					if(activeHandle == 8 || activeHandle == 9) offsetY /= 2;
					else if(activeHandle == 6 || activeHandle == 7) {
						offsetY = lastTouch != null ? touchPoint.y - lastTouch.y : 0;
						offsetX = (offsetY)/aspectRatio/2;
					}
				} else {
					// With free proportion, edge handles move only along their own axis.
					if(activeHandle == 8 || activeHandle == 9) offsetY = 0;
					else if(activeHandle == 6 || activeHandle == 7) offsetX = 0;
				}

				switch(activeHandle) {

					case 6:
						if(cropRect.top + offsetY >= 0 && cropRect.left + offsetX >= 0
							&& cropRect.right - offsetX <= bitmap.getWidth()
							&& cropRect.top + offsetY <= cropRect.bottom - MIN_CROP_HEIGHT_PERCENT) {
							cropRect.top += offsetY;
							cropRect.left += offsetX;
							cropRect.right -= offsetX;
						}
						break;
					case 7:
						if(cropRect.bottom + offsetY <= bitmap.getHeight() && cropRect.left - offsetX >= 0
								&& cropRect.right + offsetX <= bitmap.getWidth()
								&& cropRect.bottom + offsetY >= cropRect.top + MIN_CROP_HEIGHT_PERCENT) {
							cropRect.bottom += offsetY;
							cropRect.left -= offsetX;
							cropRect.right += offsetX;
						}
						break;
					case 8:
						if(cropRect.left + offsetX >= 0 && cropRect.top + offsetY >= 0
								&& cropRect.bottom - offsetY <= bitmap.getHeight()
								&& cropRect.left + offsetX <= cropRect.right - MIN_CROP_WIDTH_PERCENT) {
							cropRect.left += offsetX;
							cropRect.top += offsetY;
							cropRect.bottom -= offsetY;
						}
						break;
					case 9:
						if(cropRect.right + offsetX <= bitmap.getWidth() && cropRect.top - offsetY >= 0
								&& cropRect.bottom + offsetY <= bitmap.getHeight()
								&& cropRect.right + offsetX >= cropRect.left + MIN_CROP_WIDTH_PERCENT) {
							cropRect.right += offsetX;
							cropRect.top -= offsetY;
							cropRect.bottom += offsetY;
						}
						break;
				}

			// Updated even when a step was rejected, so the rejected distance is dropped rather
			// than added to the next step.
			lastTouch = touchPoint;

			applyCrop();

		} else
		{
			// Other actions return true only for ACTION_UP.
			return event.getAction() == MotionEvent.ACTION_UP;
		}

		return true;
	}

	/**
	 * Seta o retângulo de corte
	 */
	public void setCrop(RectF cropRect) {
		// Stores the reference without a redraw. It must lie inside the bitmap before applyCrop
		// runs.
		this.cropRect = cropRect;
	}

	@Override
	public void setImageBitmap(Bitmap m) {
		// The bitmap must be non-null. Each new image resets to mode 2, which covers the whole
		// photo.
		bitmap = m;
		setModoAtual(2);
		applyCrop();
	}

	/**
	 * Seleciona o modo atual para este componente. Possíveis valores: 0 (proporção livre),
	 * 1 (quadrado), 2 (imagem inteira), 3 (16:9), 4 (4:3)
	 */
	public void setModoAtual(int mode) {

		currentMode = mode;
		if(bitmap != null) {

			float side;
			int x,y;
			// Modes 0 and unknown values keep this existing rectangle; mode 0 also clears the
			// ratio.
			RectF cropRect = this.cropRect;

			switch(mode) {
				case 0:
					aspectRatio = 0;
					break;
				case 1:
					// The largest centred square. For 4000x3000: side 3000, x 500, y 0.
					side = Math.min(bitmap.getWidth(), bitmap.getHeight());
					x = (int) ((bitmap.getWidth() - side)/2);
					y = (int) ((bitmap.getHeight() - side)/2);

					cropRect = new RectF(x,y,x+side,y+side);
					aspectRatio = 1f;
					break;
				case 4:
					aspectRatio = 0.75f;
					// If the full width at 3:4 would be taller than the bitmap, the width is taken
					// from the height instead. For 3000x4000: width 3000, height 2250, y 875.
					side = bitmap.getWidth()*aspectRatio > bitmap.getHeight() ?
							bitmap.getHeight()*(4/3f) : bitmap.getWidth();
					x = (int) ((bitmap.getWidth() - side)/2);
					y = (int) ((bitmap.getHeight() - side*aspectRatio)/2);

					cropRect = new RectF(x,y,x+side,y+side*aspectRatio);
					break;
				case 3:
					aspectRatio = 0.5625f;
					// Same fit for 16:9. For 1000x1000: width 1000, height 562.5, y 218.
					side = bitmap.getWidth()*aspectRatio > bitmap.getHeight() ?
							bitmap.getHeight()*(16/9f) : bitmap.getWidth();
					x = (int) ((bitmap.getWidth() - side)/2);
					y = (int) ((bitmap.getHeight() - side*aspectRatio)/2);

					cropRect = new RectF(x,y,x+side,y+side*aspectRatio);
					break;
				case 2:
					cropRect= new RectF(0,0,bitmap.getWidth(),bitmap.getHeight());
					// Uses the photo's own ratio, so corner drags keep its proportions.
					aspectRatio = bitmap.getHeight()/(float)bitmap.getWidth();
					break;
				default:
					break;
			}

			// Stores the new rectangle, then redraws.
			setCrop(cropRect);
			applyCrop();
		}
	}
}

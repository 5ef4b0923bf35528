package com.miretra.mea2.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view, zooms with a pinch (up to MAX_ZOOM times
 * the fitted size) and pans with a drag while zoomed in. A double tap returns to the fitted size.
 */
public class ZoomableImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix matrix;
	private float fitScale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ZoomableImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				matrix.postTranslate(-distanceX, -distanceY);
				keepImageInView();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				fitImage();
				return true;
			}
		});
		fitImage();
	}

	/** The current zoom relative to the fitted size (1 = fitted). */
	public float getZoom() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X] / fitScale;
	}

	/** Zooms by factor around the point (focusX, focusY) of the view, within 1..MAX_ZOOM. */
	public void zoomBy(float factor, float focusX, float focusY) {
		float zoom = getZoom();
		float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
		keepImageInView();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/** Scales the image to fit the view and centres it. */
	private void fitImage() {
		// Called from the super constructor too, before init has run.
		if (matrix == null)
			return;
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		matrix.reset();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& viewWidth > 0 && viewHeight > 0) {
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			fitScale = Math.min((float) viewWidth / width, (float) viewHeight / height);
			matrix.setScale(fitScale, fitScale);
			matrix.postTranslate((viewWidth - width * fitScale) / 2, (viewHeight - height * fitScale) / 2);
		} else {
			fitScale = 1f;
		}
		setImageMatrix(matrix);
	}

	/** Moves the image so it covers the view where it can and is centred where it is smaller. */
	private void keepImageInView() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(bounds);
			int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			matrix.postTranslate(shift(bounds.left, bounds.right, viewWidth),
					shift(bounds.top, bounds.bottom, viewHeight));
		}
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}

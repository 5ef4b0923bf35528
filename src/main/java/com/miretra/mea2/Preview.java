package com.miretra.mea2;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * The camera preview surface of the souvenir camera. It holds a SurfaceView shaped like the frame
 * being shown (the optimal width and height), centered and as large as fits in this view, and it
 * shows the preview size of the camera closest to that shape.
 */
public class Preview extends ViewGroup implements SurfaceHolder.Callback {

	private static final String TAG = Preview.class.getCanonicalName();

	/** Aspect ratios closer than this count as the same */
	private static final double ASPECT_TOLERANCE = 0.1;

	private final SurfaceView surfaceView;
	private SurfaceHolder holder;
	private boolean surfaceCreated;

	private Camera camera;
	private Camera.Size previewSize;

	/** Size of the frame the preview should match */
	private int optimalWidth;
	private int optimalHeight;

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);

		surfaceView = new SurfaceView(context);
		addView(surfaceView);

		holder = surfaceView.getHolder();
		holder.addCallback(this);
	}

	/**
	 * Keeps the camera and shows its preview as soon as the surface exists.
	 */
	public void setCamera(Camera camera) {
		this.camera = camera;
		if (camera != null) {
			choosePreviewSize();
			if (surfaceCreated) {
				startPreview();
			}
		}
	}

	public Camera getCamera() {
		return camera;
	}

	public void stopPreviewAndFreeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void setOptimalWidth(int optimalWidth) {
		this.optimalWidth = optimalWidth;
	}

	public void setOptimalHeight(int optimalHeight) {
		this.optimalHeight = optimalHeight;
	}

	/**
	 * Matches the preview to a frame of the given size, e.g. after the device was turned.
	 */
	public void onOrientationChange(int frameWidth, int frameHeight) {
		if (frameWidth == optimalWidth && frameHeight == optimalHeight) {
			return;
		}
		optimalWidth = frameWidth;
		optimalHeight = frameHeight;
		if (camera != null) {
			camera.stopPreview();
			choosePreviewSize();
			if (surfaceCreated) {
				startPreview();
			}
		}
		requestLayout();
	}

	/**
	 * @return true when the camera's preview has the shape of the frame, so the frame covers it
	 *         without bands
	 */
	public boolean isCoveredOptimally() {
		if (previewSize == null || optimalWidth <= 0 || optimalHeight <= 0) {
			return false;
		}
		double previewRatio = (double) previewSize.width / previewSize.height;
		double frameRatio = (double) optimalWidth / optimalHeight;
		return Math.abs(previewRatio - frameRatio) <= ASPECT_TOLERANCE;
	}

	/**
	 * Picks the supported preview size closest in shape to the frame, the largest one of that
	 * shape no taller than the frame, else the one nearest in height.
	 */
	private void choosePreviewSize() {
		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		previewSize = null;
		if (sizes == null || sizes.isEmpty()) {
			return;
		}
		int targetWidth = optimalWidth > 0 ? optimalWidth : getWidth();
		int targetHeight = optimalHeight > 0 ? optimalHeight : getHeight();
		if (targetWidth <= 0 || targetHeight <= 0) {
			previewSize = sizes.get(0);
			return;
		}
		double targetRatio = (double) targetWidth / targetHeight;

		double bestRatioDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			bestRatioDiff = Math.min(bestRatioDiff, Math.abs((double) size.width / size.height - targetRatio));
		}
		int bestHeightDiff = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
			if (ratioDiff > bestRatioDiff + ASPECT_TOLERANCE) {
				continue;
			}
			// Sizes up to the frame height are preferred to larger ones
			int heightDiff = size.height <= targetHeight ? targetHeight - size.height : size.height;
			if (heightDiff < bestHeightDiff) {
				bestHeightDiff = heightDiff;
				previewSize = size;
			}
		}
	}

	private void startPreview() {
		try {
			if (previewSize != null) {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				camera.setParameters(parameters);
			}
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Could not show the camera preview", e);
		} catch (RuntimeException e) {
			// The camera refused the parameters or was released meanwhile
			Log.e(TAG, "Could not start the camera preview", e);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		// The surface takes the frame's shape, or the preview's when no frame size is set
		int shapeWidth = optimalWidth > 0 ? optimalWidth : (previewSize != null ? previewSize.width : width);
		int shapeHeight = optimalHeight > 0 ? optimalHeight : (previewSize != null ? previewSize.height : height);

		int childWidth = width;
		int childHeight = height;
		if (shapeWidth > 0 && shapeHeight > 0) {
			if (width * shapeHeight > height * shapeWidth) {
				childWidth = height * shapeWidth / shapeHeight;
			} else {
				childHeight = width * shapeHeight / shapeWidth;
			}
		}
		int left = (width - childWidth) / 2;
		int top = (height - childHeight) / 2;
		surfaceView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		surfaceView.layout(left, top, left + childWidth, top + childHeight);
	}

	// SurfaceHolder.Callback

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		surfaceCreated = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.holder = holder;
		if (camera != null) {
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}

}

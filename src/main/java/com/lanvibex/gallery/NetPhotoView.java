package com.lanvibex.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView for browsing pictures: the picture is fitted into the view (fit centre),
 * can be pinched or double-tapped up to MAX_SCALE, dragged while zoomed, and turned in steps of
 * 90 degrees. While the zoomed picture can still be dragged sideways, a parent ViewPager leaves
 * the drag to it (see canScrollHorizontally).
 */
public class NetPhotoView extends NetworkImageView {

	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;
	private static final long ZOOM_DURATION = 200;

	/** Fits the turned drawable into the view. */
	private final Matrix baseMatrix = new Matrix();
	/** The user's zoom and drag on top of baseMatrix. */
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF displayRect = new RectF();
	private int rotation;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public NetPhotoView(Context context) {
		super(context);
		super.setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				float scale = getScale();
				// Keeps the zoom between 1 and MAX_SCALE.
				if (scale * factor > MAX_SCALE) {
					factor = MAX_SCALE / scale;
				} else if (scale * factor < 1f) {
					factor = 1f / scale;
				}
				suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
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
				if (!scaleDetector.isInProgress()) {
					suppMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Zoomed in goes back to the fitted size, fitted zooms in around the tap.
				float target = getScale() > 1f ? 1f : DOUBLE_TAP_SCALE;
				post(new AnimatedZoom(getScale(), target, e.getX(), e.getY()));
				return true;
			}
		});
	}

	/**
	 * The picture is always placed by this view's own matrix, which does what FIT_CENTER does
	 * before any zoom; other scale types are ignored.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		super.setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	/** Turns the picture 90 degrees anticlockwise. */
	public void turnLeft() {
		rotation = (rotation + 270) % 360;
		resetMatrix();
	}

	/** Turns the picture 90 degrees clockwise. */
	public void turnRight() {
		rotation = (rotation + 90) % 360;
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		// A pinch belongs to this view, not to a ViewPager around it.
		ViewParent parent = getParent();
		if (event.getPointerCount() > 1 && parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (getDrawable() == null) {
			return false;
		}
		RectF rect = getDisplayRect();
		if (direction < 0) {
			return rect.left < -0.5f;
		}
		return rect.right > getWidth() + 0.5f;
	}

	/**
	 * Fits the drawable, turned by rotation, into the view and drops any zoom.
	 */
	private void resetMatrix() {
		Drawable d = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		baseMatrix.reset();
		suppMatrix.reset();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			boolean sideways = rotation % 180 != 0;
			float turnedWidth = sideways ? dh : dw;
			float turnedHeight = sideways ? dw : dh;
			float scale = Math.min(viewWidth / turnedWidth, viewHeight / turnedHeight);
			baseMatrix.postTranslate(-dw / 2f, -dh / 2f);
			baseMatrix.postRotate(rotation);
			baseMatrix.postScale(scale, scale);
			baseMatrix.postTranslate(getPaddingLeft() + viewWidth / 2f, getPaddingTop() + viewHeight / 2f);
		}
		applyMatrix();
	}

	/**
	 * Keeps the zoomed picture on screen, then shows it: a side smaller than the view is
	 * centred, a larger one may not leave a gap at either edge.
	 */
	private void applyMatrix() {
		RectF rect = getDisplayRect();
		float dx = 0;
		float dy = 0;
		int width = getWidth();
		int height = getHeight();
		if (rect.width() <= width) {
			dx = (width - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < width) {
			dx = width - rect.right;
		}
		if (rect.height() <= height) {
			dy = (height - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < height) {
			dy = height - rect.bottom;
		}
		suppMatrix.postTranslate(dx, dy);
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}

	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(suppMatrix);
		if (d != null) {
			displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		} else {
			displayRect.setEmpty();
		}
		m.mapRect(displayRect);
		return displayRect;
	}

	/** The zoom on top of the fitted size; 1 when not zoomed. */
	private float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		// suppMatrix holds no rotation (that is in baseMatrix), so MSCALE_X is the zoom.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Zooms from one scale to another around a point over ZOOM_DURATION, one step per frame.
	 */
	private class AnimatedZoom implements Runnable {

		private final long startTime = System.currentTimeMillis();
		private final float from;
		private final float to;
		private final float focusX;
		private final float focusY;

		AnimatedZoom(float from, float to, float focusX, float focusY) {
			this.from = from;
			this.to = to;
			this.focusX = focusX;
			this.focusY = focusY;
		}

		@Override
		public void run() {
			float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) ZOOM_DURATION);
			float scale = from + (to - from) * t;
			float factor = scale / getScale();
			suppMatrix.postScale(factor, factor, focusX, focusY);
			applyMatrix();
			if (t < 1f) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					SDK16.postOnAnimation(NetPhotoView.this, this);
				} else {
					postDelayed(this, 16);
				}
			}
		}
	}
}

/*
 * SurfaceView with a transparent surface that draws one circle bitmap, scaled to 120 by 120
 * pixels, at offset (50, 50). Every constructor runs initView, which loads the bitmap and
 * registers the view as its own SurfaceHolder callback. Drawing happens once when the surface is
 * created, or whenever Canvas_OK is called.
 */
package com.jalsavel.semihealth.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalsavel.semihealth.R;

/**
 * 在透明背景上绘制圆形图片的SurfaceView
 */
public class KSSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private Paint mPaint;
	private SurfaceHolder mHolder;

	Bitmap bitmap;

	public KSSurfaceView(Context context) {
		super(context);
		initView();
	}

	public KSSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public KSSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.analyse2_circle_inside);
		// Sizes are in raw pixels, not scaled for screen density, and filtering is off.
		bitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, false);

		mHolder = getHolder();
		mHolder.addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The transparent format lets the views behind show through wherever nothing is drawn.
		mHolder.setFormat(PixelFormat.TRANSPARENT);// 透明，可以显示下层背景

		mPaint = new Paint();
		mPaint.setAntiAlias(true);

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Canvas_OK();
	}

	/**
	 * Size changes trigger no redraw.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void Canvas_OK() {
		Canvas canvas = null;
		try {
			// lockCanvas returns null when the surface is not available; the resulting exception
			// is caught and its stack trace printed.
			canvas = mHolder.lockCanvas();
			// CLEAR mode wipes earlier frames to full transparency before the bitmap is drawn.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			canvas.drawBitmap(bitmap, 50, 50, mPaint);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only a canvas that was actually locked is unlocked and posted.
			if (canvas != null)
				mHolder.unlockCanvasAndPost(canvas);
		}
	}
}

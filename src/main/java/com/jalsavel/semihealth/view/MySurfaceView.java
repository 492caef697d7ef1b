/*
 * Sizes the view to a decoded shade bitmap and, on each draw, draws that bitmap centred through a
 * paint whose transfer mode is CLEAR, on a surface made transparent and placed above its window.
 */
package com.jalsavel.semihealth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.jalsavel.semihealth.R;

/**
 * 用于底部自定义画面，实现把背景部分抠空，遮罩显示半透明蒙板
 */

public class MySurfaceView extends SurfaceView {
	private Paint mPaint = new Paint();
	private Bitmap mShade;

	public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setAntiAlias(true);// 抗锯齿
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));// 所绘制不会提交到画布上
		mShade = BitmapFactory.decodeResource(getResources(), R.drawable.analyse3_tongue_bg);
		getHolder().setFormat(PixelFormat.TRANSPARENT);// 透明显示
	}

	public MySurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MySurfaceView(Context context) {
		this(context, null, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both measure specs are ignored, so the view is exactly the bitmap's pixel size.
		setMeasuredDimension(mShade.getWidth(), mShade.getHeight());
	}

	/**
	 * 最终在canvas上所画的东西
	 * 
	 * @param canvas
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Runs again on every draw, not just once.
		setZOrderOnTop(true);// true:设置surfaceview放置在它的window的上方
		// Offsets use integer division: for a 400-pixel-wide canvas and a 300-pixel bitmap, left
		// is 200 - 150 = 50.
		canvas.drawBitmap(mShade, canvas.getWidth() / 2 - mShade.getWidth() / 2, canvas.getHeight() / 2
				- mShade.getHeight() / 2, mPaint);
	}

}

/*
 * Stretches the header view while the user drags down with the content scrolled to the top. On
 * release, it animates the header back to its starting height. If the stretch reached turnDistance
 * on a normal release, onTurn is called. Without a header, it behaves as a plain ScrollView.
 */
package com.jalsavel.semihealth.customui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * 顶部有头图的 ScrollView：在顶端下拉时头图随之拉高，松手弹回；拉过一定距离松手时回调 OnTurnListener.onTurn
 */
public class PullScrollView extends ScrollView {

	public interface OnTurnListener {
		void onTurn();
	}

	/** 手指移动距离折算成头图拉伸的比例 */
	private static final float PULL_RATIO = 0.5f;

	private View header;
	private int headerHeight;
	private int headerLpHeight;
	/**
	 * -1 means no start point has been recorded.
	 */
	private float startY = -1;
	private boolean pulling;
	private int turnDistance;
	private OnTurnListener onTurnListener;

	public PullScrollView(Context context) {
		this(context, null);
	}

	public PullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// For example, 80dp at density 2 is 160px of header stretch.
		turnDistance = (int) (80 * context.getResources().getDisplayMetrics().density);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public void setHeader(View header) {
		this.header = header;
	}

	public void setOnTurnListener(OnTurnListener onTurnListener) {
		this.onTurnListener = onTurnListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (header == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull only counts at scroll position 0. Scrolling away resets the start point, so
			// the pull is measured from when the top was reached.
			if (getScrollY() == 0) {
				if (startY < 0) {
					startY = ev.getY();
				}
				// Half the finger movement is applied, e.g. a 200px drag grows the header by
				// 100px.
				int dy = (int) ((ev.getY() - startY) * PULL_RATIO);
				if (dy > 0) {
					// The starting height and the layout value are recorded once per pull. The
					// layout value may be WRAP_CONTENT, which is restored at the end.
					if (!pulling) {
						pulling = true;
						headerHeight = header.getHeight();
						headerLpHeight = header.getLayoutParams().height;
					}
					setHeaderHeight(headerHeight + dy);
					// Consuming the event stops the ScrollView from scrolling while the header
					// stretches.
					return true;
				}
			} else {
				startY = -1;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (pulling) {
				pulling = false;
				// The stretch is read before springBack starts changing the height.
				int pulled = header.getLayoutParams().height - headerHeight;
				springBack();
				// Only ACTION_UP turns. A cancelled gesture springs back without calling the
				// listener.
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulled >= turnDistance && onTurnListener != null) {
					onTurnListener.onTurn();
				}
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		lp.height = height;
		header.setLayoutParams(lp);
	}

	private void springBack() {
		// The header animates from its current height to the recorded one over 200ms. On the last
		// frame, the original layout value is put back.
		ValueAnimator animator = ValueAnimator.ofInt(header.getLayoutParams().height, headerHeight);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderHeight((Integer) animation.getAnimatedValue());
				if (animation.getAnimatedFraction() >= 1f) {
					setHeaderHeight(headerLpHeight); // 还原布局里的高度设置
				}
			}
		});
		animator.start();
	}
}

/*
 * Renders four tongue regions, each as an image plus a text label, and lets callers show or hide
 * each region and tag its label with a graded verdict. Construction inflates the layout, binds the
 * eight child views and hides every region. Each show method makes one region visible, can hide
 * the other three, and hands its label to setTextColor. That method turns the numeric grade into a
 * coloured verdict word appended after the label's colon. One click listener can be shared by all
 * eight child views.
 */
package com.jalsavel.semihealth.customui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSStringUtil;

public class KSTongueView extends FrameLayout {

	//变量
	private Context context;

	//控件
	private ImageView imageTongueRoot, imageTongueMiddle, imageTongueSide, imageTongueTip;
	private TextView textTongueRoot, textTongueMiddle, textTongueSide, textTongueTip;
	
	public KSTongueView(Context context) {
		super(context);
		this.context = context;
		setView();
	}

	public KSTongueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setView();
	}

	public KSTongueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setView();
	}

	/* 设置View */
	private void setView() {
		// Passing this as the root attaches the layout's children directly to this FrameLayout;
		// this must happen before initView, because findViewById only finds views already
		// attached.
		LayoutInflater.from(context).inflate(R.layout.custom_tongue, this);
		initView();
	}

	/* 初始化View */
	public void initView() {
		//绑定控件
		imageTongueRoot = (ImageView) findViewById(R.id.imageTongueRoot);
		imageTongueMiddle = (ImageView) findViewById(R.id.imageTongueMiddle);
		imageTongueSide = (ImageView) findViewById(R.id.imageTongueSide);
		imageTongueTip = (ImageView) findViewById(R.id.imageTongueTip);
		textTongueRoot = (TextView) findViewById(R.id.textTongueRoot);
		textTongueMiddle = (TextView) findViewById(R.id.textTongueMiddle);
		textTongueSide = (TextView) findViewById(R.id.textTongueSide);
		textTongueTip = (TextView) findViewById(R.id.textTongueTip);
		
		// INVISIBLE rather than GONE keeps each region's space, so showing one region never shifts
		// the others in the picture.
		hideTongueRoot();
		hideTongueMiddle();
		hideTongueSide();
		hideTongueTip();
	}

	/* 设置监听 */
	public void setListener(OnClickListener listener) {
		// A null listener is ignored and any listener set earlier stays in place. One listener
		// serves all eight views, so it must tell them apart by the view it receives.
		if (listener != null) {
			imageTongueRoot.setOnClickListener(listener);
			imageTongueMiddle.setOnClickListener(listener);
			imageTongueSide.setOnClickListener(listener);
			imageTongueTip.setOnClickListener(listener);
			textTongueRoot.setOnClickListener(listener);
			textTongueMiddle.setOnClickListener(listener);
			textTongueSide.setOnClickListener(listener);
			textTongueTip.setOnClickListener(listener);
		}
	}

	/* 隐藏指定项 */
	public void hideTongueRoot() {
		imageTongueRoot.setVisibility(View.INVISIBLE);
		textTongueRoot.setVisibility(View.INVISIBLE);
	}

	public void hideTongueMiddle() {
		imageTongueMiddle.setVisibility(View.INVISIBLE);
		textTongueMiddle.setVisibility(View.INVISIBLE);
	}

	public void hideTongueSide() {
		imageTongueSide.setVisibility(View.INVISIBLE);
		textTongueSide.setVisibility(View.INVISIBLE);
	}

	public void hideTongueTip() {
		imageTongueTip.setVisibility(View.INVISIBLE);
		textTongueTip.setVisibility(View.INVISIBLE);
	}

	/* 显示指定项 */
	public void showTongueRoot(int grade, boolean bHideOther) {
		// Shown regions accumulate across calls unless bHideOther is true, in which case this
		// becomes the only visible region.
		imageTongueRoot.setVisibility(View.VISIBLE);
		textTongueRoot.setVisibility(View.VISIBLE);
		setTextColor(textTongueRoot, grade);
		if (bHideOther) {
			hideTongueMiddle();
			hideTongueSide();
			hideTongueTip();
		}
	}

	public void showTongueMiddle(int grade, boolean bHideOther) {
		imageTongueMiddle.setVisibility(View.VISIBLE);
		textTongueMiddle.setVisibility(View.VISIBLE);
		setTextColor(textTongueMiddle, grade);
		if (bHideOther) {
			hideTongueRoot();
			hideTongueSide();
			hideTongueTip();
		}
	}

	public void showTongueSide(int grade, boolean bHideOther) {
		imageTongueSide.setVisibility(View.VISIBLE);
		textTongueSide.setVisibility(View.VISIBLE);
		setTextColor(textTongueSide, grade);
		if (bHideOther) {
			hideTongueRoot();
			hideTongueMiddle();
			hideTongueTip();
		}
	}

	public void showTongueTip(int grade, boolean bHideOther) {
		imageTongueTip.setVisibility(View.VISIBLE);
		textTongueTip.setVisibility(View.VISIBLE);
		setTextColor(textTongueTip, grade);
		if (bHideOther) {
			hideTongueRoot();
			hideTongueMiddle();
			hideTongueSide();
		}
	}
	
	/* 设置评价颜色 */
	public void setTextColor(TextView textTongue, int grade) {
		// The current label is read before any change. Only the nonzero branch uses it, to strip
		// the previous verdict.
		String sourceValue = KSStringUtil.getString(textTongue.getText());
		if (grade == 0) {
			// The region is found by identity with the four bound fields, so any other TextView
			// passed with grade 0 keeps its text. The plain string replaces the whole label, so an
			// earlier coloured verdict disappears.
			if (textTongue.equals(textTongueRoot)) {
				textTongue.setText("舌根(肾):");
			} else if(textTongue.equals(textTongueMiddle)) {
				textTongue.setText("舌中(脾):");
			} else if(textTongue.equals(textTongueSide)) {
				textTongue.setText("舌边(肝):");
			} else if(textTongue.equals(textTongueTip)) {
				textTongue.setText("舌尖(心肺):");
			}
		}else{
			// Keeps the label up to and including the first ":" and drops the old verdict, so
			// "舌中(脾):" plus a verdict becomes "舌中(脾):" again before the new one is added. With no
			// ":" indexOf gives -1, so the prefix is empty and only the verdict shows. A grade of 0
			// resets the label with its ":", so the region name is kept.
			sourceValue = sourceValue.substring(0, sourceValue.indexOf(":")+1);
			String curValue;
			ForegroundColorSpan colorSpan;
			// Grade bands: 90 and up gives the healthy word in green; 80 to 89 gives the not-good
			// word in orange; anything below 80, negatives included, gives the bad word in red.
			// For example, 85 falls to the second branch.
			if(grade >= 90){
				curValue = sourceValue + context.getResources().getString(R.string.comm_health);
				colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.result_green));
			}else if (grade >= 80) {
				curValue = sourceValue + context.getResources().getString(R.string.comm_notgood);
				colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.result_orange));
			} else {
				curValue = sourceValue + context.getResources().getString(R.string.comm_bad);
				colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.result_red));
			}
			SpannableStringBuilder spanTongue = new SpannableStringBuilder(curValue);
			// The span starts at the prefix length, so only the appended verdict is coloured. With
			// the 6-character prefix "舌中(脾):" the span covers index 6 to the end.
			spanTongue.setSpan(colorSpan, sourceValue.length(), curValue.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			textTongue.setText(spanTongue);
		}
	}
}

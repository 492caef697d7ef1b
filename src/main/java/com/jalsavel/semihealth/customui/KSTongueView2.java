/*
 * Draws four tongue regions, each a clickable container holding a label, a connector line and an
 * indicator light. Callers mark each region either with a numeric grade, which sets the verdict
 * text, line image and light, or with a plain title that shows a neutral state. A repeating hint
 * animation slides a hand layout into place and then fades it out while pulsing all four lights.
 * The fade's end restarts the slide, so the cycle repeats until setIsClicked(true) is called. The
 * graded-label logic matches the single-image tongue view, except that grade 0 here shows a
 * not-scanned word.
 */
package com.jalsavel.semihealth.customui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSStringUtil;

public class KSTongueView2 extends FrameLayout {

	//变量
	private Context context;
	/**
	 * Read only when the hand fade finishes. Setting it true stops the hint loop after the current
	 * cycle, but does not cut a running animation short.
	 */
	private boolean isClicked;

	//控件
	private LinearLayout layoutAnim;
	private RelativeLayout layoutRoot, layoutMiddle, layoutSide, layoutTip;
	private TextView textTitle, textTongueRoot, textTongueMiddle, textTongueSide, textTongueTip;
	private ImageView imageLineRoot,imageLineMiddle,imageLineSide,imageLineTip;
	private ImageView imageLightRoot,imageLightMiddle,imageLightSide,imageLightTip;
	public KSTongueView2(Context context) {
		super(context);
		this.context = context;
		setView();
	}

	public KSTongueView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setView();
	}

	public KSTongueView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setView();
	}

	/* 设置View */
	private void setView() {
		// Inflation must come before initView, which looks the children up by id inside this view.
		LayoutInflater.from(context).inflate(R.layout.custom_tongue2, this);
		initView();
	}

	/* 初始化View */
	public void initView() {
		//绑定控件
		layoutRoot = (RelativeLayout)findViewById(R.id.layoutRoot);
		layoutMiddle = (RelativeLayout)findViewById(R.id.layoutMiddle);
		layoutSide = (RelativeLayout)findViewById(R.id.layoutSide);
		layoutTip = (RelativeLayout)findViewById(R.id.layoutTip);
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTongueRoot = (TextView) findViewById(R.id.textTongueRoot);
		textTongueMiddle = (TextView) findViewById(R.id.textTongueMiddle);
		textTongueSide = (TextView) findViewById(R.id.textTongueSide);
		textTongueTip = (TextView) findViewById(R.id.textTongueTip);
		imageLineRoot = (ImageView)findViewById(R.id.imageLineRoot);
		imageLineMiddle = (ImageView)findViewById(R.id.imageLineMiddle);
		imageLineSide = (ImageView)findViewById(R.id.imageLineSide);
		imageLineTip = (ImageView)findViewById(R.id.imageLineTip);
		imageLightRoot = (ImageView)findViewById(R.id.imageLightRoot);
		imageLightMiddle = (ImageView)findViewById(R.id.imageLightMiddle);
		imageLightSide = (ImageView)findViewById(R.id.imageLightSide);
		imageLightTip = (ImageView)findViewById(R.id.imageLightTip);
		layoutAnim = (LinearLayout)findViewById(R.id.layoutAnim);
		// The hand layout starts GONE, and only startHandAnim makes it visible.
		layoutAnim.setVisibility(View.GONE);
		
		hideTongueRoot();
		hideTongueMiddle();
		hideTongueSide();
		hideTongueTip();
		
	}

	/* 开始手势动画 */
	public void startHandAnim(){
		// Safe to call again while the layout is already visible; it then only restarts the slide.
		if (layoutAnim.getVisibility() != View.VISIBLE) {
			layoutAnim.setVisibility(View.VISIBLE);
		}
		//动画
		TranslateAnimation handAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.3f, 
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0);
		// The slide starts offset by 30% of the layout's own width and 70% of its own height, then
		// moves to its resting place over 1000 ms.
		handAnim.setDuration(1000);
		handAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The fade-out and the light pulse start together, so the lights pulse during the
				// 500 ms fade.
				hideLayoutAnim();
				startLightAnim();
			}
		});
		
		layoutAnim.startAnimation(handAnim);
	}
	
	/* 隐藏手势动画 */
	private void hideLayoutAnim() {
		AlphaAnimation alphaAnim = new AlphaAnimation(1,0);
		alphaAnim.setDuration(500);
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE takes the layout out of view once the fade ends. If the user has not
				// clicked, the next slide starts, giving roughly a 1.5 s cycle.
				layoutAnim.setVisibility(View.GONE);
				if(!isClicked){
					startHandAnim();
				}
			}
		});
		layoutAnim.startAnimation(alphaAnim);
	}

	/* 开始指示灯动画 */
	private void startLightAnim(){
		// Each light gets its own Animation instance loaded from the same resource, so the four
		// pulses run independently instead of sharing one instance's timing state.
		Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.ks_countdown_small2big);
		Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.ks_countdown_small2big);
		Animation animation3 = AnimationUtils.loadAnimation(context, R.anim.ks_countdown_small2big);
		Animation animation4 = AnimationUtils.loadAnimation(context, R.anim.ks_countdown_small2big);
		imageLightRoot.startAnimation(animation1);
		imageLightMiddle.startAnimation(animation2);
		imageLightSide.startAnimation(animation3);
		imageLightTip.startAnimation(animation4);
	}
	
	/* 设置监听 */
	public void setListener(OnClickListener listener) {
		if (listener != null) {
			// Only the four region containers receive clicks; the labels, lines and lights inside
			// them do not get the listener.
			layoutRoot.setOnClickListener(listener);
			layoutMiddle.setOnClickListener(listener);
			layoutSide.setOnClickListener(listener);
			layoutTip.setOnClickListener(listener);
		}
	}
	
	/* 设置提示内容 */
	public void setTextTitle(String title, int size){
		textTitle.setText(title);
		// TextView.setTextSize(float) reads the value in sp units.
		textTitle.setTextSize(size);
	}
	
	/* 隐藏指定项 */
	public void hideTongueRoot() {
		// INVISIBLE keeps the region's space, so the other regions keep their positions.
		layoutRoot.setVisibility(View.INVISIBLE);
	}

	public void hideTongueMiddle() {
		layoutMiddle.setVisibility(View.INVISIBLE);
	}

	public void hideTongueSide() {
		layoutSide.setVisibility(View.INVISIBLE);
	}

	public void hideTongueTip() {
		layoutTip.setVisibility(View.INVISIBLE);
	}

	/* 显示指定项 */
	public void showTongueRoot(int grade, boolean isReReport) {
		layoutRoot.setVisibility(View.VISIBLE);
		setTextColor(textTongueRoot, grade);
		setImageLine(imageLineRoot, grade);
		// With isReReport true the light is removed entirely (GONE). Otherwise its image follows
		// the grade.
		if(isReReport){
			imageLightRoot.setVisibility(View.GONE);
		}else{
			setImageLight(imageLightRoot, grade);
		}
		
	}
	public void showTongueRoot(String title) {
		layoutRoot.setVisibility(View.VISIBLE);
		textTongueRoot.setText(title);
		// This sets the label's base colour. After a later graded call, the label prefix keeps
		// this grey, because the span colours only the verdict.
		textTongueRoot.setTextColor(context.getResources().getColor(R.color.comm_3e3e3e));
		setImageLine(imageLineRoot, 0);
		// The title variants always show the neutral line and no light, whatever the region held
		// before.
		imageLightRoot.setVisibility(View.GONE);
	}

	public void showTongueMiddle(int grade, boolean isReReport) {
		layoutMiddle.setVisibility(View.VISIBLE);
		setTextColor(textTongueMiddle, grade);
		setImageLine(imageLineMiddle, grade);
		if(isReReport){
			imageLightMiddle.setVisibility(View.GONE);
		}else{
			setImageLight(imageLightMiddle, grade);
		}
	}
	public void showTongueMiddle(String title) {
		layoutMiddle.setVisibility(View.VISIBLE);
		textTongueMiddle.setText(title);
		textTongueMiddle.setTextColor(context.getResources().getColor(R.color.comm_3e3e3e));
		setImageLine(imageLineMiddle, 0);
		imageLightMiddle.setVisibility(View.GONE);
	}

	public void showTongueSide(int grade, boolean isReReport) {
		layoutSide.setVisibility(View.VISIBLE);
		setTextColor(textTongueSide, grade);
		setImageLine(imageLineSide, grade);
		if(isReReport){
			imageLightSide.setVisibility(View.GONE);
		}else{
			setImageLight(imageLightSide, grade);
		}
	}
	public void showTongueSide(String title) {
		layoutSide.setVisibility(View.VISIBLE);
		textTongueSide.setText(title);
		textTongueSide.setTextColor(context.getResources().getColor(R.color.comm_3e3e3e));
		setImageLine(imageLineSide, 0);
		imageLightSide.setVisibility(View.GONE);
	}
	
	public void showTongueTip(int grade, boolean isReReport) {
		layoutTip.setVisibility(View.VISIBLE);
		setTextColor(textTongueTip, grade);
		setImageLine(imageLineTip, grade);
		if(isReReport){
			imageLightTip.setVisibility(View.GONE);
		}else{
			setImageLight(imageLightTip, grade);
		}
	}
	public void showTongueTip(String title) {
		layoutTip.setVisibility(View.VISIBLE);
		textTongueTip.setText(title);
		textTongueTip.setTextColor(context.getResources().getColor(R.color.comm_3e3e3e));
		setImageLine(imageLineTip, 0);
		imageLightTip.setVisibility(View.GONE);
	}

	/* 设置评价颜色 */
	public void setTextColor(TextView textTongue, int grade) {
		String sourceValue = KSStringUtil.getString(textTongue.getText());
		// The label is cut after its first ":", which drops any earlier verdict. With no ":" the
		// prefix is empty, and only the verdict shows.
		sourceValue = sourceValue.substring(0, sourceValue.indexOf(":")+1);
		String curValue;
		ForegroundColorSpan colorSpan;
		// Grade 0 here appends the not-scanned word in grey rather than rewriting the label. Other
		// bands: 90 and up green, 80 to 89 orange, below 80 red.
		if (grade == 0) {
			curValue = sourceValue + context.getResources().getString(R.string.comm_noscan);
			colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.comm_3e3e3e));
		}else if(grade >= 90){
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
		// Only the appended verdict, from the prefix length to the end, takes the colour.
		spanTongue.setSpan(colorSpan, sourceValue.length(), curValue.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		textTongue.setText(spanTongue);
	}
	
	/* 设置连接线 */
	private void setImageLine(ImageView imageLine, int grade){
		
		// Lines have three states only: grade 0 gives the neutral image, 90 and up green, and
		// everything else the default image. So grades 85 and 40 draw the same line. The image is
		// chosen by which of the four line fields is passed; any other ImageView is left
		// unchanged.
		if (grade == 0) {
			if (imageLine.equals(imageLineRoot)) {
				imageLine.setImageResource(R.drawable.result2_line_top_normal);
			} else if(imageLine.equals(imageLineMiddle)) {
				imageLine.setImageResource(R.drawable.result2_line_right_normal);
			} else if(imageLine.equals(imageLineSide)) {
				imageLine.setImageResource(R.drawable.result2_line_left_normal);
			} else if(imageLine.equals(imageLineTip)) {
				imageLine.setImageResource(R.drawable.result2_line_bootom_normal);
			}
		}else if(grade >= 90){
			if (imageLine.equals(imageLineRoot)) {
				imageLine.setImageResource(R.drawable.result2_line_top_green);
			} else if(imageLine.equals(imageLineMiddle)) {
				imageLine.setImageResource(R.drawable.result2_line_right_green);
			} else if(imageLine.equals(imageLineSide)) {
				imageLine.setImageResource(R.drawable.result2_line_left_green);
			} else if(imageLine.equals(imageLineTip)) {
				imageLine.setImageResource(R.drawable.result2_line_bootom_green);
			}
		} else{
			if (imageLine.equals(imageLineRoot)) {
				imageLine.setImageResource(R.drawable.result2_line_top);
			} else if(imageLine.equals(imageLineMiddle)) {
				imageLine.setImageResource(R.drawable.result2_line_right);
			} else if(imageLine.equals(imageLineSide)) {
				imageLine.setImageResource(R.drawable.result2_line_left);
			} else if(imageLine.equals(imageLineTip)) {
				imageLine.setImageResource(R.drawable.result2_line_bootom);
			}
		}
	}
	
	/* 设置指示灯 */
	private void setImageLight(ImageView imageLight, int grade){
		// The same three bands as the lines: 0 neutral, 90 and up green, and all other grades the
		// default light.
		if (grade == 0) {
			imageLight.setImageResource(R.drawable.result2_light_normal);
		}else if (grade >= 90) {
			imageLight.setImageResource(R.drawable.result2_light_green);
		} else {
			imageLight.setImageResource(R.drawable.result2_light);
		}
	}

	public void setIsClicked(boolean isClicked) {
		this.isClicked = isClicked;
	}
}

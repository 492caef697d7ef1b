/*
 * Shows a dialog for setting up a plan: choosing a length from five options, reading the rule text
 * and setting an optional reminder time. setContentView() highlights the option whose tag matches
 * days, moves a marker image and sizes a green progress bar under it. Each option tap repeats that
 * styling and stores the tapped tag in days. A second listener toggles the alarm flag kept in
 * imageAlert's tag and steps the hour and minute with wraparound. Confirm collects days, the flag
 * and an hour:minute string and passes them to doConfirm(), which here only closes the dialog.
 */
package com.jalsavel.semihealth.customui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 制定计划
 *
 */
public class KSDialogPlan {
	
	private AlertDialog alertDialog;
	private Context context;
	/**
	 * Marker image moved horizontally under the selected option.
	 */
	private ImageView imageBody;
	/**
	 * Green bar whose width grows with the selected option's position.
	 */
	private ImageView imageGreen;
	
	/**
	 * Selected plan length; starts at 7 and becomes the tag of whichever option is tapped. The
	 * initial highlight appears only if some option's tag equals 7.
	 */
	private int days = 7;
	/**
	 * Rule text to display; replaced in place by the default or by the reformatted text when the
	 * content is built.
	 */
	private String rule;
	
	public KSDialogPlan(Context context, String rule){
		this.context = context;
		this.rule = rule;
	}

	public void show(){
		if(alertDialog == null){
			alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCanceledOnTouchOutside(true);
			// Shown before the window content is replaced so the dialog's own layout, installed on
			// first show, does not cover the custom view.
			alertDialog.show();
			setContentView();
		}else{
			alertDialog.show();
		}
	}
	
	private void setContentView(){
		//得到layout对象
		LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_dialog_plan, null);
		alertDialog.getWindow().setContentView(contentView);
		imageBody = (ImageView) contentView.findViewById(R.id.imageView);
		imageGreen = (ImageView) contentView.findViewById(R.id.viewGreen);
		TextView textView1 = (TextView) contentView.findViewById(R.id.textView1);
		TextView textView2 = (TextView) contentView.findViewById(R.id.textView2);
		TextView textView3 = (TextView) contentView.findViewById(R.id.textView3);
		TextView textView4 = (TextView) contentView.findViewById(R.id.textView4);
		TextView textView5 = (TextView) contentView.findViewById(R.id.textView5);
		TextView textDesc = (TextView) contentView.findViewById(R.id.textDesc);
		
		List<TextView> textViews = new ArrayList<TextView>();
		textViews.add(textView1);
		textViews.add(textView2);
		textViews.add(textView3);
		textViews.add(textView4);
		textViews.add(textView5);
		
		// Initial selection: the option whose tag equals days is highlighted and the marker placed
		// under it; all others get the normal style.
		for (TextView textView : textViews) {
			if(KSStringUtil.getInt(textView.getTag()) == days){
				textView.setTextColor(context.getResources().getColor(R.color.result_green));
				textView.setBackgroundResource(R.drawable.challenge_selected);
				//移动图标位置
				int index = textViews.indexOf(textView);
				LinearLayout.LayoutParams imageBodyParams = (LinearLayout.LayoutParams) imageBody.getLayoutParams();
				// Position comes from the list index, not the tag: index 2 gives a left margin of
				// dip2px(130) and a green width of dip2px(150), and index 0 gives 20 and 40.
				imageBodyParams.leftMargin = KSUIUtil.dip2px(context, index * 55 + 20);
				//设置绿色进度宽度
				RelativeLayout.LayoutParams imageGreedParams = (RelativeLayout.LayoutParams) imageGreen.getLayoutParams();
				// These adjust the LayoutParams objects the views already hold rather than
				// assigning new ones.
				imageGreedParams.width = KSUIUtil.dip2px(context, index * 55 + 40);
			}else{
				textView.setTextColor(context.getResources().getColor(R.color.comm_title));
				textView.setBackgroundResource(R.drawable.challenge_normal);
			}
		}
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every option is restyled on each tap so only the tapped view keeps the selected
				// style.
				for (TextView textView : textViews) {
					if(v.getId() == textView.getId()){
						textView.setTextColor(context.getResources().getColor(R.color.result_green));
						textView.setBackgroundResource(R.drawable.challenge_selected);
						//移动图标位置
						int index = textViews.indexOf(textView);
						LinearLayout.LayoutParams imageBodyParams = (LinearLayout.LayoutParams) imageBody.getLayoutParams();
						imageBodyParams.leftMargin = KSUIUtil.dip2px(context, index * 55 + 20);
						//设置绿色进度宽度
						RelativeLayout.LayoutParams imageGreedParams = (RelativeLayout.LayoutParams) imageGreen.getLayoutParams();
						imageGreedParams.width = KSUIUtil.dip2px(context, index * 55 + 40);
					}else{
						textView.setTextColor(context.getResources().getColor(R.color.comm_title));
						textView.setBackgroundResource(R.drawable.challenge_normal);
					}
				}
				// days comes from the tapped view's tag, not its position, so the tags define the
				// value later passed to doConfirm.
				days = KSStringUtil.getInt(v.getTag());
			}
		};
		
		textView1.setOnClickListener(listener);
		textView2.setOnClickListener(listener);
		textView3.setOnClickListener(listener);
		textView4.setOnClickListener(listener);
		textView5.setOnClickListener(listener);
		
		// An empty rule falls back to a built-in three-line text; otherwise each '&' in the given
		// rule becomes a line break.
		if(KSStringUtil.isEmpty(rule)){
			rule = "1.执行天数越多，所得积分就越多。\n2.执行周期为七天。\n3.贵在坚持不懈，加油吧！";
		}else{
			rule = rule.replaceAll("&", "\n");
		}
		textDesc.setText(rule);
		//闹铃区域
		View layoutAlert = contentView.findViewById(R.id.layoutAlert);
		ImageView imageAddHour = (ImageView) contentView.findViewById(R.id.imageAddHour);//增加小时
		ImageView imageAddMinute = (ImageView) contentView.findViewById(R.id.imageAddMinute);//增加分钟
		ImageView imageSubHour = (ImageView) contentView.findViewById(R.id.imageSubHour);//减少小时
		ImageView imageSubMinute = (ImageView) contentView.findViewById(R.id.imageSubMinute);//减少分钟
		ImageView imageAlert = (ImageView) contentView.findViewById(R.id.imageAlert);//是否设置响铃
		TextView textHour = (TextView) contentView.findViewById(R.id.textHour);
		TextView textMinute = (TextView) contentView.findViewById(R.id.textMinute);
		
		View.OnClickListener listener2 = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.layoutAlert:
					// imageAlert's tag holds the alarm-enabled flag; tapping the row flips both
					// the flag and the checkbox image.
					boolean isCheck = KSStringUtil.getBoolean(imageAlert.getTag());
					if(isCheck){
						imageAlert.setImageResource(R.drawable.checkbox_normal);
					}else{
						imageAlert.setImageResource(R.drawable.checkbox_checked);
					}
					imageAlert.setTag(!isCheck);
					break;
				case R.id.imageAddHour:
					// Changing the hour or minute in either direction also turns the alarm on.
					addTextValue(textHour, 23);
					imageAlert.setImageResource(R.drawable.checkbox_checked);
					imageAlert.setTag(true);
					break;
				case R.id.imageAddMinute:
					addTextValue(textMinute, 59);
					imageAlert.setImageResource(R.drawable.checkbox_checked);
					imageAlert.setTag(true);
					break;
				case R.id.imageSubHour:
					subTextValue(textHour, 23);
					imageAlert.setImageResource(R.drawable.checkbox_checked);
					imageAlert.setTag(true);
					break;
				case R.id.imageSubMinute:
					subTextValue(textMinute, 59);
					imageAlert.setImageResource(R.drawable.checkbox_checked);
					imageAlert.setTag(true);
					break;
				}
			}
		};
		layoutAlert.setOnClickListener(listener2);
		imageAddHour.setOnClickListener(listener2);
		imageAddMinute.setOnClickListener(listener2);
		imageSubHour.setOnClickListener(listener2);
		imageSubMinute.setOnClickListener(listener2);
		//确定和取消
		contentView.findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isCheck = KSStringUtil.getBoolean(imageAlert.getTag());
				// Hour and minute are read back from the text views and joined as hour:minute for
				// doConfirm.
				String hour = KSStringUtil.getStringInt(KSStringUtil.getInt(textHour.getText()));
				String minute = KSStringUtil.getStringInt(KSStringUtil.getInt(textMinute.getText()));
				doConfirm(days, isCheck, hour + ":" + minute);
			}
		});
		contentView.findViewById(R.id.buttonCancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Increments the number shown, wrapping past maxValue to 0: with maxValue 23, 23 becomes 0.
	 */
	private void addTextValue(TextView textValue, int maxValue){
		int curValue = KSStringUtil.getInt(textValue.getText());
		curValue++;
		if(curValue > maxValue){
			curValue = 0;
		}
		textValue.setText(KSStringUtil.getStringInt(curValue));
	}
	
	/**
	 * Decrements the number shown, wrapping below 0 to maxValue: with maxValue 59, 0 becomes 59.
	 */
	private void subTextValue(TextView textValue, int maxValue){
		int curValue = KSStringUtil.getInt(textValue.getText());
		curValue--;
		if(curValue < 0){
			curValue = maxValue;
		}
		textValue.setText(KSStringUtil.getStringInt(curValue));
	}
	
	/**
	 * Receives the chosen days, alarm flag and time string; as written it only closes the dialog.
	 */
	public void doConfirm(int days, boolean pushEnable, String pushTime) {
		dismiss();
	}
	
	public void dismiss(){
		// Requires show() to have run, since alertDialog is created only there.
		if(alertDialog.isShowing()){
			alertDialog.dismiss();
		}
	}
}

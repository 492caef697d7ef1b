/*
 * Shows a seven-day progress dialog for a repeated task, coloring each day's label and icon by
 * comparing its day number with the completed count times. show() builds the content once and
 * reuses the dialog on later calls. An extra alert line is shown only when isFinish is true, and
 * the confirm button just closes the dialog.
 */
package com.jalsavel.semihealth.customui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 连续执行任务
 *
 */
public class KSDialogMoneyTask {

	/**
	 * Created lazily by the first show(); dismiss() needs show() to have run first.
	 */
	private AlertDialog alertDialog;
	private Context context;
	/**
	 * Number of completed executions, compared with each day number from 1 to 7.
	 */
	private int times;
	/**
	 * When true, textAlert is made visible; otherwise it is set to GONE so it takes no space.
	 */
	private boolean isFinish;

	public KSDialogMoneyTask(Context context, int basePoint, int times, int money, boolean isFinish){
		this.context = context;
		this.times = times;
		this.isFinish = isFinish;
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
			// Reusing the dialog keeps the colors computed on the first show, even if times would
			// now differ.
			alertDialog.show();
		}
	}

	private void setContentView(){
		//得到layout对象
		LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_dialog_money_task, null);
		alertDialog.getWindow().setContentView(contentView);

		TextView textView1 = (TextView)contentView.findViewById(R.id.textView1);
		TextView textView2 = (TextView)contentView.findViewById(R.id.textView2);
		TextView textView3 = (TextView)contentView.findViewById(R.id.textView3);
		TextView textView4 = (TextView)contentView.findViewById(R.id.textView4);
		TextView textView5 = (TextView)contentView.findViewById(R.id.textView5);
		TextView textView6 = (TextView)contentView.findViewById(R.id.textView6);
		TextView textView7 = (TextView)contentView.findViewById(R.id.textView7);
		TextView textAlert = (TextView)contentView.findViewById(R.id.textAlert);

		ImageView imageView1 = (ImageView)contentView.findViewById(R.id.imageView1);
		ImageView imageView2 = (ImageView)contentView.findViewById(R.id.imageView2);
		ImageView imageView3 = (ImageView)contentView.findViewById(R.id.imageView3);
		ImageView imageView4 = (ImageView)contentView.findViewById(R.id.imageView4);
		ImageView imageView5 = (ImageView)contentView.findViewById(R.id.imageView5);
		ImageView imageView6 = (ImageView)contentView.findViewById(R.id.imageView6);
		ImageView imageView7 = (ImageView)contentView.findViewById(R.id.imageView7);

		// Labels are listed in day order so the counter i, starting at 1, gives each label's day
		// and selects the matching icon in the switch.
		List<TextView> textViews = new ArrayList<TextView>();
		textViews.add(textView1);
		textViews.add(textView2);
		textViews.add(textView3);
		textViews.add(textView4);
		textViews.add(textView5);
		textViews.add(textView6);
		textViews.add(textView7);

		//按天数与已执行次数的比较，设置文字颜色和图标
		int i = 1;
		for(TextView textView : textViews){
			// With times 4, days 5 to 7 get green text and icons, days 1 to 3 orange text with
			// gray icons, and day 4 orange text with an orange icon; times 0 makes every day
			// green.
			if(i > times){
				textView.setTextColor(context.getResources().getColor(R.color.result_green));
				switch (i) {
				case 1:
					imageView1.setImageResource(R.drawable.plan_money1_green);
					break;
				case 2:
					imageView2.setImageResource(R.drawable.plan_money2_green);
					break;
				case 3:
					imageView3.setImageResource(R.drawable.plan_money3_green);
					break;
				case 4:
					imageView4.setImageResource(R.drawable.plan_money4_green);
					break;
				case 5:
					imageView5.setImageResource(R.drawable.plan_money5_green);
					break;
				case 6:
					imageView6.setImageResource(R.drawable.plan_money6_green);
					break;
				case 7:
					imageView7.setImageResource(R.drawable.plan_money7_green);
					break;
				}
			}else if(i < times){
				// Past days and the current day share the orange text color; only their icons
				// differ, gray versus orange.
				textView.setTextColor(context.getResources().getColor(R.color.result_orange));
				switch (i) {
				case 1:
					imageView1.setImageResource(R.drawable.plan_money1_gray);
					break;
				case 2:
					imageView2.setImageResource(R.drawable.plan_money2_gray);
					break;
				case 3:
					imageView3.setImageResource(R.drawable.plan_money3_gray);
					break;
				case 4:
					imageView4.setImageResource(R.drawable.plan_money4_gray);
					break;
				case 5:
					imageView5.setImageResource(R.drawable.plan_money5_gray);
					break;
				case 6:
					imageView6.setImageResource(R.drawable.plan_money6_gray);
					break;
				case 7:
					imageView7.setImageResource(R.drawable.plan_money7_gray);
					break;
				}
			}else{
				textView.setTextColor(context.getResources().getColor(R.color.result_orange));
				switch (i) {
				case 1:
					imageView1.setImageResource(R.drawable.plan_money1_orange);
					break;
				case 2:
					imageView2.setImageResource(R.drawable.plan_money2_orange);
					break;
				case 3:
					imageView3.setImageResource(R.drawable.plan_money3_orange);
					break;
				case 4:
					imageView4.setImageResource(R.drawable.plan_money4_orange);
					break;
				case 5:
					imageView5.setImageResource(R.drawable.plan_money5_orange);
					break;
				case 6:
					imageView6.setImageResource(R.drawable.plan_money6_orange);
					break;
				case 7:
					imageView7.setImageResource(R.drawable.plan_money7_orange);
					break;
				}
			}
			// Incremented after each label so the counter stays aligned with the list position.
			i++;
		}
		contentView.findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		if(isFinish){
			textAlert.setVisibility(View.VISIBLE);
		}else{
			textAlert.setVisibility(View.GONE);
		}
	}
	
	public void dismiss(){
		// Guarding on isShowing lets the confirm button and outside callers call this repeatedly.
		if(alertDialog.isShowing()){
			alertDialog.dismiss();
		}
	}
}

/*
 * Runs a colour-vision test over seven fixed plates. Each entry in datas holds a drawable id, an
 * option string and newline-separated result lines. setViewData takes the next entry and fills the
 * image, two or three selectable option views and a hidden result text. The confirm button
 * alternates between revealing the result, with the line for the chosen option marked in red, and
 * moving to the next plate, rebuilding the list once it runs out. Each option view's tag holds a
 * Boolean selection flag, written by setRadio and read when checking and highlighting the answer.
 */
package com.jalsavel.semihealth.activity.discover;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 色盲测试
 */
@SuppressLint("UseSparseArrays")
public class DiscoverSemangTestActivity extends BaseActivity {
	
	// 当前题目
	private ImageView imageView;
	/**
	 * Option views; at most one is selected at a time, tracked in each view's tag.
	 */
	private TextView textView1,textView2,textView3;
	private TextView textResult;
	// 检测按钮
	private Button buttonConfirm;
	
	// 测试题目
	private List<Object[]> datas;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover_semangtest);
		setTitle("色盲测试");
		initView();
		initData();
	}	
	// 初始化界面
	private void initView() {
		imageView = (ImageView) findViewById(R.id.imageView);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		textResult = (TextView) findViewById(R.id.textResult);
		buttonConfirm = (Button) findViewById(R.id.buttonConfirm);
		
		buttonConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A visible result means this plate was already checked, so the click advances, or
				// restarts through initData once every plate has been removed.
				if (textResult.getVisibility() == View.VISIBLE) {
					if (datas.size() == 0) {
						initData();
					}else{
						setViewData();
					}
					buttonConfirm.setText("检测");
					buttonConfirm.setBackgroundResource(R.drawable.sel_button_confirm_radius200);
				} else {
					// 未选择任何选项时不显示结果
					if(!KSStringUtil.getBoolean(textView1.getTag()) && !KSStringUtil.getBoolean(textView2.getTag()) && !KSStringUtil.getBoolean(textView3.getTag())){
						KSToast.showToast(context, "请先选择您看到的内容！");
						return;
					}
					// datas is already empty while the last plate is showing, because setViewData
					// removes each entry as it displays it.
					if (datas.size() == 0) {
						buttonConfirm.setText("重新检测");
					} else {
						buttonConfirm.setText("下一题");
					}
					textResult.setVisibility(View.VISIBLE);
					buttonConfirm.setBackgroundResource(R.drawable.sel_button_blue_radius200);
					
					String result = KSStringUtil.getString(textResult.getText());
					// The result lines follow the same order as the options, so line i belongs to
					// option i.
					List<String> list = KSStringUtil.string2List(result,"\n");
					
					ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.result_red)) ;
					SpannableStringBuilder spanBuilder = new SpannableStringBuilder(result) ;
					
					// 标红所选选项对应的结果行
					int start = 0 , length = 0;
					// Each start offset skips the earlier lines plus one newline apiece. For the
					// sixth plate, choosing the second option gives start 7+1=8 and length 8, so
					// the span covers characters 8 to 16, the whole second line.
					if (KSStringUtil.getBoolean(textView1.getTag())) {
						start = 0;
						length = list.get(0).length();
					}else if (KSStringUtil.getBoolean(textView2.getTag())) {
						start = list.get(0).length() + 1;
						length = list.get(1).length();
					}else{
						start = list.get(0).length() + list.get(1).length() + 2;
						length = list.get(2).length();
					}
					
					spanBuilder.setSpan(redSpan,start, (start+length), SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE) ;
					textResult.setText(spanBuilder);
				}
			}
		});
	}	
	// 初始化数据
	private void initData() {
		String question1 = "26,2,6";
		String question2 = "牛,鹿";
		String question3 = "5,读不出";
		String question4 = "6,5,读不出";
		String question5 = "66,读不出";
		String question6 = "3,读不出";
		String question7 = "689,读不出";
		
		String result1 = "读出26：红绿色弱者及正常者\n只读出2：绿色盲者\n只读出6：红色盲者";
		String result2 = "看到的是“牛”：正常者\n看到的是“鹿”：有可能是色盲或色弱";
		String result3 = "读出5：红绿色盲者或者红绿色弱者\n读不出：全色弱者及正常者";
		String result4 = "读出6：正常者\n读出5：红绿色盲者或红绿色弱者\n读不出：全色弱者";
		String result5 = "读出66：正常者\n读不出：红绿色盲者";
		String result6 = "读出3：正常者\n读不出：红色盲者";
		String result7 = "读出689：正常者\n读不出：绿色盲者";
		
		// Rebuilding the list restores all seven plates in a fixed order for a fresh run.
		datas = new ArrayList<Object[]>();
		datas.add(new Object[] { R.drawable.semang1, question1, result1 });
		datas.add(new Object[] { R.drawable.semang2, question2, result2 });
		datas.add(new Object[] { R.drawable.semang3, question3, result3 });
		datas.add(new Object[] { R.drawable.semang4, question4, result4 });
		datas.add(new Object[] { R.drawable.semang5, question5, result5 });
		datas.add(new Object[] { R.drawable.semang6, question6, result6 });
		datas.add(new Object[] { R.drawable.semang7, question7, result7 });
		
		setViewData();
	}
	
	// 显示下一题
	private void setViewData(){
		// Removing the head keeps datas holding only the plates not yet shown; callers check that
		// it is not empty, since removing from an empty ArrayList throws.
		Object[] obj = datas.remove(0);
		int resId = KSStringUtil.getInt(obj[0]);
		String question = KSStringUtil.getString(obj[1]);
		String result = KSStringUtil.getString(obj[2]);
		
		// Clearing every selection lets a new plate start with nothing chosen, which the confirm
		// check depends on.
		setRadio(textView1, false);
		setRadio(textView2, false);
		setRadio(textView3, false);
		
		imageView.setImageResource(resId);
		setQuestion(question);
		textResult.setText(result);
		textResult.setVisibility(View.GONE);
	}
	
	// 设置问题
	private void setQuestion(String question) {
		List<String> list = KSStringUtil.string2List(question);
		// Three-option plates show the third view and two-option plates hide it; any other count
		// leaves the views as they were.
		if (list.size() == 3) {
			textView1.setText(list.get(0));
			textView2.setText(list.get(1));
			textView3.setText(list.get(2));
			textView3.setVisibility(View.VISIBLE);
		} else if (list.size() == 2) {
			textView1.setText(list.get(0));
			textView2.setText(list.get(1));
			textView3.setVisibility(View.GONE);
		}
	}

	@Override
	public void clickHandler(View v) {
		// Tapping one option clears the other two, so the views act like radio buttons.
		switch (v.getId()) {
		case R.id.textView1:
			setRadio(textView2, false);
			setRadio(textView3, false);
			break;
		case R.id.textView2:
			setRadio(textView1, false);
			setRadio(textView3, false);
			break;
		case R.id.textView3:
			setRadio(textView1, false);
			setRadio(textView2, false);
			break;
		default:
			break;
		}
		
		TextView textView = (TextView) v;
		boolean is = KSStringUtil.getBoolean(v.getTag());
		// The tapped option toggles, so tapping a selected option deselects it and leaves none
		// chosen.
		if (is) {
			setRadio(textView, false);
		} else {
			setRadio(textView, true);
		}
 		textView.setTag(!is);
	}
	
	private void setRadio(TextView textView, boolean isOn) {
		if (isOn) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.radio_on);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView.setCompoundDrawables(drawable, null, null, null);
		} else {
			Drawable drawable = context.getResources().getDrawable(R.drawable.radio_off);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView.setCompoundDrawables(drawable, null, null, null);
		}
		
 		// The tag mirrors the drawn state, so other code reads the selection from the tag instead
 		// of the drawable.
 		textView.setTag(isOn);
	}
}

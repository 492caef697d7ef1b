/*
 * Home-screen summary of the user's last examination, read from local storage. initData fills the
 * tip, the overall result label, the leaf rating and the weakest body part. startAnim then counts
 * the score up one step per handler message and staggers three light images. When the count
 * reaches score, the grade leaves and result label fade in. A background request refreshes the
 * total exam count and writes it back into the stored result. initView resets everything to
 * defaults and runs before initData, here and in reloadData.
 */
package com.jalsavel.semihealth.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainIndexFragment extends BaseFragment {

	private TextView textTip;
	private TextView textPoint;	// 总保健指数
	private TextView textResult;	// 总体检结果
	private TextView textCount;	// 总体检人数
	private LinearLayout layoutGrade;	// 总体检结果等级
	/**
	 * Target of the count-up: the stored "score" plus 100. The counting handler stops at this
	 * value.
	 */
	private int score;	// 最终成绩
	
	public MainIndexFragment() {
		this.resId = R.layout.fragment_main_index;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
	}

	
	private void initView() {
		textTip = (TextView)getView().findViewById(R.id.textTip);
		textPoint = (TextView)getView().findViewById(R.id.textPoint);
		textResult = (TextView)getView().findViewById(R.id.textResult);
		textCount = (TextView)getView().findViewById(R.id.textCount);
		layoutGrade = (LinearLayout)getView().findViewById(R.id.layoutGrade);
		textTip.setText("叮叮欢迎您");
		textPoint.setText("0");
		textResult.setText(getString(R.string.comm_semihealth) + "：");
		textCount.setText("0");
		// All five leaves are set green but hidden, so any leaf that a later score does not cover
		// stays invisible.
		String[] array = {"10", "20", "30", "40", "50"};
		showLeafages(array, false);
		// Both stay hidden until the counting handler reaches score.
		layoutGrade.setVisibility(View.INVISIBLE);
		textResult.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Each message reads the number shown in textPoint; if it is below score, it adds one and
	 * re-queues itself with a 1 ms delay, so score 85 takes 85 messages. The current value lives
	 * in the TextView, so resetting its text to "0" restarts the count. The last message fades in
	 * the leaves and result label, and skips that step if the fragment is no longer attached.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int value = KSStringUtil.getInt(textPoint.getText());
			if(value < score) {
				textPoint.setText((++value)+"");
				handler.sendEmptyMessageDelayed(0, 0x01);
			} else {
				if(getActivity() == null) return false;
				Animation anim1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
				layoutGrade.startAnimation(anim1);
				textResult.startAnimation(anim1);
				layoutGrade.setVisibility(View.VISIBLE);
				textResult.setVisibility(View.VISIBLE);
			}
			return false;
		}
	});
	
	
	public void startAnim() {
		textPoint.setText("0");
		handler.sendEmptyMessage(0);
		ImageView image1,image2,image3;
		image1 = (ImageView)getView().findViewById(R.id.imageLight1);
		image2 = (ImageView)getView().findViewById(R.id.imageLight2);
		image3 = (ImageView)getView().findViewById(R.id.imageLight3);
		image1.setVisibility(View.GONE);
		image2.setVisibility(View.GONE);
		image3.setVisibility(View.GONE);
		// The delays are 100, 3000 and 1000 ms, so image1 appears first, then image3, then image2.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startLightAnim1();
			}
		}, 100);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startLightAnim2();
			}
		}, 3000);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startLightAnim3();
			}
		}, 1000);
	}
	
	private void startLightAnim1() {
		// Guard, because the delayed runnables can run after the fragment's view is gone.
		if(getView() == null) return;
		ImageView image1;
		image1 = (ImageView)getView().findViewById(R.id.imageLight1);
		image1.setVisibility(View.VISIBLE);
		AnimationSet animationSet = new AnimationSet(true);  
		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		// 淡入并从下方移入
		alphaAnim.setDuration(2500);
		// Starts one full view height below its place and ends at it, over the same 2500 ms as the
		// fade.
		TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnim.setDuration(2500);
		animationSet.addAnimation(alphaAnim);
		animationSet.addAnimation(translateAnim);
		image1.startAnimation(animationSet);
	}
	
	/**
	 * Same fade and slide as startLightAnim1, over 1500 ms.
	 */
	private void startLightAnim2() {
		if(getView() == null) return;
		ImageView image2;
		image2 = (ImageView)getView().findViewById(R.id.imageLight2);
		image2.setVisibility(View.VISIBLE);
		AnimationSet animationSet = new AnimationSet(true);  
		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		alphaAnim.setDuration(1500);
		TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnim.setDuration(1500);
		animationSet.addAnimation(alphaAnim);
		animationSet.addAnimation(translateAnim);
		image2.startAnimation(animationSet);
	}
	
	/**
	 * Same fade and slide as startLightAnim1, over 3000 ms.
	 */
	private void startLightAnim3() {
		if(getView() == null) return;
		ImageView image3;
		image3 = (ImageView)getView().findViewById(R.id.imageLight3);
		image3.setVisibility(View.VISIBLE);
		AnimationSet animationSet = new AnimationSet(true);  
		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		alphaAnim.setDuration(3000);
		TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnim.setDuration(3000);
		animationSet.addAnimation(alphaAnim);
		animationSet.addAnimation(translateAnim);
		image3.startAnimation(animationSet);
	}

	public void reloadData() {
		// initView runs first to restore defaults, so leaves not covered by the new score start
		// hidden again.
		initView();
		initData();
	}
	
	/**
	 * 加载上一次体检数据
	 */
	@SuppressWarnings("unchecked")
	private void initData() {
		// With no stored result, only initView's defaults show, and no animation or network
		// request runs.
		final Map<String, Object> lastResult = LocalFileImpl.getInstance().getLastResult(getActivity());
		if(lastResult != null) {
			String addTime = KSStringUtil.getString(lastResult.get("addTime"));
			int days = KSStringUtil.daysBetween(KSStringUtil.stringToDateShort(addTime),new Date());
			switch(days) {
			case 0:
				textTip.setText("今天体检结果");
				break;
			case 1:
				textTip.setText("昨天体检结果");
				break;
			default:
				// 天数部分以白色突出显示
				String tipText = "您有" + days + "天未体检了，小叮建议您立即体检";
				SpannableStringBuilder tipStyle = new SpannableStringBuilder(tipText);
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.WHITE);
				if(days < 10) {
					// "您有" is two characters, so the number starts at index 2, and the end index
					// also covers "天". For example, days 5 highlights 2..4 ("5天") and days 42
					// highlights 2..5 ("42天"). 1000 days or more gets no highlight.
					tipStyle.setSpan(colorSpan, 2, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				} else if(days < 100) {
					tipStyle.setSpan(colorSpan, 2, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				} else if(days < 1000) {
					tipStyle.setSpan(colorSpan, 2, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
				textTip.setText(tipStyle);
				break;
			}
			// For example, a stored score of -15 gives 85, which falls in the semi-healthy band
			// and lights four leaves.
			score = KSStringUtil.getInt(lastResult.get("score")) + 100;
			final int count = KSStringUtil.getInt(lastResult.get("examcount"));
			
			if(score >= 90) {// 90分以上--健康
				textResult.setText(getString(R.string.comm_health) + "：");
			} else if(score >= 80) {// 80到90分--亚健康
				textResult.setText(getString(R.string.comm_semihealth) + "：");
			} else {// 80分以下--不好
				textResult.setText(getString(R.string.comm_bad) + "：");
			}
			
			// 点亮个数
			if(score >= 90) {
				String[] array = {"10", "20", "30", "40", "50"};
				showLeafages(array, true);
			} else if(score >= 85) {
				String[] array = {"10", "20", "30", "40"};
				showLeafages(array, true);
			} else if(score >= 80) {
				String[] array = {"10", "20", "30"};
				showLeafages(array, true);
			} else if(score >= 70) {
				String[] array = {"10", "20"};
				showLeafages(array, true);
			} else {// 70分以下
				String[] array = {"10"};
				showLeafages(array, true);
			}
			
			textCount.setText(count+"");
			
			// 找出最差的结果
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// Each of the four part maps is copied and tagged with its part name; absent parts are
			// skipped.
			Map<String, Object> map1 = (Map<String, Object>)lastResult.get("SIDE");
			addData(list, map1, "SIDE");
			Map<String, Object> map2 = (Map<String, Object>)lastResult.get("TIP");
			addData(list, map2, "TIP");
			Map<String, Object> map3 = (Map<String, Object>)lastResult.get("MIDDLE");
			addData(list, map3, "MIDDLE");
			Map<String, Object> map4 = (Map<String, Object>)lastResult.get("ROOT");
			addData(list, map4, "ROOT");
			// MAP集合排序 Collection进行排序，需要自定义比较器
			Collections.sort(list, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
					int sdGrade = KSStringUtil.getInt(lhs.get("grade")) + 100;
					int sdGrade1 = KSStringUtil.getInt(rhs.get("grade")) + 100;
					return sdGrade - sdGrade1;
				}
			});
			// Needs at least one of the four parts to be present, because get(0) on an empty list
			// throws.
			Map<String, Object> map = list.get(0);
			showLastResultContent(map);
			// Starts only after score is set, because the handler counts up to it.
			startAnim();
			
			// 异步刷新体检总人数
			KSHttp.post("/tongue/loadexamcount.htm", null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int status, Header[] headers, JSONObject jsonObject) {
					super.onSuccess(status, headers, jsonObject);
					try {
						Map<String, Object> map = KSJson.toMap(jsonObject);
						KSLog.print("获取总体检人数 map:"+map);
						int statusCode = KSStringUtil.getInt(map.get("statusCode"));
						if(statusCode == 0x08) {// 正常返回
							Map<String, Object> result = (Map<String, Object>)map.get("result");
							String examcount = KSStringUtil.getString(result.get("examcount"));
							textCount.setText(examcount);
							// Writes the fresh count back into lastResult and stores it, so the
							// next load shows it before any request returns. Saving is skipped if
							// the fragment has detached.
							lastResult.put("examcount", examcount);
							if(getActivity() != null) LocalFileImpl.getInstance().saveLastResult(getActivity(), lastResult);
						}
					} catch (Exception e) {}
				}
			});
		}
	}

	/**
	 * Copies into a new HashMap so that adding "part" does not alter the maps inside lastResult,
	 * which is saved again later.
	 */
	private void addData(List<Map<String, Object>> list, Map<String, Object> map, String part) {
		if(map != null) {
			Map<String, Object> map1 = new HashMap<String, Object>(map);
			map1.put("part", part);
			list.add(map1);
		}
	}

	/**
	 * grade + 100 picks the circle colour and status text, with the same 90/80 bands as the
	 * overall score. The part picks the body image and prefixes its region name to the status
	 * text. For example, ROOT with grade -25 gives 75, which is red and bad. An unknown part keeps
	 * the status text unprefixed and leaves textDesc unchanged.
	 */
	private void showLastResultContent(Map<String, Object> map) {
		String part = KSStringUtil.getString(map.get("part"));
		int grade = KSStringUtil.getInt(map.get("grade")) + 100;
		ImageView imageView = (ImageView)getView().findViewById(R.id.imageView);
		TextView textAlert = (TextView)getView().findViewById(R.id.textAlert);
		TextView textDesc = (TextView)getView().findViewById(R.id.textDesc);
		// This local textResult is the textContent view, and it shadows the field of the same
		// name.
		TextView textResult = (TextView)getView().findViewById(R.id.textContent);
		
		if(grade >= 90) {// 90分以上--健康
			imageView.setBackgroundResource(R.drawable.result_circle_green);
			textAlert.setText(R.string.comm_health);
			textAlert.setTextColor(getResources().getColor(R.color.result_green));
		} else if(grade >= 80) {// 80到90分--亚健康
			imageView.setBackgroundResource(R.drawable.result_circle_orange);
			textAlert.setText(R.string.comm_notgood);
			textAlert.setTextColor(getResources().getColor(R.color.result_orange));
		} else {// 80分以下--不好
			imageView.setBackgroundResource(R.drawable.result_circle_red);
			textAlert.setText(R.string.comm_bad);
			textAlert.setTextColor(getResources().getColor(R.color.result_red));
		}
		String sname = KSStringUtil.getString(map.get("sname"));
		String result = KSStringUtil.getString(map.get("result"));
		
		if("TIP".equals(part)) {
			textAlert.setText(getString(R.string.body_xinfei) + textAlert.getText());
			textDesc.setText(sname);
			imageView.setImageResource(R.drawable.result_body_fei);
		} else if("MIDDLE".equals(part)) {
			textAlert.setText(getString(R.string.body_piwei) + textAlert.getText());
			textDesc.setText(sname);
			imageView.setImageResource(R.drawable.result_body_pi);
		} else if("SIDE".equals(part)) {
			textAlert.setText(getString(R.string.body_gandan) + textAlert.getText());
			textDesc.setText(sname);
			imageView.setImageResource(R.drawable.result_body_gan);
		} else if("ROOT".equals(part)) {
			textAlert.setText(getString(R.string.body_shenpangguang) + textAlert.getText());
			textDesc.setText(sname);
			imageView.setImageResource(R.drawable.result_body_shen);
		}
		
		textResult.setText(result);
	}

	/**
	 * Finds leaf images in layoutGrade by tag. The colour depends on how many tags are passed: 5
	 * gives green, 3 or 4 orange, and 1 or 2 red. Only the listed tags are updated; the others
	 * keep their earlier image and visibility.
	 */
	private void showLeafages(String[] array, boolean visible) {
		int level = array.length;
		for(String tag : array) {
			ImageView image = (ImageView)layoutGrade.findViewWithTag(tag);
			if(level >= 5) {
				image.setImageResource(R.drawable.leafage_green);
			} else if(level >= 3) {
				image.setImageResource(R.drawable.leafage_orange);
			} else {
				image.setImageResource(R.drawable.leafage_red);
			}
			if(visible) image.setVisibility(View.VISIBLE);
			else image.setVisibility(View.INVISIBLE);
		}
	}

}

/*
 * Shows the home screen's summary of the most recent stored check result: a greeting or a
 * days-since-last-check tip, an overall score animated on a round progress view, a health label, a
 * row of leaf icons, and the weakest body part's details. initView resets every widget to a
 * neutral state and hides the result panels; initData then reads the saved result, fills the
 * widgets and posts the first message to the handler. The handler counts the progress up to the
 * score and then fades the hidden panels in. A server request refreshes the check count and writes
 * it back into the stored result.
 */
package com.jalsavel.semihealth.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSRoundProgressView;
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

/**
 * 主页-首页
 */
public class MainIndexFragment1 extends BaseFragment {
	/**
	 * Label and container references looked up in initView; reloadData re-fetches them.
	 */
	private TextView textTip,textPoint,textCount,textResult,textPercent;
	private KSRoundProgressView progressView;
	private LinearLayout layoutFight,layoutGrade;
	/**
	 * Overall score on a 0-100 style scale, stored as 100 plus the saved offset; it is the
	 * handler's stopping point for the progress count-up.
	 */
	private int score;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
	}
	
	
	public MainIndexFragment1() {
		super();
		resId=R.layout.fragment_main_index;
	}


	/**
	 * Puts every widget back to a zero or empty state and hides the result panels, so that a
	 * reload with no stored result shows no stale values.
	 */
	private void initView() {
		textTip=(TextView) getView().findViewById(R.id.textTip);
		textPoint=(TextView) getView().findViewById(R.id.textPoint);
		textResult=(TextView) getView().findViewById(R.id.textResult);
		textCount=(TextView) getView().findViewById(R.id.textCount);
		textPercent=(TextView) getView().findViewById(R.id.textPercent);
		layoutFight=(LinearLayout) getView().findViewById(R.id.layoutFight);
		layoutGrade=(LinearLayout) getView().findViewById(R.id.layoutGrade);
		
		textTip.setText("叮叮欢迎您");
		textPoint.setText("0");
		textResult.setText(R.string.comm_semihealth);
		textCount.setText("0");
		textPercent.setText("0%");
		String[] tags={"10","20","30","40","50"};
		// Hides all five leaves by tag, so initData only has to make the earned subset visible.
		showLeafages(tags, false);
		layoutFight.setVisibility(View.INVISIBLE);
		layoutGrade.setVisibility(View.INVISIBLE);
		textResult.setVisibility(View.INVISIBLE);
	}

	
	/**
	 * Does nothing when no result has been saved, leaving the neutral screen from initView in
	 * place.
	 */
	private void initData() {
		
		Map<String,Object> lastResult = LocalFileImpl.getInstance().getLastResult(getActivity());
		if(lastResult!=null){
			String lastTime=KSStringUtil.getString(lastResult.get("addTime"));
			Date lastDate=KSStringUtil.stringToDateShort(lastTime);
			int days=KSStringUtil.daysBetween(lastDate, new Date());
			String str="";
			// Day 0 and day 1 get fixed captions; any other gap builds a sentence with the count
			// highlighted.
			switch (days) {
			case 0:
				str="今天体检结果";
				textTip.setText(str);
				break;
			case 1:
				str="昨天体检结果";	
				textTip.setText(str);
				break;
			default:
				str="您有"+days+"天未体检了，小叮建议您立即体检";
				SpannableStringBuilder style = new SpannableStringBuilder(str);  
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.WHITE);  
				// Highlights the digits plus the following character. The number starts at index 2
				// after the two-character prefix. For 7 days the span covers 2-4, i.e. "7天"; for
				// 45 days it covers 2-5. A gap of 1000 days or more gets no span. Flag 18 is
				// Spanned.SPAN_INCLUSIVE_INCLUSIVE.
				if(days<10){
					style.setSpan(redSpan, 2, 4, 18);
				}else if(days<100){
					style.setSpan(redSpan, 2, 5, 18);
				}else if(days<1000){
					style.setSpan(redSpan, 2, 6, 18);
				}
				textTip.setText(style);
				break;
			}
			// The stored score is an offset from 100. For example, -15 gives 85, which shows the
			// semi-healthy label and four leaves.
			score=100+KSStringUtil.getInt(lastResult.get("score"));
			String beat=KSStringUtil.getString(lastResult.get("beat"));
			int examCount=KSStringUtil.getInt(lastResult.get("examcount"));
			
			textPercent.setText(beat);
			if(score>=90){
				textResult.setText(R.string.comm_health);
			}else if(score>=80){
				textResult.setText(R.string.comm_semihealth);	
			}else{
				textResult.setText(R.string.comm_bad);	
			}
			//树叶状态
			
			if(score>=90){
				String[] tags={"10","20","30","40","50"};
				showLeafages(tags, true);
			}else if(score>=85){
				String[] tags={"10","20","30","40"};
				showLeafages(tags, true);
			}else if(score>=80){
				String[] tags={"10","20","30"};
				showLeafages(tags, true);
			}else if(score>=70){
				String[] tags={"10","20"};
				showLeafages(tags, true);
			}else{
				String[] tags={"10"};
				showLeafages(tags, true);
			}
			textCount.setText(examCount+"");
			// Collects whichever of the four part results exist, each tagged with its part key so
			// showLastResultContent knows which label and picture to use.
			List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
			Map<String,Object> map1=(Map<String, Object>) lastResult.get("SIDE");//肝胆
			addData(list,map1,"SIDE");

			Map<String,Object> map2=(Map<String, Object>) lastResult.get("TIP");//心肺
			addData(list,map2,"TIP");
			
			Map<String,Object> map3=(Map<String, Object>) lastResult.get("MIDDLE");//脾胃
			addData(list,map3,"MIDDLE");
			
			Map<String,Object> map4=(Map<String, Object>) lastResult.get("ROOT");//肾膀胱
			addData(list,map4,"ROOT");
			

			// Sorts ascending by grade, so index 0 is the lowest-graded (weakest) part. At least
			// one part map must be present for list.get(0).
			Collections.sort(list,new Comparator<Map<String,Object>>(){
				@Override
				public int compare(Map<String,Object> object1, Map<String,Object> object2) {
					int grade1=100+KSStringUtil.getInt(object1.get("grade"));
					int grade2=100+KSStringUtil.getInt(object2.get("grade"));
					return grade1-grade2;
				}}
			);
			
			Map<String,Object> curMap = list.get(0);
			showLastResultContent(curMap);
			
			// Progress starts at 0, and the first message starts the handler loop that climbs to
			// score.
			progressView=(KSRoundProgressView) getView().findViewById(R.id.progressView);
			progressView.setMax(100);
			progressView.setProgress(0);
			handler.sendEmptyMessage(0);
			
			
			//请求服务器获取最新最近体检人数
			KSHttp.post("/tongue/loadexamcount.htm", null, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int status, Header[] headers, JSONObject jsonObject) {
					super.onSuccess(status, headers, jsonObject);
					try {
						Map<String,Object> jsonMap=KSJson.toMap(jsonObject);
						KSLog.print("获取总体检人数 map:"+jsonMap);
						if(KSStringUtil.getInt(jsonMap.get("statusCode"))==8){
							Map<String, Object> result = (Map<String, Object>) jsonMap.get("result");
							String newExamCount = KSStringUtil.getString(result.get("examcount"));
							textCount.setText(newExamCount);
							lastResult.put("examcount", newExamCount);
							
							// The response can arrive after the fragment has detached, when there
							// is no activity to save with.
							if(getActivity()!=null){
								LocalFileImpl.getInstance().saveLastResult(getActivity(),lastResult);
							}	
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}


	/**
	 * Copies the part map before adding the "part" key, so the nested maps inside the stored
	 * result are left unchanged.
	 */
	private void addData(List<Map<String, Object>> list,Map<String, Object> object,String part) {
		if(object!=null){
			Map<String, Object> objectData=new HashMap<String, Object>(object);
			objectData.put("part", part);
			list.add(objectData);
		}
	}

	/**
	 * @param map 最近的体检结果
	 */
	private void showLastResultContent(Map<String,Object> map) {
		// Grade uses the same plus-100 offset as the overall score. The 90 and 80 thresholds pick
		// a green, orange or red circle and label.
		String part=KSStringUtil.getString(map.get("part"));
		int grade=KSStringUtil.getInt(map.get("grade"))+100;
		
		ImageView imageView = (ImageView) getView().findViewById(R.id.imageView);
		TextView textAlert = (TextView) getView().findViewById(R.id.textAlert);
		TextView textDesc = (TextView) getView().findViewById(R.id.textDesc);
		TextView textResult = (TextView) getView().findViewById(R.id.textContent);
		if(grade>=90){
			imageView.setBackgroundResource(R.drawable.result_circle_green);
			textAlert.setText(R.string.comm_health);
			textAlert.setTextColor(getResources().getColor(R.color.result_green));
		}else if(grade>=80){
			imageView.setBackgroundResource(R.drawable.result_circle_orange);
			textAlert.setText(R.string.comm_notgood);
			textAlert.setTextColor(getResources().getColor(R.color.result_orange));
		}else{
			imageView.setBackgroundResource(R.drawable.result_circle_red);
			textAlert.setText(R.string.comm_bad);
			textAlert.setTextColor(getResources().getColor(R.color.result_red));
		}
		
		String sname = KSStringUtil.getString(map.get("sname"));
		String result = KSStringUtil.getString(map.get("result"));
		// Prefixes the colour label with the body-part name and sets the matching picture. A part
		// key outside these four keeps the unprefixed label and leaves the picture as it was.
		if("TIP".equals(part)){
			textAlert.setText(getString(R.string.body_xinfei)+textAlert.getText());
			textDesc.setText(sname);
			imageView.setImageResource(R.drawable.result_body_fei);
		}else if("MIDDLE".equals(part)){
			textAlert.setText(getString(R.string.body_piwei)+textAlert.getText());
			textDesc.setText(sname);
			imageView.setImageResource(R.drawable.result_body_pi);
		}else if("SIDE".equals(part)){
			textAlert.setText(getString(R.string.body_gandan)+textAlert.getText());
			textDesc.setText(sname);
			imageView.setImageResource(R.drawable.result_body_gan);
		}else if("ROOT".equals(part)){
			textAlert.setText(getString(R.string.body_shenpangguang)+textAlert.getText());
			textDesc.setText(sname);
			imageView.setImageResource(R.drawable.result_body_shen);
		}
		textResult.setText(result);
	}


	/**
	 * Finds each leaf ImageView inside layoutGrade by its tag string, so every tag passed in must
	 * exist in that layout.
	 */
	private void showLeafages(String[] tags, boolean show) {
		for (String tag : tags) {
			ImageView leafage=(ImageView) layoutGrade.findViewWithTag(tag);
			if(show){
				leafage.setVisibility(View.VISIBLE);
			}else{
				leafage.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Each message raises the progress by 1 and re-posts itself after 1 ms; reaching score
	 * therefore takes about score messages. Once the count reaches score, the hidden panels fade
	 * in, but only while the fragment is still attached.
	 */
	private Handler handler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(progressView.getProgress()<score){
				float curProgress=progressView.getProgress()+1;
				progressView.setProgress(curProgress);
				textPoint.setText((int) curProgress+"");
				handler.sendEmptyMessageDelayed(0, 1);
			}else{
				if(getActivity()!=null){
					Animation loadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					layoutFight.startAnimation(loadAnimation);
					layoutGrade.startAnimation(loadAnimation);
					textResult.startAnimation(loadAnimation);
					layoutFight.setVisibility(View.VISIBLE);
					layoutGrade.setVisibility(View.VISIBLE);
					textResult.setVisibility(View.VISIBLE);
				}
			}
			return false;
		}
	});


	/**
	 * Re-runs the full reset and fill, including a new progress animation and server request.
	 */
	public void reloadData() {
		initView();
		initData();
	}



}

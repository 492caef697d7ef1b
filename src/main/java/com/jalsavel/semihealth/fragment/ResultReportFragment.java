/*
 * Shows the tongue-scan report with three parts: a tongue drawing whose four zones (TIP, MIDDLE,
 * SIDE, ROOT) show each zone's grade, a list of per-zone rows sorted from lowest grade up, and a
 * summary line chosen from the overall score. setData must supply the result map before
 * onActivityCreated, which runs initView and then initData. Tapping a zone or a row opens the
 * analysis screen with that zone's map plus its part key.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryResultAnalyseActivity;
import com.jalsavel.semihealth.customui.KSTongueView2;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报告界面<br>
 */
public class ResultReportFragment extends BaseFragment {
	
	public ResultReportFragment(){
		resId = R.layout.fragment_result_report;
	}
	
	private KSTongueView2 tongueView;
	private LinearLayout layoutContent;
	private TextView textTip;
	
	private Map<String,Object> data;
	private List<Map<String,Object>> list;
	/**
	 * Reset by initData, then appended to, one "result;" per row in display order.
	 */
	private String resultStr = "";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
	}
	
	public void setData(Map<String,Object> data) {
		this.data = data;
	}
	
	private void initView() {
		
		tongueView = (KSTongueView2)getView().findViewById(R.id.tongueView);
		// The Handler is created on the main thread, so the hand animation starts there 1500 ms
		// after setup.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {//延迟1.5秒执行
			@Override
			public void run() {
				tongueView.startHandAnim();
			}
		}, 1500);
		
		layoutContent = (LinearLayout)getView().findViewById(R.id.layoutContent);
		layoutContent.removeAllViews();
		textTip = (TextView)getView().findViewById(R.id.textTip);
		
		View.OnClickListener listener = new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				tongueView.setIsClicked(true);
				Map<String,Object> map = null;
				String part = null , title = "";
				// Each zone view id selects the result key to read and the organ name used in the
				// toast. An unknown id leaves map null and title empty, so only the toast is
				// shown.
				switch (v.getId()) {
					case R.id.layoutTip:
						map = (Map<String,Object>) data.get("TIP");
						part = "TIP";
						title = "心肺";
						break;
					case R.id.layoutRoot:
						map = (Map<String,Object>) data.get("ROOT");
						part = "ROOT";
						title = "肾膀胱";
						break;
					case R.id.layoutSide:
						map = (Map<String,Object>) data.get("SIDE");
						part = "SIDE";
						title = "肝胆";
						break;
					case R.id.layoutMiddle:
						map = (Map<String,Object>) data.get("MIDDLE");
						part = "MIDDLE";
						title = "脾胃";
						break;
					default:
						break;
				}
				if(map == null){//分析结果为空
					KSToast.showToast(getActivity(),title + "没扫描到，再去试试？");
				}else{
					umOnEvent("result_clicktongue");
					// part is written into the zone map held inside data itself, so the analysis
					// screen knows which zone it shows.
					map.put("part", part);
					KSUIUtil.openActivity(getActivity(), map, DotryResultAnalyseActivity.class,R.anim.push_up_in,R.anim.hold);
				}
			}
		};
		tongueView.setListener(listener);
		checkButton();
	}
	
	private void checkButton() {
		Button buttonConfirm = (Button)getView().findViewById(R.id.buttonConfirm);
		Map<String,Object> user = LocalFileImpl.getInstance().getLoginUserInfo(getActivity());
		// Unlike in the advice and acupressure fragments, a logged-out user gets the create text
		// and the layout's own margins.
		if(user == null) {
			buttonConfirm.setText(R.string.comm_store_create);
		}else{
			if(data != null && KSStringUtil.getBoolean(data.get("isHelp"))){//隐藏按钮
				buttonConfirm.setVisibility(View.GONE);
			}else{
				buttonConfirm.setText(R.string.comm_store_near);
			}
		}
		
		if(data != null && "hiddenHealthDB".equals(data.get("hiddenHealthDB"))){//隐藏按钮
			buttonConfirm.setVisibility(View.GONE);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void initData() {
		if(data == null) return;
		list = new ArrayList<Map<String,Object>>();
		resultStr = "";
		// Zones are added in the order SIDE, TIP, MIDDLE, ROOT. Collections.sort is stable, so
		// zones with equal grades keep this order.
		Map<String,Object> m = (Map<String,Object>) data.get("SIDE");
		addData(m , "SIDE");
		m = (Map<String,Object>) data.get("TIP");
		addData(m , "TIP");
		m = (Map<String,Object>) data.get("MIDDLE");
		addData(m , "MIDDLE");
		m = (Map<String,Object>) data.get("ROOT");
		addData(m , "ROOT");
		
		Collections.sort(list, new Comparator<Map<String,Object>>() {

					@Override
					public int compare(Map<String, Object> m1,Map<String, Object> m2) {
						// The +100 added to both sides cancels in the subtraction, so rows sort by
						// raw grade in ascending order. For example, raw grades 5 and -12 put the
						// -12 row first.
						int grade1 = KSStringUtil.getInt(m1.get("grade"))+100;
						int grade2 = KSStringUtil.getInt(m2.get("grade"))+100;
						return grade1 - grade2;
					}
		});
		
		// Each row is followed by a separator, so whenever any row was added, the last child is a
		// separator.
		for (Map<String, Object> map : list) {
			String part = KSStringUtil.getString(map.get("part"));
			layoutContent.addView(newContent(map,part));//添加模板
			layoutContent.addView(KSUIUtil.newLineHorizontal(getActivity()));//分割线
		}
		
		((BaseActivity)getActivity()).putAppData("scan_result",resultStr);	// 保存扫描结果
		
		// Removing that trailing separator leaves separators only between rows. With no rows,
		// count is 0 and nothing is removed.
		int count = layoutContent.getChildCount();
		if(count > 0)layoutContent.removeViewAt(count - 1);//移除最后一个分割线
		
		// The overall score uses the same +100 shift and thresholds as the rows. For example, raw
		// -5 becomes 95 (health text), -15 becomes 85 (semi-health text) and -25 becomes 75
		// (not-good text).
		int score = KSStringUtil.getInt(data.get("score"))+100;
		if(score >= 90) textTip.setText(R.string.desc_result_health);
		else if(score >= 80) textTip.setText(R.string.desc_result_semihealth);
		else textTip.setText(R.string.desc_result_notgood);
	}
	
	/**
	 * 添加数据到列表
	 */
	private void addData(Map<String,Object> map,String part) {
		// The tongue is updated before the null check, so a zone missing from the result is still
		// drawn, with grade 0 and true as the second argument.
		showTongueView(map ,part);
		if(map == null)return;
		// Copying keeps the part key written here out of the caller's result. The row list holds
		// only these copies.
		map = new HashMap<String, Object>(map);
		map.put("part", part);//标识部位
		list.add(map);
	}
	
	/**
	 * 舌象显示
	 */
	public void showTongueView(Map<String,Object> map,String part) {
		int grade = 0 ;
		if(map != null){
			grade = KSStringUtil.getInt(map.get("grade")) + 100;
		}
		if("TIP".equals(part)){
			tongueView.showTongueTip(grade,map == null);
		}else if("MIDDLE".equals(part)){
			tongueView.showTongueMiddle(grade,map == null);
		}else if("SIDE".equals(part)){
			tongueView.showTongueSide(grade,map == null);
		}else if("ROOT".equals(part)){
			tongueView.showTongueRoot(grade,map == null);
		}
	}
	
	/**
	 * 添加模板,带数据
	 */
	private LinearLayout newContent(final Map<String,Object> map,final String part) {
		// map is the copy made in addData, so the click handler's put of part changes only that
		// copy.
		int grade = KSStringUtil.getInt(map.get("grade")) + 100;
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());// 加载视图
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.item_report, null);
		
		ImageView imageView = (ImageView)layout.findViewById(R.id.imageView);
		TextView textAlert = (TextView)layout.findViewById(R.id.textAlert);
		TextView textDesc = (TextView)layout.findViewById(R.id.textDesc);
		TextView textResult = (TextView)layout.findViewById(R.id.textResult);
		
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.put("part", part);
				KSUIUtil.openActivity(getActivity(), map, DotryResultAnalyseActivity.class,R.anim.push_up_in,R.anim.hold);
			}
		});
		
		// For example, raw grade -8 gives 92 and the green marker, -18 gives 82 and orange, and
		// -30 gives 70 and red.
		if (grade >= 90) {// 健康
			imageView.setBackgroundResource(R.drawable.result_circle_green);
			textAlert.setText(R.string.comm_health);
			textAlert.setTextColor(getResources().getColor(R.color.result_green));
		} else if (grade >= 80) {// 不太健康
			imageView.setBackgroundResource(R.drawable.result_circle_orange);
			textAlert.setText(R.string.comm_notgood);
			textAlert.setTextColor(getResources().getColor(R.color.result_orange));
		} else {// 不健康
			imageView.setBackgroundResource(R.drawable.result_circle_red);
			textAlert.setText(R.string.comm_bad);
			textAlert.setTextColor(getResources().getColor(R.color.result_red));
		}
		
		String sname = KSStringUtil.getString(map.get("sname")),
				result = KSStringUtil.getString(map.get("result"));// 舌象,检测结果
		
		// The organ name is placed before the status text chosen above, and the organ picture is
		// set as the image over the colored circle background.
		if("TIP".equals(part)){
			textAlert.setText(getString(R.string.body_xinfei)+textAlert.getText());
			textDesc.setText("舌象："+sname);
			imageView.setImageResource(R.drawable.result_body_fei);
		}else if("MIDDLE".equals(part)){
			textAlert.setText(getString(R.string.body_piwei)+textAlert.getText());
			textDesc.setText("舌象："+sname);
			imageView.setImageResource(R.drawable.result_body_pi);
		}else if("SIDE".equals(part)){
			textAlert.setText(getString(R.string.body_gandan)+textAlert.getText());
			textDesc.setText("舌象："+sname);
			imageView.setImageResource(R.drawable.result_body_gan);
		}else if("ROOT".equals(part)){
			textAlert.setText(getString(R.string.body_shenpangguang)+textAlert.getText());
			textDesc.setText("舌象："+sname);
			imageView.setImageResource(R.drawable.result_body_shen);
		}
		
		textResult.setText("结果："+result);
		// Appending here makes resultStr follow the sorted display order, because newContent is
		// only called from the loop in initData.
		resultStr += result + ";";
		return layout;
	}
	
}

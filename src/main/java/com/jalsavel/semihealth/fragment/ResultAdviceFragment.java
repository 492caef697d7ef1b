/*
 * Shows diet-therapy advice for a result: an advice text plus one tappable row per food entry,
 * each opening the food detail screen. The caller must pass the result map to setData before
 * onActivityCreated, because initView (through checkButton) and initData both read it there.
 * initView finds the views, resets them to placeholders and sets up the confirm button, and
 * initData then fills them. All rows share one click listener, which reads each row's food map
 * back from the view tag.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryFoodDetailActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 食疗控件显示Fragment
 */
public class ResultAdviceFragment extends BaseFragment{
	
	public ResultAdviceFragment(){
		resId = R.layout.fragment_result_advice;
	}

	private TextView textAdvice;
	private LinearLayout layoutContent;
	private Map<String,Object> data;
	
	/**
	 * initView must run first, because initData writes into textAdvice and layoutContent, which
	 * are only looked up there.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
	}
	
	public void setData(Map<String,Object> data) {
		this.data = data ;
	}
	
	private void initView() {
		if(getUser() == null) (getView().findViewById(R.id.layoutHide)).setVisibility(View.GONE);
		
		textAdvice = (TextView)getView().findViewById(R.id.textAdvice);
		textAdvice.setText(R.string.comm_notyet);
		layoutContent = (LinearLayout)getView().findViewById(R.id.layoutContent);
		// Rows are cleared only here. initData never clears them, so a second call to initData
		// would append every row again.
		layoutContent.removeAllViews();
		checkButton();
		
	}
	
	/**
	 * The hiddenHealthDB check runs last, so it hides the button whatever the login branch chose,
	 * even the sign-in text. With no logged-in user the button fills its parent's width, with
	 * margins of 20dp left, right and bottom and 50dp top. With a user, isHelp hides the button;
	 * otherwise it shows the near-store text.
	 */
	private void checkButton() {
		Button buttonConfirm = (Button)getView().findViewById(R.id.buttonConfirm);
		Map<String,Object> user = LocalFileImpl.getInstance().getLoginUserInfo(getActivity());
		if (user == null) {
			buttonConfirm.setText(R.string.comm_store_login);
			int left = KSUIUtil.dip2px(getActivity(), 20) , bottom = KSUIUtil.dip2px(getActivity(), 50);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(left, bottom, left, left);
			buttonConfirm.setLayoutParams(params);
		}else{
			if(data != null&& KSStringUtil.getBoolean(data.get("isHelp"))){//隐藏按钮
				buttonConfirm.setVisibility(View.GONE);
			}else{
				buttonConfirm.setText(R.string.comm_store_near);
			}
		}
		
		if(data != null && "hiddenHealthDB".equals(data.get("hiddenHealthDB"))){//隐藏按钮
			buttonConfirm.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 初始化数据
	 */
	@SuppressWarnings("unchecked")
	public void initData() {
		// Without data, the placeholders set in initView stay as they are.
		if(data == null) return;
		String dietaryAdvice = KSStringUtil.getString(data.get("dietaryAdvice"));
		List<Map<String,Object>> foodInfos = (List<Map<String,Object>>)data.get("foodInfos");
		
		// A missing or empty advice keeps the placeholder text from initView.
		if(KSStringUtil.isNotEmpty(dietaryAdvice)) textAdvice.setText(dietaryAdvice);
		
		if(foodInfos != null && foodInfos.size() > 0){
			for (Map<String, Object> foodInfo : foodInfos) {
				addFoodLine(foodInfo);
			}
		}else{
			// A null or empty foodInfos list gets one placeholder row instead: 15sp text with 10dp
			// padding on every side and a 10dp left margin.
			int padding = KSUIUtil.dip2px(getActivity(), 10);
			TextView textView = new TextView(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(padding,0,0,0);
			textView.setLayoutParams(params);
			textView.setTextSize(15);
			textView.setTextColor(getResources().getColor(R.color.comm_3e3e3e));
			textView.setText(R.string.comm_notyet);
			textView.setPadding(padding, padding, padding, padding);
			layoutContent.addView(textView);
		}
	}
	
	/**
	 * 新增食材项
	 */
	private void addFoodLine(Map<String,Object> foodInfo) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());// 加载视图
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.item_advice, null);
		
		ImageButton imageButton = (ImageButton)layout.findViewById(R.id.imageButton);
		TextView textTitle = (TextView)layout.findViewById(R.id.textTitle);
		TextView textDesc = (TextView)layout.findViewById(R.id.textDesc);
		
		String pic = KSStringUtil.getString(foodInfo.get("pic")),
				name = KSStringUtil.getString(foodInfo.get("name")),
				summary = KSStringUtil.getString(foodInfo.get("summary"));
		
		ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(pic), imageButton);
		textTitle.setText(name);
		textDesc.setText(summary);
		// The tag carries this entry's map to the shared listener, which passes it on to the
		// detail activity.
		layout.setTag(foodInfo);
		layout.setOnClickListener(listener);
		
		layoutContent.addView(layout);
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The analytics event depends on whether the result was opened from the user's own
			// records (isFromMy) or from a scan; both cases then open the same detail screen.
			if(data != null&& KSStringUtil.getBoolean(data.get("isFromMy"))){//我的
				umOnEvent("advice_clickfood");
			}else{//扫描结果
				umOnEvent("result_clickfood");
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> info = (Map<String,Object>) v.getTag();
			KSUIUtil.openActivity(getActivity(), info, DotryFoodDetailActivity.class);
		}
	};

}

/*
 * Shows the acupressure part of a result: a picture, its efficacy and its operation steps, with
 * the same confirm-button rules as the advice fragment. setData picks the nested acupressure map
 * out of the result. onActivityCreated then runs initView, which sets placeholders, before
 * initData, which replaces them.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

/**
 * 穴位按摩控件显示Fragment
 */
public class ResultKneadFragment extends BaseFragment{
	
	public ResultKneadFragment(){
		resId = R.layout.fragment_result_knead;
	}

	private ImageView imageView;
	private TextView textReason,textMethod;
	private Map<String,Object> data;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
	}
	
	@SuppressWarnings("unchecked")
	public void setData(Map<String,Object> data) {
		// A null argument leaves the current data unchanged. A result with no acupressure entry
		// sets data to null, so initData does nothing and the placeholders stay.
		if(data == null) return;
		this.data = (Map<String,Object>)data.get("acupressure");
		// isHelp and hiddenHealthDB sit on the outer result map, so they are written into the
		// nested map, which is the one checkButton reads. This also changes that nested map inside
		// the caller's result.
		if(this.data != null){
			this.data.put("isHelp", data.get("isHelp"));//复制
			this.data.put("hiddenHealthDB", data.get("hiddenHealthDB"));//复制
		}
	}
	
	private void initView() {
		if(getUser() == null) (getView().findViewById(R.id.layoutHide)).setVisibility(View.GONE);
		
		imageView = (ImageView)getView().findViewById(R.id.imageView);
		textReason = (TextView)getView().findViewById(R.id.textReason);
		textMethod = (TextView)getView().findViewById(R.id.textMethod);
		// The image stays hidden until initData has a picture to load, so a missing acupressure
		// entry shows no image at all.
		imageView.setVisibility(View.GONE);
		textReason.setText(R.string.comm_notyet);
		textMethod.setText(R.string.comm_notyet);
		checkButton();
		
	}
	
	private void checkButton() {
		Button buttonConfirm = (Button)getView().findViewById(R.id.buttonConfirm);
		Map<String,Object> user = LocalFileImpl.getInstance().getLoginUserInfo(getActivity());
		if(user == null) {
			buttonConfirm.setText(R.string.comm_store_login);
			// Margins come out as 20dp left, right and bottom and 50dp top.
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
	
	private void initData() {
		if(data == null) return;
		String pic = KSStringUtil.getString(data.get("pic")),
				reason = KSStringUtil.getString(data.get("efficacy")),
				method = KSStringUtil.getString(data.get("operation"));
		
		// efficacy fills the reason text and operation fills the method text. The image is made
		// visible right after its load is requested.
		ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(pic), imageView);
		imageView.setVisibility(View.VISIBLE);
		textReason.setText(reason);
		textMethod.setText(method);
	}
	
}

/*
 * Binds the list of users the current user follows to item_circle_attention rows. Each row shows
 * an avatar, a nickname, a gender icon with a label and age, and a signature. Rows are plain maps
 * supplied through setDatas or addDatas, and getView reads them by key every time a row is drawn.
 */
package com.jalsavel.semihealth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CircleMyAttentionListViewAdapter extends BaseAdapter {

	private Context context;
	/**
	 * setDatas keeps the caller's list itself, so any addDatas call after it appends into that
	 * same list.
	 */
	private List<Map<String,Object>> datas;
	
	public CircleMyAttentionListViewAdapter(Context context) {
		this.context = context;
		datas = new ArrayList<Map<String,Object>>();
	}
	
	public void setDatas(List<Map<String, Object>> datas) { this.datas = datas; notifyDataSetChanged(); }
	public void addDatas(List<Map<String, Object>> datas) { this.datas.addAll(datas); notifyDataSetChanged(); }
	public List<Map<String, Object>> getDatas() { return datas; }
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> obj = datas.get(position);
		String cPhoto = KSStringUtil.getString(obj.get("photo"));
		String cNickname = KSStringUtil.getString(obj.get("nickName"));
		String gender = KSStringUtil.getString(obj.get("gender"));//1是女，0是男
		String age = KSStringUtil.getString(obj.get("age"));
		String sign = KSStringUtil.getString(obj.get("signature"));

		if(convertView == null){
			// Only new views are inflated. Recycled ones are refilled below, so every child view
			// must be set on each call.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_circle_attention, parent, false);
		}
		ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
		TextView textName = KSViewHolder.get(convertView, R.id.textName);
		ImageView imageGender = KSViewHolder.get(convertView, R.id.imageGender);
		TextView textGender = KSViewHolder.get(convertView, R.id.textGender);
		TextView textDesc = KSViewHolder.get(convertView, R.id.textDesc);
		
		ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
		textName.setText(cNickname);
		// Only the string "1" shows the female icon and label, while "0", an empty value or
		// anything else falls to the male branch. Example: gender "1" with age 25 shows the girl
		// label, two spaces, then 25岁.
		if("1".equals(gender)){
			imageGender.setBackgroundResource(R.drawable.myself_woman);
			textGender.setText(context.getString(R.string.comm_girl)+"  "+age+"岁");
		}else{
			imageGender.setBackgroundResource(R.drawable.myself_man);
			textGender.setText(context.getString(R.string.comm_boy)+"  "+age+"岁");
		}
		// A missing or empty signature is replaced by the fixed fallback text, so a recycled row
		// never keeps another user's signature.
		if(KSStringUtil.isEmpty(sign)){
			textDesc.setText("小伙伴太懒，没有签名哦~");
		}else{
			textDesc.setText(sign);
		}
		return convertView;
	}

}

/*
 * Binds the current user's circle topics to item_circle_topic rows and handles the actions on each
 * row. Each row map carries the topic fields plus a nested userInfo map for the author. getView
 * draws the avatar, name, time, text, a photo grid, the like count and the reply count, and it
 * wires the avatar, photo, delete and like clicks. Delete asks for confirmation first;
 * doHttpDelete then removes the row on success and sends the circle_topicdeletesuccess broadcast.
 * doHttpFavour sends a like and writes the returned tpFavours string back into the same row map
 * before redrawing.
 */
package com.jalsavel.semihealth.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.KSShowPhotoActivity;
import com.jalsavel.semihealth.activity.circle.CircleUserinfoMyActivity;
import com.jalsavel.semihealth.activity.circle.CircleUserinfoOtherActivity;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class CircleMyTopicListViewAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String,Object>> datas;
	
	/**
	 * The logged-in user's id, read once in the constructor. It decides whether delete is shown,
	 * which profile screen the avatar opens and which like icon appears, and it is sent as userId
	 * when liking.
	 */
	private String myId;
	
	public CircleMyTopicListViewAdapter(Context context) {
		this.context = context;
		datas = new ArrayList<Map<String,Object>>();
		
		myId = LocalFileImpl.getInstance().getLoginUserId(context);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> obj = datas.get(position);
		// Every row must carry a userInfo map, whose userId is compared with myId below.
		@SuppressWarnings("unchecked")
		final Map<String, Object> userInfo = (Map<String, Object>) obj.get("userInfo");
		final String userId = KSStringUtil.getString(userInfo.get("userId"));
		String cPhoto = KSStringUtil.getString(userInfo.get("photo"));
		String cNickname = KSStringUtil.getString(userInfo.get("nickName"));
		String addTime = KSStringUtil.getStringDay(obj.get("tpAddTime"));
		String cTpcontent = KSStringUtil.getString(obj.get("tpContent"));
		String favours = KSStringUtil.getString(obj.get("tpFavours"));
		int replys = KSStringUtil.getInt(obj.get("tpReplys"));
		final String tpPics = KSStringUtil.getString(obj.get("tpPics"));

		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_circle_topic, parent, false);
		}
		ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
		TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
		TextView textTime = KSViewHolder.get(convertView, R.id.textTime);
		TextView textContent = KSViewHolder.get(convertView, R.id.textContent);
		GridView gridView = KSViewHolder.get(convertView, R.id.gridView);
		TextView textDelete = KSViewHolder.get(convertView, R.id.textDelete);
		TextView textFavour = KSViewHolder.get(convertView, R.id.textFavour);
		TextView textReply = KSViewHolder.get(convertView, R.id.textReply);
		
		ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
		textTitle.setText(cNickname);
		textTime.setText(addTime);
		textContent.setText(cTpcontent);
		
		// A new CircleTopicPhotosAdapter is set on every bind, so a recycled row shows this
		// topic's pictures and not an earlier topic's.
		gridView.setAdapter(new CircleTopicPhotosAdapter(context,tpPics));
		
		// Delete is offered only on the user's own topics. Otherwise it is GONE, so a recycled row
		// does not keep the button.
		if(userId.equals(myId)){
			textDelete.setVisibility(View.VISIBLE);
		}else{
			textDelete.setVisibility(View.GONE);
		}
		
		// The count is the number of entries string2List gets from tpFavours, and the liked icon
		// is chosen when myId is among those entries.
		textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
		if(KSStringUtil.string2List(favours).contains(myId)){
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_on);
			// setCompoundDrawables draws with the drawable's existing bounds, so they are set to
			// its minimum size first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textFavour.setCompoundDrawables(drawable, null, null, null);
		}else{
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_off);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textFavour.setCompoundDrawables(drawable, null, null, null);
		}
		
		textReply.setText(KSStringUtil.getStringWan(replys));
		
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(userId.equals(myId)){//去"我"
					KSUIUtil.openActivity(context, null, CircleUserinfoMyActivity.class);
				}else{//去"其它人资料"
					// Another user's profile screen receives that user's userInfo map, while the
					// user's own profile is opened with no data.
					KSUIUtil.openActivity(context, userInfo, CircleUserinfoOtherActivity.class);
				}
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Inside this listener, position is the tapped grid cell, not the topic row, and
				// it becomes curIndex. For example, tapping the second of three photos passes
				// curIndex 1 with all three URLs in content.
				Map<String,Object> data = new HashMap<String, Object>();
				List<String> list = new ArrayList<String>();
				for (String item : KSStringUtil.string2List(tpPics)) {
					String path = KSStringUtil.getImageUrl(item);
					list.add(path);
				}
				data.put("content", list);
				data.put("curIndex", position);
				KSUIUtil.openActivity(context, data, KSShowPhotoActivity.class);//展示图片
				
			}
		});
		textDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.comm_kstip);
				builder.setMessage("是否确定删除该话题？");
				builder.setPositiveButton(R.string.comm_confirm, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The row author's userId is sent, and it equals myId because delete is
						// only shown on the user's own topics.
						String topicId = KSStringUtil.getString(obj.get("tpId"));
						doHttpDelete(userId,topicId,position);
					}
				});
				builder.setNegativeButton(R.string.comm_cancle, null);
				builder.create().show();
			}
		});
		textFavour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//话题点赞
				doHttpFavour(obj);
			}
		});
		return convertView;
	}
	
	//删除话题
	public void doHttpDelete(String userId, final String topicId,final int position) {
		// Sends one delete request, and the row is removed only when the reply has statusCode 8.
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("tpId", topicId);
		KSHttp.post("/tongue/deleteTopic.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("叮咛圈==删除话题 object:"+ response);
					Map<String, Object> map = KSJson.toMap(response);
					int status = KSStringUtil.getInt(map.get("statusCode"));
					if (status == 8) {
						KSToast.showToast(context, "话题删除成功！");
						// Rows are matched by tpId rather than by position, so the removed row is
						// the one with that id even if the list changed after the dialog opened.
						// Only the first match is removed.
						for (int i = 0; i < datas.size(); i++) {
							if (topicId.equals(KSStringUtil.getString(datas.get(i).get("tpId")))) {
								datas.remove(i);
								break;
							}
						}
						notifyDataSetChanged();
						// Sent only after a successful delete, once this adapter has already
						// dropped the row and redrawn.
						KSUIUtil.sendBroadcast(context, "circle_topicdeletesuccess", null);
					}
				} catch (Exception e) {
					// A non-8 status shows no message. Only an exception while parsing or handling
					// the reply shows the failure toast.
					KSLog.print("叮咛圈==删除话题 error:" + e);
					KSToast.showToast(context, "话题删除失败！");
				}
			}
		});
	}
	
	//话题点赞
	public void doHttpFavour(final Map<String,Object> obj) {
		// myId is sent as the liking user. The server's reply, not a local change, decides the new
		// like list.
		RequestParams params = new RequestParams();
		params.put("userId", myId);
		params.put("tpId", KSStringUtil.getString(obj.get("tpId")));
		KSHttp.post("/tongue/doFavoursTopic.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("叮咛圈==话题点赞 object:"+ response);
					Map<String, Object> map = KSJson.toMap(response);
					int status = KSStringUtil.getInt(map.get("statusCode"));
					if (status == 8) {
						// result is the topic's updated favours string. It is stored back into the
						// row map so getView recomputes the count and the liked icon from it.
						String favours = KSStringUtil.getString(map.get("result"));
						obj.put("tpFavours", favours);
						notifyDataSetChanged();
					}
				} catch (Exception e) {
					KSLog.print("叮咛圈==话题点赞 error:" + e);
					KSToast.showToast(context, "点赞失败！");
				}
			}
		});
	}
}

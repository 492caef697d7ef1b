/*
 * Binds a list of topic maps to rows of a feed. Each row shows the poster's avatar, nickname,
 * date, up to four lines of text, a grid of photos, and favour and reply counts. The logged-in
 * user id is read once in the constructor; rows whose poster id matches it show a delete control.
 * Delete (after a confirmation dialog) and favour each post to the server. On a success status the
 * handler updates the shared datas list or the row's own map in place, redraws the list and sends
 * a broadcast.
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

public class CircleTopicListViewAdapter extends BaseAdapter{
	/**
	 * Used for inflating rows, loading resources, building dialogs, showing toasts, sending
	 * broadcasts and opening activities.
	 */
	private Context context;
	/**
	 * Each map is one topic, read by keys such as tpId, tpContent, tpPics, tpFavours, tpReplys,
	 * tpAddTime and an optional userInfo map. It starts empty, so getCount returns 0 until data is
	 * set.
	 */
	private List<Map<String, Object>> datas;
	/**
	 * Read only once, at construction. It is compared with each row's userId to choose delete
	 * visibility and avatar navigation, and it is sent as the userId of favour requests.
	 */
	private String myId;
	
	public CircleTopicListViewAdapter(Context context){
		this.context = context;
		this.datas = new ArrayList<Map<String, Object>>();
		this.myId = LocalFileImpl.getInstance().getLoginUserId(context);
	}
	
	/**
	 * Stores the caller's list itself, so later addDatas calls and deletions change that same
	 * list.
	 */
	public void setDatas(List<Map<String, Object>> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to whichever list is current, which after setDatas is the list passed in there.
	 */
	public void addDatas(List<Map<String, Object>> datas) {
		this.datas.addAll(datas);
		notifyDataSetChanged();
	}
	
	public List<Map<String, Object>> getDatas() {
		return datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int index) {
		return datas.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Rows after a removed row shift down by one, so an id names a position, not a topic.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> obj = datas.get(position);
		// Falls back to the logged-in user's info when the topic carries no userInfo, so such rows
		// count as the user's own.
		final Map<String, Object> user = obj.get("userInfo") == null ? LocalFileImpl.getInstance().getLoginUserInfo(context) : (Map<String, Object>)obj.get("userInfo");
		final String userId = KSStringUtil.getString(user.get("userId"));
		final String cPhoto = KSStringUtil.getString(user.get("photo"));
		final String cNickname = KSStringUtil.getString(user.get("nickName"));
		final String addTime = KSStringUtil.getStringDay(obj.get("tpAddTime"));
		final String cTpcontent = KSStringUtil.getString(obj.get("tpContent"));
		final String favours = KSStringUtil.getString(obj.get("tpFavours"));
		final int replys = KSStringUtil.getInt(obj.get("tpReplys"));
		final String tpPics = KSStringUtil.getString(obj.get("tpPics"));
		//列表项
		if (convertView == null) {
			// Inflates only when there is no recycled view. Every field and listener is set again
			// below, so a recycled row keeps nothing from the topic it showed before.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_circle_topic, parent, false);
		}
		ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
		TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
		TextView textTime = KSViewHolder.get(convertView, R.id.textTime);
		TextView textContent = KSViewHolder.get(convertView, R.id.textContent);
		GridView gridView = KSViewHolder.get(convertView, R.id.gridView);
		final TextView textDelete = KSViewHolder.get(convertView, R.id.textDelete);
		TextView textFavour = KSViewHolder.get(convertView, R.id.textFavour);
		TextView textReply = KSViewHolder.get(convertView, R.id.textReply);
		
		ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
		textTitle.setText(cNickname);
		textTime.setText(addTime);
		textContent.setMaxLines(4);//最多显示4行
		textContent.setText(cTpcontent);
		// A new photo adapter is built from the raw tpPics string on every bind.
		gridView.setAdapter(new CircleTopicPhotosAdapter(context, tpPics));
		//如果是自己的发帖，显示删除按钮
		if( userId.equals(myId)){
			textDelete.setVisibility(View.VISIBLE);
		}else{
			textDelete.setVisibility(View.GONE);
		}
		//点赞
		textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
		// Checks the parsed favours list for myId, the same list the count above comes from.
		if( KSStringUtil.string2List(favours).contains(myId)){
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_on);  
			// setCompoundDrawables uses the drawable's existing bounds, so without setBounds the
			// icon would have zero size and not show.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textFavour.setCompoundDrawables(drawable, null, null, null);
		}else{
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_off);  
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  
			textFavour.setCompoundDrawables(drawable, null, null, null);
		}
		//回复
		textReply.setText(KSStringUtil.getStringWan(replys));
		//点击事件
		imageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The user's own avatar opens the own-profile screen with no data. Any other
				// avatar opens the other-profile screen and passes the user map.
				if( userId.equals(myId)){
					KSUIUtil.openActivity(context, null, CircleUserinfoMyActivity.class);
				}else{
					KSUIUtil.openActivity(context, user, CircleUserinfoOtherActivity.class);
				}
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				Map<String, Object> data = new HashMap<String, Object>();
				List<String> list = new ArrayList<String>();
				// Rebuilds the full list of image URLs on each tap, so the viewer gets every photo
				// plus the tapped index; tapping the third of three photos passes curIndex 2.
				for(String img : KSStringUtil.string2List(tpPics)){
					img = KSStringUtil.getImageUrl(img);
					list.add(img);
				}
				data.put("content", list);
				data.put("curIndex", index);
				KSUIUtil.openActivity(context, data, KSShowPhotoActivity.class);
			}
		});
		//删除
		textDelete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.comm_kstip);
				builder.setMessage("是否确定删除该话题？");
				builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Runs only on confirm; cancel just closes the dialog.
						doHttpDelete(userId, KSStringUtil.getString(obj.get("tpId")), position);
					}
				});
				builder.setNegativeButton(R.string.comm_cancle, null);
				builder.create().show();
			}
		});
		//赞
		textFavour.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				doHttpFavour(obj);
			}
		});
		return convertView;
	}
	
	/**
	 * 删除话题
	 * @param userId
	 * @param tpId
	 * @param position
	 */
	public void doHttpDelete(String userId, final String tpId, final int position){
		// Posts userId and tpId and turns the JSON reply into a map; it acts only when statusCode
		// is 8. Any exception while handling the reply is caught, and the list is then left
		// unchanged.
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("tpId", tpId);
		KSHttp.post("/tongue/deleteTopic.htm", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int status, Header[] headers, JSONObject object) {
				super.onSuccess(status, headers, object);
				try{
					KSLog.print("叮咛圈==删除话题 object:" + object);
					Map<String, Object> jsonMap = KSJson.toMap(object);
					int statusCode = KSStringUtil.getInt(jsonMap.get("statusCode"));
					if( statusCode == 8 ){
						KSToast.showToast(context, "话题删除成功！");
						// Removes the row whose tpId matches the deleted topic.
						for (int i = 0; i < datas.size(); i++) {
							if (tpId.equals(KSStringUtil.getString(datas.get(i).get("tpId")))) {
								datas.remove(i);
								// Only the first row with that tpId is removed.
								break;
							}
						}
						notifyDataSetChanged();
						//发送广播
						KSUIUtil.sendBroadcast(context, "circle_topicdeletesuccess", null);
					}
				}catch(Exception e){
				}
			}
		});
	}
	
	/**
	 * 赞或取消赞
	 * @param obj
	 */
	public void doHttpFavour(final Map<String, Object> obj){
		RequestParams params = new RequestParams();
		// Sends the logged-in user's id with the topic id, so the request applies to this user's
		// favour on that topic.
		params.put("userId", myId);
		params.put("tpId", KSStringUtil.getString(obj.get("tpId")));
		KSHttp.post("/tongue/doFavoursTopic.htm", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int status, Header[] headers, JSONObject object) {
				super.onSuccess(status, headers, object);
				try{
					KSLog.print("叮咛圈==话题点赞 object:" + object);
					Map<String, Object> jsonMap = KSJson.toMap(object);
					int statusCode = KSStringUtil.getInt(jsonMap.get("statusCode"));
					if( statusCode == 8 ){
						// The result field holds the new favours string. Writing it into the same
						// map that getView reads means the redraw recomputes both the count and
						// the on/off icon. The broadcast then carries the updated map.
						String favours = KSStringUtil.getString(jsonMap.get("result"));
						obj.put("tpFavours", favours);
						notifyDataSetChanged();
						//发送广播
						KSUIUtil.sendBroadcast(context, "circle_topicinforefresh", obj);
					}
				}catch(Exception e){
				}
			}
		});
	}

}

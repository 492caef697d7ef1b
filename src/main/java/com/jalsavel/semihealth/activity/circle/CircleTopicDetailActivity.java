/*
 * Shows one circle topic with its replies and lets the user like the topic or a reply, delete
 * their own topic and post a reply, each through a KSHttp post whose handler acts only when the
 * response's statusCode is 8. onCreate takes the topic map passed in as data, renders its header
 * with initTopicInfo, wires the pull-to-refresh view in initView, then loads a fresh copy of the
 * topic and page 1 of the replies. Reply paging is shared state: doHttpReplyQuery stores curPage,
 * total and hasMore, replaces the lists for page 1 and appends for later pages, then sets the pull
 * mode from hasMore. reUserId and the right bar text work as a pair: tapping a reply row makes its
 * author the reply target and shows the text, while initReplayEditView clears both. On back the
 * current topicInfo is broadcast under circle_topicinforefresh.
 */
package com.jalsavel.semihealth.activity.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.KSShowPhotoActivity;
import com.jalsavel.semihealth.adapter.CircleTopicPhotosAdapter;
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

/**
 * 话题详情
 */
public class CircleTopicDetailActivity extends BaseActivity{
	
	/**
	 * Its mode is reset in every reply query's onFinish, so the gesture that fires next depends on
	 * the last response's hasMore.
	 */
	private PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * Starts as the map passed in, is replaced by the server copy in doHttpTopicLoad and gets its
	 * tpFavours updated by a topic like; doBack sends whatever it holds at that time.
	 */
	private Map<String, Object> topicInfo;//话题信息
	private String myId;//我ID
	private String topicId;//话题ID
	/**
	 * Taken from the last successful reply response, not from the request; queryNextPage asks for
	 * this plus one.
	 */
	private int curPage;//当前页
	/**
	 * Total reply count from the server, used to work out the fresh-comment count shown in
	 * textTitle2.
	 */
	private int total;//全部
	/**
	 * True while curPage is below totalPage; decides whether pulling from the end is enabled.
	 */
	private boolean hasMore;
	
	private TextView textTitle1;
	private TextView textTitle2;
	
	/**
	 * layoutContent1 receives replies with reType 2 and layoutContent2 receives all others;
	 * setReplysData counts their children to build the section titles.
	 */
	private LinearLayout layoutContent1;
	private LinearLayout layoutContent2;
	/**
	 * Replaced by a page-1 response and appended to by later pages.
	 */
	private List<Map<String, Object>> replys;
	private EditText editText;
	/**
	 * Null or empty means the next reply goes to the topic itself; a reply row tap sets it to that
	 * row's author.
	 */
	private String reUserId;
	/**
	 * Set just before the add-reply post and cleared in its onFinish, so only one reply request
	 * runs at a time.
	 */
	private boolean isReplying = false;//正在评论中

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_topic_detail);
		setTitle("话题详情");
		setItemRightText("取消");
		hideItemRightText();
		// The passed map must hold a userInfo map and tpId, since initTopicInfo reads userInfo
		// fields without a null check.
		topicInfo = data;
		myId = LocalFileImpl.getInstance().getLoginUserId(context);
		// Fixed for the screen's life and used by reply queries and reply posts, while delete and
		// topic like re-read tpId from topicInfo at click time.
		topicId = KSStringUtil.getString(topicInfo.get("tpId"));
		// initView must run before initData, because the reply query's offline branch and onFinish
		// use mPullRefreshScrollView.
		initTopicInfo();//初始化话题信息
		initView();//初始化视图
		initData();//初始化数据
	}
	/**
	 * 初始化话题信息
	 */
	private void initTopicInfo(){
		//数据处理
		final Map<String, Object> userInfo = (Map<String, Object>) topicInfo.get("userInfo");//用户信息
		final String userId = KSStringUtil.getString(userInfo.get("userId"));
		String cPhoto = KSStringUtil.getString(userInfo.get("photo"));
		String cNickname = KSStringUtil.getString(userInfo.get("nickName"));
		String addTime = KSStringUtil.getStringDay(topicInfo.get("tpAddTime"));
		String cTpcontent = KSStringUtil.getString(topicInfo.get("tpContent"));
		String favours = KSStringUtil.getString(topicInfo.get("tpFavours"));
		// This local count shadows the replys field for the rest of the method.
		int replys = KSStringUtil.getInt(topicInfo.get("tpReplys"));
		final String tpPics = KSStringUtil.getString(topicInfo.get("tpPics"));
		//视图处理
		View layoutTop = findViewById(R.id.layoutTop);
		ImageView imageView = (ImageView) layoutTop.findViewById(R.id.imageView);
		TextView textTitle = (TextView) layoutTop.findViewById(R.id.textTitle);
		TextView textTime = (TextView) layoutTop.findViewById(R.id.textTime);
		TextView textContent = (TextView) layoutTop.findViewById(R.id.textContent);
		GridView gridView = (GridView) layoutTop.findViewById(R.id.gridView);
		TextView textDelete = (TextView) layoutTop.findViewById(R.id.textDelete);
		TextView textFavour = (TextView) layoutTop.findViewById(R.id.textFavour);
		TextView textReply = (TextView) layoutTop.findViewById(R.id.textReply);
		
		// Tapping the header clears any selected reply target, so the next reply is addressed to
		// the topic.
		layoutTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initReplayEditView();
			}
		});
		ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
		textTitle.setText(cNickname);
		textTime.setText(addTime);
		textContent.setText(cTpcontent);
		gridView.setAdapter(new CircleTopicPhotosAdapter(context, tpPics));
		// The delete action shows only when the topic author's id equals the logged-in id.
		if(userId.equals(myId)){
			textDelete.setVisibility(View.VISIBLE);
		}else{
			textDelete.setVisibility(View.GONE);
		}
		textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
		// The liked state comes from whether the favours list contains myId. The count comes
		// from the number of list entries in it.
		if(KSStringUtil.string2List(favours).contains(myId)){
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_on);
			// setCompoundDrawables draws nothing unless the drawable already has bounds, hence
			// setBounds to its minimum size first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textFavour.setCompoundDrawables(drawable, null, null, null);
		}else{
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_off);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textFavour.setCompoundDrawables(drawable, null, null, null);
		}
		textReply.setText(KSStringUtil.getStringWan(replys));
		 
		//设置监听器
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(userId.equals(myId)){
					KSUIUtil.openActivity(context, null, CircleUserinfoMyActivity.class);
				}else{
					KSUIUtil.openActivity(context, userInfo, CircleUserinfoOtherActivity.class);
				}
			}
		});
		// Builds full URLs for all topic pictures and opens the viewer at the tapped position,
		// e.g. with three pictures a tap on the second opens at curIndex 1.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Map<String, Object> data = new HashMap<String, Object>();
				List<String> list = new ArrayList<String>();
				for(String tppic : KSStringUtil.string2List(tpPics)){
					String path = KSStringUtil.getImageUrl(tppic);
					list.add(path);
				}
				data.put("content", list);
				data.put("curIndex", position);
				KSUIUtil.openActivity(context, data, KSShowPhotoActivity.class);
			}
		});
		textDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = newConfirmDialog("是否确定删除该话题？");
				builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reads tpId from topicInfo when confirmed, so a topic replaced by
						// doHttpTopicLoad is deleted by its current id.
						doHttpTopicDelete(userId, KSStringUtil.getString(topicInfo.get("tpId")));
					}
				});
				builder.create().show();
			}
		});
		textFavour.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doHttpTopicFavour();
			}
		});
	}
	
	/** 初始化视图*/
	private void initView(){
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullToRefreshScrollView);
		// Starts pull-down only; a reply response with more pages switches to PULL_FROM_END, in
		// which only the pull-up callback fires.
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pull-down refreshes both the topic header and the first reply page.
				doHttpTopicLoad();
				queryFirstPage();
			}
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				queryNextPage();
			}
		});
		
		textTitle1 = (TextView) findViewById(R.id.textTitle1);
		textTitle2 = (TextView) findViewById(R.id.textTitle2);
		textTitle1.setVisibility(View.GONE);
		textTitle2.setVisibility(View.GONE);
		
		layoutContent1 = (LinearLayout) findViewById(R.id.layoutContent1);
		layoutContent2 = (LinearLayout) findViewById(R.id.layoutContent2);
		editText = (EditText) findViewById(R.id.editText);
	}
	/**初始化数据*/
	private void initData(){
		// When notNetwork reports no connection nothing loads here, and content appears only after
		// a later pull-down.
		if(!notNetwork()){
			doHttpTopicLoad();
			queryFirstPage();
		}
	}

	/** 查询第一页*/
	private void queryFirstPage(){
		RequestParams params = new RequestParams();
		params.put("tpId", topicId);
		// Asking for page 1 makes the response handler replace the reply lists instead of
		// appending.
		params.put("curPage", "1");
		doHttpReplyQuery(params);
	}
	/** 查询下一页*/
	private void queryNextPage(){
		RequestParams params = new RequestParams();
		params.put("tpId", topicId);
		// E.g. after page 2 has loaded this asks for page 3, and the response's curPage 3 makes
		// the handler append its replies.
		params.put("curPage", (curPage+1)+"");
		doHttpReplyQuery(params);
	}
	/** 设置回复数据*/
	private void setReplysData(List<Map<String, Object>> list){
		replys = list;
		// Both sections and titles are cleared first so repeated page-1 loads do not duplicate
		// rows.
		layoutContent1.removeAllViews();
		layoutContent2.removeAllViews();
		textTitle1.setVisibility(View.GONE);
		textTitle2.setVisibility(View.GONE);
		// An empty page shows only the first title with the no-comments text, leaving both
		// sections empty.
		if(list.size() == 0){
			textTitle1.setVisibility(View.VISIBLE);
			textTitle1.setText("暂无评论，抢沙发~");
		}else{
			for(Map<String, Object> reply : list){
				addReplyView(reply);
			}
			// hots counts hot rows on this page only, e.g. total 25 with 3 hot rows gives a fresh
			// title of 22.
			int hots = 0;
			if(layoutContent1.getChildCount() > 0){
				hots = layoutContent1.getChildCount();
				textTitle1.setVisibility(View.VISIBLE);
				textTitle1.setText("热门评论("+hots+")");
			}
			if(layoutContent2.getChildCount() > 0){
				textTitle2.setVisibility(View.VISIBLE);
				textTitle2.setText("新鲜评论("+(total - hots)+")");//total-hots
			}
		}
	}
	/** 添加回复数据*/
	private void addReplysData(List<Map<String, Object>> list){
		// Relies on replys having been set by an earlier page-1 response; section titles keep the
		// counts set for page 1.
		replys.addAll(list);
		for(Map<String, Object> reply : list){
			addReplyView(reply);
		}
	}
	/** 添加回复视图*/
	private void addReplyView(final Map<String, Object> reply){
		//数据处理
		final Map<String, Object> userInfo = (Map<String, Object>) reply.get("userInfo");//用户信息
		final Map<String, Object> reUserInfo = (Map<String, Object>) reply.get("reUserInfo");//回复用户信息
		final String userId = KSStringUtil.getString(userInfo.get("userId"));
		String cPhoto = KSStringUtil.getString(userInfo.get("photo"));
		String cNickname = KSStringUtil.getString(userInfo.get("nickName"));
		if(reUserInfo != null){
			cNickname+=" 回复 "+KSStringUtil.getString(reUserInfo.get("nickName"));
		}
		String addTime = KSStringUtil.getStringDay(reply.get("reAddTime"));
		String reContent = KSStringUtil.getString(reply.get("reContent"));
		String favours = KSStringUtil.getString(reply.get("reFavours"));
		//视图处理
		View itemLayout = LayoutInflater.from(context).inflate(R.layout.item_circletopdetail, null);
		ImageView imageView = (ImageView) itemLayout.findViewById(R.id.imageView);
		TextView textTitle = (TextView) itemLayout.findViewById(R.id.textTitle);
		TextView textTime = (TextView) itemLayout.findViewById(R.id.textTime);
		TextView textContent = (TextView) itemLayout.findViewById(R.id.textContent);
		final TextView textFavour = (TextView) itemLayout.findViewById(R.id.textFavour);
		
		// A row tap makes its author the reply target, names them in the hint, opens the keyboard
		// and shows the right bar text that cancels the target.
		itemLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reUserId = userId;
				String nickName = KSStringUtil.getString(userInfo.get("nickName"));
				editText.setHint("回复["+nickName+"]的评论...");
				KSUIUtil.showKeyboard(context,editText);
				showItemRightText();
			}
		});
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(userId.equals(myId)){
					KSUIUtil.openActivity(context, null, CircleUserinfoMyActivity.class);
				}else{
					KSUIUtil.openActivity(context, userInfo, CircleUserinfoOtherActivity.class);
				}
			}
		});
		textFavour.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes this row's own view and map, so the like response updates only this row.
				doHttpReplyFavour(textFavour, reply);
			}
		});
		
		ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
		textTitle.setText(cNickname);
		textTime.setText(addTime);
		textContent.setText(reContent);
		if(KSStringUtil.string2List(favours).contains(myId)){
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_on);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textFavour.setCompoundDrawables(drawable, null, null, null);
		}else{
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_off);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textFavour.setCompoundDrawables(drawable, null, null, null);
		}
		textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
		int reType = KSStringUtil.getInt(reply.get("reType"));
		// reType 2 goes to the hot section; any other value, including a missing one read by
		// getInt, goes to the fresh section.
		if(reType == 2){
			layoutContent1.addView(itemLayout);
		}else{
			layoutContent2.addView(itemLayout);
		}
		
		// The row's view keeps its reply map as its tag.
		itemLayout.setTag(reply);
	}

	@Override
	public void actionBarClick(View view) {
		switch (view.getId()) {
		// The right bar text was set to 取消 in onCreate; clicking it drops the selected reply
		// target.
		case R.id.barItemRightText:
			initReplayEditView();
			break;
		default:
			super.actionBarClick(view);
			break;
		}
	}
	
	/** 初始化评论视图*/
	private void initReplayEditView(){
		// Clearing reUserId makes doHttpReplyAdd leave out the reUserId parameter.
		reUserId = null;
		editText.setHint(R.string.hint_reply);
		KSUIUtil.hideKeyboard(this.context,editText);
		hideItemRightText();
	}
	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.buttonSend://发送
			doHttpReplyAdd();
			break;
		default:
			break;
		}
	}

	/**
	 * 查询指定话题信息
	 */
	private void doHttpTopicLoad(){
		// Checks the connection with isNetworkConnected and silently does nothing when offline.
		if(KSUIUtil.isNetworkConnected(this.context)){
			String tpId = KSStringUtil.getString(topicInfo.get("tpId"));
			RequestParams params = new RequestParams();
			params.put("tpId", tpId);
			KSHttp.post("/tongue/getTopicInfo.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						KSLog.print("叮咛圈==话题信息 object:"+response);
						Map<String, Object> result = KSJson.toMap(response);
						int statuCode = KSStringUtil.getInt(result.get("statusCode"));
						// Any other statusCode, and any exception while reading the response, is
						// ignored by the empty catch.
						if(statuCode == 8){
							Map<String, Object> map = (Map<String, Object>) result.get("result");
							if(map != null){
								// Replaces the whole topic map with the server copy, then redraws
								// the header from it.
								topicInfo = map;
								initTopicInfo();
							}
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}
	/**
	 * 删除话题
	 */
	private void doHttpTopicDelete(final String userId,String topicId){
		if(!notNetwork()){
			RequestParams params = new RequestParams();
			params.put("userId", userId);
			params.put("tpId", topicId);
			KSHttp.post("/tongue/deleteTopic.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						KSLog.print("叮咛圈==删除话题 object:"+response);
						Map<String, Object> result = KSJson.toMap(response);
						int statuCode = KSStringUtil.getInt(result.get("statusCode"));
						// On success the screen shows a toast, broadcasts
						// circle_topicdeletesuccess with no data and closes.
						if(statuCode == 8){
							KSToast.showToast(context, "话题删除成功！");
							KSUIUtil.sendBroadcast(context, "circle_topicdeletesuccess", null);
							finish();
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}
	/**
	 * 话题点赞
	 */
	private void doHttpTopicFavour(){
		if(!notNetwork()){
			RequestParams params = new RequestParams();
			params.put("userId", myId);
			params.put("tpId", KSStringUtil.getString(topicInfo.get("tpId")));
			KSHttp.post("/tongue/doFavoursTopic.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						KSLog.print("叮咛圈==话题点赞 object:"+response);
						Map<String, Object> result = KSJson.toMap(response);
						int statuCode = KSStringUtil.getInt(result.get("statusCode"));
						if(statuCode == 8){
							// The result is the updated favour list string; storing it in
							// topicInfo lets the header redraw and the doBack broadcast carry the
							// new likes.
							String favours = KSStringUtil.getString(result.get("result"));
							topicInfo.put("tpFavours", favours);
							initTopicInfo();
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}
	/**
	 * 查询话题评论
	 */
	private void doHttpReplyQuery(RequestParams params){
		if(KSUIUtil.isNetworkConnected(this.context)){
			KSHttp.post("/tongue/queryReplys.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						KSLog.print("叮咛圈==话题评论 object:"+response);
						Map<String, Object> result = KSJson.toMap(response);
						int statuCode = KSStringUtil.getInt(result.get("statusCode"));
						if(statuCode == 8){
							Map<String, Object> map = (Map<String, Object>) result.get("result");
							// E.g. curPage 2 with totalPage 3 leaves hasMore true, while curPage 3
							// of 3 makes it false.
							curPage = KSStringUtil.getInt(map.get("curPage"));
							total = KSStringUtil.getInt(map.get("total"));
							int totalPage = KSStringUtil.getInt(map.get("totalPage"));
							hasMore = curPage < totalPage;
							List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("curPageDatas");
							KSLog.print("叮咛圈==话题评论 curPage:"+curPage);
							KSLog.print("叮咛圈==话题评论 totalPage:"+totalPage);
							KSLog.print("叮咛圈==话题评论 list:"+list.size());
							// Page 1 rebuilds both sections; any later page is appended under the
							// existing rows.
							if(curPage == 1){
								setReplysData(list);
							}else{
								addReplysData(list);
							}
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					mPullRefreshScrollView.onRefreshComplete();
					if (hasMore) {
						mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					} else {
						mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				}
			});
		}else{
			// Offline, the spinner is ended at once and curPage and hasMore stay unchanged.
			mPullRefreshScrollView.onRefreshComplete();
		}
	}
	/**
	 * 评论点赞
	 */
	private void doHttpReplyFavour(final TextView textFavour,final Map<String, Object> reply){
		if(!notNetwork()){
			RequestParams params = new RequestParams();
			params.put("userId", myId);
			params.put("reId", KSStringUtil.getString(reply.get("reId")));
			KSHttp.post("/tongue/doFavoursReply.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						KSLog.print("叮咛圈==评论点赞 object:"+response);
						Map<String, Object> result = KSJson.toMap(response);
						int statuCode = KSStringUtil.getInt(result.get("statusCode"));
						if(statuCode == 8){
							String favours = KSStringUtil.getString(result.get("result"));
							// Updates only this row's count and icon, and writes the new list back
							// into the reply map that the replys list also holds.
							textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
							reply.put("reFavours", favours);
							if(KSStringUtil.string2List(favours).contains(myId)){
								Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_on);
								drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
								textFavour.setCompoundDrawables(drawable, null, null, null);
							}else{
								Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_off);
								drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
								textFavour.setCompoundDrawables(drawable, null, null, null);
							}
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}
	/**
	 * 添加评论
	 */
	private void doHttpReplyAdd(){
		// A second send while a reply is still in flight only shows a wait message.
		if(isReplying){
			KSToast.showToast(context, "评论中，请稍后~");
		}else{
			if(!notNetwork()){
				String reContent = KSStringUtil.getString(editText.getText());
				if(KSStringUtil.isEmpty(reContent)){
					KSToast.showToast(context, "内容不能为空哦~");
				}else{
					// The flag is set only once the network and content checks pass, so failed
					// checks never block later sends.
					isReplying = true;
					RequestParams params = new RequestParams();
					params.put("userId", myId);
					params.put("ciId", KSStringUtil.getString(topicInfo.get("ciId")));
					params.put("tpId", topicId);
					params.put("reContent", reContent);
					// reUserId is sent only when a reply row was chosen as target.
					if(KSStringUtil.isNotEmpty(reUserId)){
						params.put("reUserId", reUserId);
					}
					KSHttp.post("/tongue/addReply.htm", params, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							try {
								KSLog.print("叮咛圈==评论话题 object:"+response);
								Map<String, Object> result = KSJson.toMap(response);
								int statuCode = KSStringUtil.getInt(result.get("statusCode"));
								if(statuCode == 8){
									KSToast.showToast(context, "评论成功！");
									// After a successful post the input is cleared, the target
									// reset, and both the topic and page 1 reloaded so the new
									// reply and counts appear.
									editText.setText("");
									initReplayEditView();
									doHttpTopicLoad();
									queryFirstPage();
								}
							} catch (Exception e) {
							}
						}
						@Override
						public void onFinish() {
							super.onFinish();
							isReplying = false;
						}
					});
				}
			}
		}
	}

	@Override
	public void doBack() {
		// Sent before super.doBack, carrying topicInfo with any reload or like changes made on
		// this screen.
		KSUIUtil.sendBroadcast(context, "circle_topicinforefresh", topicInfo);
		super.doBack();
	}
	
}

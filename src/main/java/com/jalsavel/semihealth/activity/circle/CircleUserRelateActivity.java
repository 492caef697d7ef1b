/*
 * Shows the logged-in user's feed of topics that concern them. The feed is loaded page by page
 * from the server and built by hand as rows inside a pull-to-refresh scroll view. onCreate reads
 * the user id, builds the views, then initData draws the empty state and, when online, starts the
 * first query. doHttpQuery parses each page: page 1 rebuilds layoutContent through setDatas, and
 * later pages are appended through addDatas. Both turn each entry into a topic row, a divider and
 * one row per reply. The fields curPage and hasMore carry paging state between responses; like and
 * reply actions post to the server and update the tapped row or reload page 1.
 */
package com.jalsavel.semihealth.activity.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
 * 
 * 描述：与我相关
 */
public class CircleUserRelateActivity extends BaseActivity {
	/**
	 * Only one pull direction is active at a time. onFinish switches the mode after every
	 * response, so a pull either restarts at page 1 or fetches the next page, never both.
	 */
	private PullToRefreshScrollView mPullRefreshScrollView;
	private LinearLayout layoutContent;
	/**
	 * Inflated once in initView and reused. setDatas re-adds it after removeAllViews whenever a
	 * page has no entries. It holds both the message text and the retry text.
	 */
	private View notDataView;
	/**
	 * Set when any query returns statusCode 8. doBack clears the new-content flag only when this
	 * is true.
	 */
	private boolean hasLoad;
	private String myId;
	/**
	 * Page number from the last successful response. It starts at 0 and queryNextPage asks for
	 * this value plus one.
	 */
	private int curPage;
	/**
	 * True when the last successful response had curPage below totalPage. A failed or rejected
	 * response leaves the previous value in place.
	 */
	private boolean hasMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_circle_userrelate);
		setTitle("与我相关");
		
		// Sent as userId in every request. It is also compared with author ids and favour ids to
		// pick the profile screen and the liked icon.
		myId = LocalFileImpl.getInstance().getLoginUserId(context);
		
		initView();
		
		initData();
	}
	

	private void initView() {
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullToRefreshScrollView);
		// Starts with pull-down only. Pull-up becomes available only after a response reports more
		// pages.
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		// Pull-down always restarts at page 1. Pull-up only fires in PULL_FROM_END mode, which
		// onFinish sets while hasMore is true.
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				queryFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				queryNextPage();
			}
		});
		
		
		layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
		
		// Inflated with no parent, so it can be attached to layoutContent later by setDatas.
		notDataView = getLayoutInflater().inflate(R.layout.item_plan_noresult, null);
		TextView textAlert = ((TextView)notDataView.findViewById(R.id.textAlert));
		TextView textConn = ((TextView)notDataView.findViewById(R.id.textConn));
		textAlert.setText("暂时没有与我相关的内容~");
		textConn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The retry text checks the connection before querying, so a tap while offline
				// only shows a toast.
				if (!KSUIUtil.isNetworkConnected(context)) 
					KSToast.showToast(context, getString(R.string.alert_network_toast));
				else queryFirstPage();
			}
		});
		
	}
	
	/**
	 * setDatas(null) first draws the top spacer and the empty view. The screen therefore shows the
	 * message or the retry text before any response arrives.
	 */
	private void initData(){
		//页面数据初始化------------------------------------------------------------
		setDatas(null);
		//加载与我相关的内容------------------------------------------------------------
		if (KSUIUtil.isNetworkConnected(context)) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// setRefreshing only shows the header (the pull-to-refresh library calls the
					// listener only for a pull by hand), so the first page is asked for here.
					// Without network nothing is posted, and the empty view offers the retry text.
					mPullRefreshScrollView.setRefreshing(); queryFirstPage();//执行刷新操作
				}
			}, 500L);
		}
	}
	
	/**
	 * Reloads from page 1, which replaces every row, so a newly added reply appears in the rebuilt
	 * list.
	 */
	private void autoReload() {
		if (!KSUIUtil.isNetworkConnected(context)) {
			
		}
		
		queryFirstPage();
	}
	

	/**
	 * Asks for page 1, so the response's curPage of 1 makes doHttpQuery replace the rows instead
	 * of appending.
	 */
	private void queryFirstPage(){
		RequestParams params = new RequestParams();
		params.put("userId", myId);
		params.put("curPage", "1");
		
		doHttpQuery(params);
	}
	
	/**
	 * 
	 * 描述：查询下一页需要的数据
	 */
	private void queryNextPage(){
		RequestParams params = new RequestParams();
		params.put("userId", myId);
		// Evaluated left to right, so the int sum comes first: with curPage 2 the parameter is
		// "3", not "21".
		params.put("curPage", curPage+1+"");
		
		doHttpQuery(params);
	}
	
	/**
	 * 
	 * 描述：查询数据
	 * @param params
	 */
	private void doHttpQuery(RequestParams params){
		// Shared by both queries. The curPage in the response, not the method that sent the
		// request, decides whether rows are replaced or appended.
		KSHttp.post("/tongue/queryWithme.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("叮咛圈==与我相关 object:"+response);
					Map<String,Object> resultMap = KSJson.toMap(response);
					int statusCode1 = KSStringUtil.getInt(resultMap.get("statusCode"));
					// Only statusCode 8 is handled. Any other value, or an exception caught below,
					// leaves the rows, curPage and hasMore unchanged.
					if (statusCode1 == 8) {
						hasLoad = true;
						
						Map<String,Object> pageMap  = (Map<String,Object>)resultMap.get("result");
						
						//第几页
						curPage = KSStringUtil.getInt(pageMap.get("curPage"));
						//总页数
						int totalPage = KSStringUtil.getInt(pageMap.get("totalPage"));
						// For example, curPage 2 with totalPage 3 gives true; on page 3 it becomes
						// false and pull-up is turned off in onFinish.
						hasMore = (curPage < totalPage);
						//当页数据
						List<Map<String, Object>> list = (List<Map<String, Object>>)pageMap.get("curPageDatas");
						
						KSLog.print("叮咛圈==与我相关 curPage:"+curPage);
						KSLog.print("叮咛圈==与我相关 totalPage:"+totalPage);
						KSLog.print("叮咛圈==与我相关 list:"+list.size());
						
						//第一页重置内容，其余页追加
						if(curPage==1){
							setDatas(list);
						}else{
							addDatas(list);
						}
					}
				} catch (Exception e) {
				}
				
				
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				
				// onFinish runs after success or failure, so the refresh header is always
				// dismissed. With hasMore true the mode becomes PULL_FROM_END, and pulling down
				// does not refresh until the last page is reached.
				mPullRefreshScrollView.onRefreshComplete();
				
				if(hasMore)
					mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				else mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				
			}
		});
	}
	
	/**
	 * Layout order: one spacer at the top, then for each entry its topic row, a divider, its reply
	 * rows and a spacer. A null or empty list shows notDataView instead.
	 */
	private void setDatas(List<Map<String, Object>> list) {
		layoutContent.removeAllViews(); //移除所有视图
		//添加头部占位图
		addEmptyView();
		if (list==null||list.size()==0) {
			layoutContent.addView(notDataView);
			TextView textAlert = ((TextView)notDataView.findViewById(R.id.textAlert));
			TextView textConn = ((TextView)notDataView.findViewById(R.id.textConn));
			// When online, the "no content" message is shown. When offline, only the retry text
			// shows, and tapping it queries again.
			if(KSUIUtil.isNetworkConnected(context)){
				textAlert.setVisibility(View.VISIBLE);
				textConn.setVisibility(View.GONE);
			}else{
				textAlert.setVisibility(View.GONE);
				textConn.setVisibility(View.VISIBLE);
			}
		}else{
			for (Map<String, Object> map : list) {
				addData(map);
				//添加占位图
				addEmptyView();
			}
		}
	}
	
	/**
	 * 描述：追加一页数据
	 * @param list
	 */
	private void addDatas(List<Map<String, Object>> list){
		// Appends without clearing. Rows from earlier pages already end with a spacer, so the
		// spacing stays even.
		for (Map<String, Object> map : list) {
			addData(map);
			//添加占位图
			addEmptyView();
		}
	}
	
	/**
	 * 
	 * 描述：添加单条数据
	 * @param map
	 */
	private void addData(Map<String,Object> map) {
		// Each entry carries a tpInfoForm map for the topic and a replyForms list for its replies,
		// read from the nested structure that KSJson.toMap returns.
		Map<String,Object> topic = (Map<String,Object>)map.get("tpInfoForm");
		List<Map<String, Object>> replys = (List<Map<String, Object>>)map.get("replyForms");
		
		//话题
		addTopicView(topic);
		//分割线
		addLineView();
		//评论
		String ciId = KSStringUtil.getString(topic.get("ciId"));
		String tpId = KSStringUtil.getString(topic.get("tpId"));
		addReplysView(ciId, tpId, replys);
	}
	/**
	 * 
	 * 描述：话题
	 * @param topic
	 */
	private void addTopicView(final Map<String,Object> topic) {
		KSLog.print("叮咛圈==与我相关 topic:"+topic);
		// The author data sits in the nested userInfo map; this same map is passed to the
		// other-user profile screen.
		final Map<String,Object> userInfo = (Map<String,Object>)topic.get("userInfo");
		final String userId = KSStringUtil.getString(userInfo.get("userId"));
		final String cPhoto = KSStringUtil.getString(userInfo.get("photo"));
		final String cNickname = KSStringUtil.getString(userInfo.get("nickName"));
		
		final String addTime = KSStringUtil.getStringDay(topic.get("tpAddTime"));
		final String cTpcontent = KSStringUtil.getString(topic.get("tpContent"));
		final String favours = KSStringUtil.getString(topic.get("tpFavours"));
		final int replys = KSStringUtil.getInt(topic.get("tpReplys"));
		final String tpPics = KSStringUtil.getString(topic.get("tpPics"));
		
		View view = LayoutInflater.from(context).inflate(R.layout.item_circle_topic, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
		TextView textTime = (TextView) view.findViewById(R.id.textTime);
		TextView textContent = (TextView) view.findViewById(R.id.textContent);
		GridView gridView = (GridView) view.findViewById(R.id.gridView);
		TextView textDelete = (TextView) view.findViewById(R.id.textDelete);
		final TextView textFavour = (TextView) view.findViewById(R.id.textFavour);
		TextView textReply = (TextView) view.findViewById(R.id.textReply);
		
		
		
		//点击话题跳转至详情界面
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				KSUIUtil.openActivity(context, topic, CircleTopicDetailActivity.class);
			}
		});
		
		ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
		
		textTitle.setText(cNickname);
		textTime.setText(addTime);
		textContent.setText(cTpcontent);
		// The adapter receives the raw tpPics string rather than a split list.
		gridView.setAdapter(new CircleTopicPhotosAdapter(context, tpPics));
		textDelete.setVisibility(View.GONE);
		textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
		// Liked state checks myId against the ids split from the favours string by string2List.
		// The count shown comes from the same split.
		if (KSStringUtil.string2List(favours).contains(myId)) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_on);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textFavour.setCompoundDrawables(drawable, null, null, null);
		} else {
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_off);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textFavour.setCompoundDrawables(drawable, null, null, null);
		}
		// 回复数
		textReply.setText(KSStringUtil.getStringWan(replys));
		
		
		//点击查看此用户资料
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When the author id equals myId, the own-profile screen opens with no extras;
				// otherwise the author map is passed along.
				if (userId.equals(myId)) {
					//我的个人资料
					KSUIUtil.openActivity(context, null, CircleUserinfoMyActivity.class);
				} else {
					//他人资料
					KSUIUtil.openActivity(context, userInfo, CircleUserinfoOtherActivity.class);
				}
			}
		});
		//点击查看此用户资料
		textTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (userId.equals(myId)) {
					//我的个人资料
					KSUIUtil.openActivity(context, null, CircleUserinfoMyActivity.class);
				} else {
					//他人资料
					KSUIUtil.openActivity(context, userInfo, CircleUserinfoOtherActivity.class);
				}
			}
		});
		//点击放大图片
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The photo URL list is rebuilt from tpPics at tap time. curIndex is the tapped
				// grid position, used as an index into that list.
				Map<String, Object> item = new HashMap<String, Object>();
				List<String> photos = new ArrayList<String>(); 
				List<String> pList = KSStringUtil.string2List(tpPics);
				for (String string : pList) {
					String path = KSStringUtil.getImageUrl(string);
					photos.add(path);
				}
				
				item.put("content", photos);
				item.put("curIndex", position);
				KSUIUtil.openActivity(context, item, KSShowPhotoActivity.class);
			}
		});
		//点赞
		textFavour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//联网点赞
				doHttpTopicFavour(textFavour, KSStringUtil.getString(topic.get("tpId")));
			}
		});
		// Rows are added to layoutContent in call order, so the sequence in addData decides where
		// this topic row sits.
		layoutContent.addView(view);
	}
	/**
	 * 描述：回复内容
	 * @param ciId
	 * @param tpId
	 * @param replys
	 */
	private void addReplysView(String ciId,String tpId, List<Map<String, Object>> replys) {
		KSLog.print("叮咛圈==与我相关 replys:"+replys);
		// Each reply becomes one row placed after the divider, in the order the server sent them.
		for (Map<String, Object> map : replys) {
			addReplyView(ciId,tpId,map);
		}
	}
	/**
	 * 描述：单条回复
	 * @param reply
	 */
	private void addReplyView(final String circleId,final String topicId,final Map<String,Object> reply){
		// reUserInfo is present when the reply answers another user; the title then names both
		// users.
		final Map<String,Object> userInfo = (Map<String,Object>)reply.get("userInfo");
		final Map<String,Object> reUserInfo = (Map<String,Object>)reply.get("reUserInfo");
		
		final String userId = KSStringUtil.getString(userInfo.get("userId"));
		final String cPhoto = KSStringUtil.getString(userInfo.get("photo"));
		String cNickname = KSStringUtil.getString(userInfo.get("nickName"));
		if (reUserInfo!=null) {
			// For example, nickName "Li" with a reUserInfo nickName of "Wang" gives the title "Li
			// 回复 Wang".
			cNickname += " 回复 "+KSStringUtil.getString(reUserInfo.get("nickName"));
		}
		final String addTime = KSStringUtil.getStringDay(reply.get("reAddTime"));
		final String reContent = KSStringUtil.getString(reply.get("reContent"));
		final String favours = KSStringUtil.getString(reply.get("reFavours"));
		
		
		View view = LayoutInflater.from(context).inflate(R.layout.item_circletopdetail, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
		TextView textTime = (TextView) view.findViewById(R.id.textTime);
		TextView textContent = (TextView) view.findViewById(R.id.textContent);
		final TextView textFavour = (TextView) view.findViewById(R.id.textFavour);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reads reFavours from the reply map at tap time, not the value captured when the
				// row was built. doHttpReplyFavour writes the newest string back into that map, so
				// the menu label matches the current state.
				String favours = KSStringUtil.getString(reply.get("reFavours"));
				String[] items;
				if (KSStringUtil.string2List(favours).contains(myId)) {
					items = new String[]{"取消点赞","回复"};
				} else {
					items = new String[]{"点赞","回复"};
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int which) {
						// Item 0 is the like or unlike entry, and item 1 opens the reply dialog.
						if (which==0) {
							//点赞跟取消点赞都是这个方法
							doHttpReplyFavour(textFavour,reply);
						} else {
							//弹出回复此评论人的输入框
							String nickName = KSStringUtil.getString(userInfo.get("nickName"));
							View inflate = LayoutInflater.from(context).inflate(R.layout.custom_dialog_reply, null);
							final EditText editText = (EditText) inflate.findViewById(R.id.editText);
							editText.setHint("回复["+nickName+"]的评论...");
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setView(inflate);
							builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									String content = KSStringUtil.getString(editText.getText());
									// userId here is the reply's author and is sent as reUserId,
									// so the new reply is addressed to them. Empty content is
									// rejected in doHttpReplyAdd.
									doHttpReplyAdd(circleId, topicId, userId, content);
								}
							});
							builder.setNegativeButton(R.string.comm_cancle, null);
							builder.create().show();
						}
					}
				});
				builder.create().show();
			}
		});
		
		//点击查看此用户资料
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (userId.equals(myId)) {
					//我的个人资料
					KSUIUtil.openActivity(context, null, CircleUserinfoMyActivity.class);
				} else {
					//他人资料
					KSUIUtil.openActivity(context, userInfo, CircleUserinfoOtherActivity.class);
				}
			}
		});
		//点击查看此用户资料
		textTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (userId.equals(myId)) {
					//我的个人资料
					KSUIUtil.openActivity(context, null, CircleUserinfoMyActivity.class);
				} else {
					//他人资料
					KSUIUtil.openActivity(context, userInfo, CircleUserinfoOtherActivity.class);
				}
			}
		});
		
		//点赞
		textFavour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//联网点赞
				doHttpReplyFavour(textFavour,reply);
			}
		});
		
		ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
		
		textTitle.setText(cNickname);
		textTime.setText(addTime);
		textContent.setText(reContent);
		
		if (KSStringUtil.string2List(favours).contains(myId)) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_on);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textFavour.setCompoundDrawables(drawable, null, null, null);
		} else {
			Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_off);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textFavour.setCompoundDrawables(drawable, null, null, null);
		}
		textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
		
		// The row's tag holds the reply map it was built from.
		view.setTag(reply);
		layoutContent.addView(view);
		
	}

	/**
	 * 描述：添加占位view
	 */
	private void addEmptyView(){
		View empty = new View(context);
		// Each spacer is a blank view 8 dp tall, converted to pixels by dip2px, and spans the full
		// width.
		empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, KSUIUtil.dip2px(context, 8)));
		layoutContent.addView(empty);
	}
	/**
	 * 
	 * 描述：话题里面的分割线
	 */
	private void addLineView(){
		View line = KSUIUtil.newLineHorizontal(context);
		layoutContent.addView(line);
	}
	/**
	 * Returns early when notNetwork reports true. reUserId is added only when it is not empty, so
	 * without it the post carries no addressee. On statusCode 8 it shows a toast and reloads page
	 * 1.
	 */
	private void doHttpReplyAdd(String circleId,String topicId,String reUserId,String reContent){
		if(notNetwork()) return;
		if (KSStringUtil.isEmpty(reContent)) {
			KSToast.showToast(context, "内容不能为空哦~");
		} else {
			RequestParams params = new RequestParams();
			params.put("userId", myId);
			params.put("ciId", circleId);
			params.put("tpId", topicId);
			params.put("reContent", reContent);
			if(KSStringUtil.isNotEmpty(reUserId)) params.put("reUserId",reUserId);
			
			KSHttp.post("/tongue/addReply.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						KSLog.print("叮咛圈==评论话题 object:"+response);
						Map<String,Object> resultMap = KSJson.toMap(response);
						int statusCode1 = KSStringUtil.getInt(resultMap.get("statusCode"));
						if (statusCode1 == 8) {
							KSToast.showToast(context, "评论成功！");
							autoReload();
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}
	/**
	 * 
	 * 描述：话题点赞
	 * @param textFavour
	 */
	private void doHttpTopicFavour(final TextView textFavour,String tpid){
		// Posts the topic id for the current user. On statusCode 8 the favours string in result
		// drives both the icon and the count shown.
		if(notNetwork()) return;
		RequestParams params = new RequestParams();
		params.put("userId", myId);
		params.put("tpId", tpid);
		KSHttp.post("/tongue/doFavoursTopic.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("叮咛圈==话题点赞 object:"+response);
					Map<String,Object> resultMap = KSJson.toMap(response);
					int statusCode1 = KSStringUtil.getInt(resultMap.get("statusCode"));
					if (statusCode1 == 8) {
						String favours = KSStringUtil.getString(resultMap.get("result"));
						if (KSStringUtil.string2List(favours).contains(myId)) {
							Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_on);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							textFavour.setCompoundDrawables(drawable, null, null, null);
						} else {
							Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_off);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							textFavour.setCompoundDrawables(drawable, null, null, null);
						}
						textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Sends the reply's reId. On statusCode 8 it updates the count and icon, and stores the
	 * returned string in the reply map under reFavours so later taps and the row menu see it.
	 */
	private void doHttpReplyFavour(final TextView textFavour,final Map<String,Object> reply){
		if(notNetwork()) return;
		RequestParams params = new RequestParams();
		params.put("userId", myId);
		params.put("reId", KSStringUtil.getString(reply.get("reId")));
		KSHttp.post("/tongue/doFavoursReply.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("叮咛圈==评论点赞 object:"+response);
					Map<String,Object> resultMap = KSJson.toMap(response);
					int statusCode1 = KSStringUtil.getInt(resultMap.get("statusCode"));
					if (statusCode1 == 8) {
						String favours = KSStringUtil.getString(resultMap.get("result"));
						textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
						reply.put("reFavours", favours);
						if (KSStringUtil.string2List(favours).contains(myId)) {
							Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_on);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							textFavour.setCompoundDrawables(drawable, null, null, null);
						} else {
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
	/**
	 * 描述：退出时清除“与我相关”的新消息标识
	 */
	@Override
	public void doBack(){
		// Acts only when the stored newWithme value is non-zero and some page has loaded.
		// super.doBack runs in every case.
		int newWithme = KSStringUtil.getInt(getAppData("newWithme"));
		if (newWithme!=0) {
			if (hasLoad) {
				//已加载过内容时，清除新消息标识
				RequestParams params = new RequestParams();
				params.put("userId", LocalFileImpl.getInstance().getLoginUserId(context));
				// The null handler means the response is not read. The local flag is removed and
				// the broadcast sent right after posting, without waiting for the server.
				KSHttp.post("/tongue/deleteWithme.htm", params, null);
				
				removeAppData("newWithme");
				
				KSUIUtil.sendBroadcast(context, "circle_withmesuccess", null);
			}
		}
		super.doBack();
	}
}

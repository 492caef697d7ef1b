/*
 * Shows the paged replies on one document, identified by docId, and lets the logged-in user post a
 * new reply or answer a chosen reply. onCreate reads docId and then loads page one through doHttp.
 * Pull-down reloads page one, and pull-up asks for the next page; each response updates curPage
 * and hasMore, which decide whether pull-up stays on. Tapping a row stores that author in reUserId
 * so the next post addresses them. A successful post stores the server result in data, which
 * doBack hands back with code 100.
 */
package com.jalsavel.semihealth.activity.onlineask;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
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
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 医生点评回复
 */
public class OnlineAskDoctorReplyActivity extends BaseActivity implements OnItemClickListener{
	
	private ListView mListView;
	private MyAdapter mAdapter;
	private PullToRefreshListView mPullToRefreshListView;
	private EditText editText;

	/**
	 * Taken from the incoming data map; every query and post is scoped to it.
	 */
	private String docId;
	/**
	 * Null or empty means the next post is a plain reply; otherwise it names the user being
	 * answered.
	 */
	private String reUserId;
	private String myId;
	/**
	 * The page the server last confirmed, so queryNextPage asks for curPage + 1.
	 */
	private int curPage;
	private boolean hasMore;
	/**
	 * Blocks a second post while one is in flight; onFinish clears it.
	 */
	private boolean isReplying = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_onlineask_doctor_reply);

		docId = KSStringUtil.getString(data.get("docId"));
		
		setTitle("评论详情");
		setItemRightText("取消");
		// The right-hand cancel item stays hidden until a row is tapped to pick a reply target.
		hideItemRightText();
		
		initView();
		initData();
	}
	
	private void initView(){
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		// Only pull-down is allowed at first; doHttp turns on pull-up once the server reports more
		// pages.
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
		
		mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(this);
		
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	queryFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	queryNextPage();
            }
        });
		
		editText = (EditText) findViewById(R.id.editText);
		findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doHttpReplyAdd();
			}
		});
	}
	
	private void initData(){
		myId = LocalFileImpl.getInstance().getLoginUserId(context);

		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		
		// When notNetwork() is true, no request is sent and the adapter shows its one placeholder
		// row.
		if(!notNetwork()){
			queryFirstPage();
		}
	}
	
	private void queryFirstPage(){
		RequestParams params = new RequestParams();
		params.put("docId", docId);
		params.put("curPage", "1");
		doHttp(params);
	}
	
	private void queryNextPage(){
		RequestParams params = new RequestParams();
		params.put("docId", docId);
		params.put("curPage", (curPage + 1)+"");
		doHttp(params);
	}
	
	/**
	 * Handles the first page and every later page; the server's curPage, not the requested one,
	 * decides whether the list is replaced or extended.
	 */
	private void doHttp(RequestParams params){
		KSHttp.post("/tongue/doctor/queryDoctorReplys.htm",
                params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							KSLog.print("医生评论==评论查询 object:"+response);
							
							Map<String, Object> results = KSJson.toMap(response);
							int statusCode2 = KSStringUtil.getInt(results.get("statusCode"));
							// Only a statusCode of 8 updates the pager state and the list; any
							// other value leaves both as they were.
							if(statusCode2 == 8){
								Map<String,Object> pager = (Map<String,Object>)results.get("result");
								curPage = KSStringUtil.getInt(pager.get("curPage"));
								int totalPage = KSStringUtil.getInt(pager.get("totalPage"));
								// Example: curPage 2 of totalPage 3 gives true, so pull-up stays
								// on; at page 3 of 3 it becomes false.
								hasMore = curPage < totalPage;
								
								List<Map<String, Object>> list =  (List<Map<String, Object>>)pager.get("curPageDatas");
								
								KSLog.print("医生评论==评论查询 curPage:"+curPage);
								KSLog.print("医生评论==评论查询 totalPage:"+totalPage);
								KSLog.print("医生评论==评论查询 list:"+list.size());
								
								// Page one replaces the data, so a reload after posting doesn't
								// duplicate rows; later pages are appended.
								if(curPage == 1){
									mAdapter.setDatas(list);
								}else{
									mAdapter.addDatas(list);
								}
							}
							
							// Runs even when the status is not 8, reusing the hasMore value from
							// the last good response.
							if(hasMore){
								mPullToRefreshListView.setMode(Mode.BOTH);
							}else{
								mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
							}
						} catch (Exception e) {
						}
					}
					@Override
					public void onFinish() {
						super.onFinish();
						// Runs after success or failure, so the refresh indicator always stops.
						mPullToRefreshListView.onRefreshComplete();
					}
				});
	}
	
	@Override
	public void actionBarClick(View v) {
		switch (v.getId()) {
		case R.id.barItemRightText:
			initReplayEditView();
			break;

		default:
			super.actionBarClick(v);
			break;
		}
	}
	
	/**
	 * 取消回复对方
	 */
	private void initReplayEditView(){
		// Clearing the target makes the next post a plain reply again.
		reUserId = null;
		editText.setHint(R.string.hint_reply);
		KSUIUtil.hideKeyboard(context, editText);
		hideItemRightText();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Subtracts one so the clicked list position maps to an index in the adapter data, taking
		// the first row of the list as a header row. The empty placeholder can't reach here
		// because isEnabled returns false for it.
		Map<String, Object> data = (Map<String, Object>) mAdapter.getItem(arg2-1);
		Map<String, Object> userInfo = (Map<String, Object>) data.get("userInfo");
		
		String userId = KSStringUtil.getString(userInfo.get("userId"));
		reUserId = userId;
		String nickName = KSStringUtil.getString(userInfo.get("nickName"));
		editText.setHint("回复[" + nickName + "]的评论...");
		
		KSUIUtil.showKeyboard(context, editText);
		showItemRightText();
	}
	
	private void doHttpReplyAdd(){
		// A tap while a post is pending only shows a toast, so the same text is not sent twice.
		if(isReplying){
			KSToast.showToast(context, "评论中，请稍后~");
		}else if(!notNetwork()){
			
			String reContent = KSStringUtil.getString(editText.getText());
			if(KSStringUtil.isEmpty(reContent)){
				KSToast.showToast(context, "内容不能为空哦~");
			}else{
				// Set before the request and cleared only in onFinish, so failures also unlock
				// sending.
				isReplying = true;
				RequestParams params = new RequestParams();
				params.put("userId", myId);
				params.put("docId", docId);
				params.put("reContent", reContent);
				// Sent only when a row was tapped, so plain replies carry no reUserId field.
				if(KSStringUtil.isNotEmpty(reUserId)){
					params.put("reUserId", reUserId);
				}
				
				KSHttp.post("/tongue/doctor/addDoctorReply.htm",
						params, new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								try {
									KSLog.print("医生评论==添加评论 object:"+response);
									
									Map<String, Object> results = KSJson.toMap(response);
									int statusCode2 = KSStringUtil.getInt(results.get("statusCode"));
									if(statusCode2 == 8){
										Map<String,Object> result = (Map<String,Object>)results.get("result");
										if(result != null){
											// A null result keeps the previous data, which doBack
											// still passes back.
											data = result;
										}
										KSToast.showToast(context, "评论成功！");
										editText.setText("");
										initReplayEditView();
										// Clears the input and reply target, then reloads page one
										// so the new reply appears from the server's list.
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
	
	@Override
	public void doBack() {
		// Passes data with request code 100 before the base back handling runs.
		KSUIUtil.finishActivityForResult(context, data, 100);
		super.doBack();
	}
	
	public class MyAdapter extends BaseAdapter{
		/**
		 * Starts empty, so getCount returns 1 and the placeholder row shows until the first page
		 * arrives.
		 */
		private List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		
		public void setDatas(List<Map<String, Object>> datas){
			// Replaces the list reference itself, so the next addDatas appends into the server's
			// list for page one.
			this.datas =  datas;
			notifyDataSetChanged();
		}
		
		public void addDatas(List<Map<String, Object>> datas){
			this.datas.addAll(datas);
			notifyDataSetChanged();
		}
		
		public List<Map<String, Object>> getDatas(){
			return datas;
		}
		
		@Override
		public int getCount() {
			// An empty list still reports one row so the placeholder can be drawn. Example: 0
			// items gives 1 row; 5 items gives 5.
			return getDatas().size() == 0 ? 1 : getDatas().size();
		}

		@Override
		public int getViewTypeCount() {
			// Two types keep recycled placeholder views and reply views apart.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Every position gets the same type, since the list is either all placeholder or all
			// replies.
			return getDatas().size() == 0 ? 0 : 1;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Disables the placeholder so taps on it never reach onItemClick.
			return getDatas().size() == 0 ? false : super.isEnabled(position);
		}
		
		@Override
		public Object getItem(int arg0) {
			return datas.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int curType = getItemViewType(position);
			
			// Type 0 is the placeholder, which shows either an empty-list hint or a retry link,
			// depending on the network.
			if(curType == 0){
				if(convertView == null){
			        convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_noresult, parent, false);
				}
				
				TextView textAlert = KSViewHolder.get(convertView, R.id.textAlert);
				TextView textConn = KSViewHolder.get(convertView, R.id.textConn);
				
				if(KSUIUtil.isNetworkConnected(context)){
					textAlert.setVisibility(View.VISIBLE);
					textConn.setVisibility(View.GONE);
					
					textAlert.setText("抢个沙发先~");
				}else{
					textAlert.setVisibility(View.GONE);
					textConn.setVisibility(View.VISIBLE);
					
					textConn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(!KSUIUtil.isNetworkConnected(context)){
								KSToast.showToast(context, getString(R.string.alert_network_toast));
							}else{
								// Starts the pull-to-refresh state, which drives the pull-down
								// listener and so reloads page one.
								mPullToRefreshListView.setRefreshing();
							}
						}
					});
				}
			}else{
				Map<String, Object> data = datas.get(position);
				Map<String, Object> userInfo = (Map<String, Object>) data.get("userInfo");
				Map<String, Object> reUserInfo = (Map<String, Object>) data.get("reUserInfo");
				
				String cPhoto = KSStringUtil.getString(userInfo.get("photo"));
				String cNickname = KSStringUtil.getString(userInfo.get("nickName"));
				// Rows that answer someone show both names, for example "A 回复 B"; plain replies
				// show only the author.
				if(reUserInfo != null){
					cNickname += " 回复 " + KSStringUtil.getString(reUserInfo.get("nickName"));
				}
				String addTime = KSStringUtil.getStringDay(data.get("reAddTime"));
				String reContent = KSStringUtil.getString(data.get("reContent"));
				
				if(convertView == null){
			        convertView = LayoutInflater.from(context).inflate(R.layout.item_onlineask_doctor_reply, parent, false);
				}
				
				ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
				TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
				TextView textTime = KSViewHolder.get(convertView, R.id.textTime);
				TextView textContent = KSViewHolder.get(convertView, R.id.textContent);
				
				// Loads the author's photo into the row, with a placeholder drawable until it
				// arrives.
				ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView,
						KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());

				textTitle.setText(cNickname);
				textTime.setText(addTime);
				textContent.setText(reContent);
			}
			
			return convertView;
		}
	}
}

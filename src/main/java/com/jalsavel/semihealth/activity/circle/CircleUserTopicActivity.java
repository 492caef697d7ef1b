/*
 * Lists one user's circle topics in a pull-to-refresh list, fetched page by page from
 * /tongue/queryTopics.htm. onCreate picks the user: the logged-in one when no data was passed in,
 * otherwise data's userId. It then builds the view and adapter, and listens for topic publish and
 * delete broadcasts, which reload page 1. Pull gestures and the retry link all go through
 * queryFirstPage or queryNextPage into doHttp, whose reply sets curPage and hasMore; these two
 * decide the next page number and whether pull-up is enabled. A long press opens a
 * copy/like/delete menu whose like and delete actions are handed to the adapter.
 */
package com.jalsavel.semihealth.activity.circle;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.adapter.CircleMyTopicListViewAdapter;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class CircleUserTopicActivity extends BaseActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private CircleMyTopicListViewAdapter mAdapter;
	private String userId;
	/**
	 * Page number the server last reported; queryNextPage asks for curPage+1, so after a reply
	 * with curPage 2 the next pull-up requests page 3.
	 */
	private int curPage;
	//是否还有下一页
	private boolean hasMore;
	private BroadcastReceiver receiver;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_circle_usertopic);
    	// With no data the screen shows the logged-in user's own topics. With data it shows data's
    	// userId and picks the title by gender: "1" gives the "her" title, and any other value,
    	// empty included, gives the "his" title.
    	if(data==null){
    		userId = KSStringUtil.getString(getUser_2().get("userId"));
    		setTitle("我的文章");
    	}else{
    		userId = KSStringUtil.getString(data.get("userId"));
    		String gender = KSStringUtil.getString(data.get("gender"));
    		if("1".equals(gender)){
    			setTitle("她的文章");
    		}else{
    			setTitle("他的文章");
    		}
    	}
		initView();
    	initData();
    	// Publishing or deleting a topic elsewhere sends one of these actions; both reload from
    	// page 1, so the list and the paging state start over.
    	receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				KSLog.print(TAG, "收到广播 action:"+action);
				if("circle_topicpublishsuccess".equals(action)){
					queryFirstPage();
				}else if("circle_topicdeletesuccess".equals(action)){
					queryFirstPage();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("circle_topicpublishsuccess");
		filter.addAction("circle_topicdeletesuccess");
		registerReceiver(receiver, filter);
    }
	
	/**
	 * The receiver is released in finish() and in onDestroy(). The catch covers unregisterReceiver
	 * throwing when the receiver is already unregistered, e.g. after finish() has run.
	 */
	@Override
	public void finish() {
		try{
			unregisterReceiver(receiver);
		}catch(Exception e){}
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		try{
			unregisterReceiver(receiver);
		}catch(Exception e){}
		super.onDestroy();
	}
	
	private void initView(){
		mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.pullToRefreshListView);
		// Starts with pull-down only; doHttp switches to BOTH once the server reports more pages.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				queryFirstPage();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				queryNextPage();
			}
		});
	}
	
	private void initData(){
		// With no data the adapter reports one row of its own view type, the placeholder, and
		// disables it so it can't be clicked; otherwise count, type and enabled state come from
		// the real data.
		mAdapter = new CircleMyTopicListViewAdapter(context){
			public int getCount() {
				// For example, 0 topics gives a count of 1 (the placeholder), and 5 topics gives
				// 5.
				return getDatas().size()==0?1:getDatas().size();
			}
			public int getViewTypeCount() {
				return 2;
			}
			public int getItemViewType(int position) {
				return getDatas().size()==0?0:1;
			}
			public boolean isEnabled(int position) {
				return getDatas().size()==0?false:super.isEnabled(position);
			}
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = null;
				int curType = getItemViewType(position);
				if(curType==0){
					String gender="";
					if(convertView==null)convertView = LayoutInflater.from(CircleUserTopicActivity.this.context).inflate(R.layout.item_plan_noresult, parent, false);
						TextView textAlert = KSViewHolder.get(convertView, R.id.textAlert);
						TextView textConn = KSViewHolder.get(convertView, R.id.textConn);
						// Online, the placeholder shows the no-articles text; offline, it shows a
						// link that starts a refresh when tapped, or toasts if the network is
						// still down.
						if(KSUIUtil.isNetworkConnected(CircleUserTopicActivity.this.context)){
							textAlert.setVisibility(View.VISIBLE);
							textConn.setVisibility(View.GONE);
						}else{
							textAlert.setVisibility(View.GONE);
							textConn.setVisibility(View.VISIBLE);
							textConn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if(!KSUIUtil.isNetworkConnected(CircleUserTopicActivity.this.context)){
										KSToast.showToast(CircleUserTopicActivity.this.context, getString(R.string.alert_network_toast));
										return;
									}else{
										mPullToRefreshListView.setRefreshing(); queryFirstPage();
									}
								}
							});
						}
						// Picks the wording by the same rule as the title in onCreate: own topics,
						// then gender "1" versus anything else.
						if(CircleUserTopicActivity.this.data==null){
							textAlert.setText("还没有发表过文章！");
						}else{
							gender = KSStringUtil.getString(CircleUserTopicActivity.this.data.get("gender"));
							if("1".equals(gender)){
								textAlert.setText("她还没有发表过文章！");
							}else{
								textAlert.setText("他还没有发表过文章！");
							}
						}
					view = convertView;
				}else{
					view = super.getView(position, convertView, parent);
				}
				return view;
			}
		};
		mListView.setAdapter(mAdapter);
		// Offline, no refresh is started and the placeholder offers the retry link. Online,
		// 300 ms later the header shows and page 1 is asked for.
		if(KSUIUtil.isNetworkConnected(context)){
			mPullToRefreshListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullToRefreshListView.setRefreshing(); queryFirstPage();
				}
			}, 300L);
		}
	}
	
	private void queryFirstPage(){
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("curPage", "1");
		doHttp(params);
    }
	
	private void queryNextPage(){
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("curPage", ""+(curPage+1));
		doHttp(params);
    }
	
	/**
	 * Shared by both page queries; only this response handler updates curPage, hasMore and the
	 * adapter's data.
	 */
	private void doHttp(RequestParams params){
		KSHttp.post("/tongue/queryTopics.htm", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int status, Header[] headers, JSONObject object) {
				super.onSuccess(status, headers, object);
				try{
					KSLog.print("叮咛圈==用户话题数 object:"+object);
					Map<String,Object> map = KSJson.toMap(object);
					int statusCode = KSStringUtil.getInt(map.get("statusCode"));
					// Only a statusCode of 8 changes the paging state or the data. Any other code
					// leaves them as they were, and the mode below is then reapplied from the
					// previous hasMore.
					if(statusCode==8){
						Map<String,Object> pager = (Map<String,Object>)map.get("result");
						CircleUserTopicActivity.this.curPage=KSStringUtil.getInt(pager.get("curPage"));
						int totalPage=KSStringUtil.getInt(pager.get("totalPage"));
						// For example, curPage 2 of totalPage 3 leaves hasMore true and enables
						// pull-up; curPage 3 of 3 makes it false and turns pull-up off.
						CircleUserTopicActivity.this.hasMore = curPage<totalPage;
						List<Map<String,Object>> list = (List<Map<String,Object>>)pager.get("curPageDatas");
						KSLog.print("叮咛圈==用户话题数 curPage:"+curPage);
						KSLog.print("叮咛圈==用户话题数 totalPage:"+totalPage);
						KSLog.print("叮咛圈==用户话题数 list:"+list.size());
						// Page 1 replaces the list, so a refresh after a publish or delete drops
						// stale rows; later pages are appended.
						if(CircleUserTopicActivity.this.curPage==1){
							mAdapter.setDatas(list);
						}else{
							mAdapter.addDatas(list);
						}
					}
					// Exceptions while reading the reply skip this step too, so the mode stays as
					// it was.
					if(hasMore){
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					}else{
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				}catch(Exception e){
					
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				mPullToRefreshListView.onRefreshComplete();
			}
		});
	}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    	if(mAdapter.getCount()==0&&position==1)return;
    	// List positions run one ahead of adapter indexes, so list position 1 reads the adapter's
    	// first topic.
    	Map<String,Object> obj = (Map<String,Object>)mAdapter.getItem(position-1);
    	KSUIUtil.openActivity(context, obj, CircleTopicDetailActivity.class);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
    	final Map<String,Object> obj = (Map<String,Object>)mAdapter.getItem(position-1);
    	// Author of the pressed topic, shadowing the field. The third menu item, delete, is
    	// offered only when this matches the logged-in user.
    	final String userId = KSStringUtil.getString(((Map<String,Object>)obj.get("userInfo")).get("userId"));
    	String[] items;
    	final String loginUserId = LocalFileImpl.getInstance().getLoginUserId(context);
        if (userId.equals(loginUserId)) {  
            items = new String[] { "复制", "点赞", "删除" };  
        } else {
        	items = new String[] { "复制", "点赞" };  
        }  
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which follows the items array: 0 is copy and 1 is like. Any other index can only
				// be delete, since only the owner's menu has a third entry.
				if(which==0){
					String content = KSStringUtil.getString(obj.get("tpContent"));
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(content);
					KSToast.showToast(context, "已复制");
	        	}else if(which==1){
	        		mAdapter.doHttpFavour(obj);
	        	}else{
	        		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    			builder.setTitle(R.string.comm_kstip);
	    			builder.setMessage("是否确定删除该话题？");
	    			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface arg0, int arg1) {
	    					String topicId = KSStringUtil.getString(obj.get("tpId"));
	    					// Deletion goes through the adapter with the topic author's id, the
	    					// topic id and the long-pressed list position.
	    					mAdapter.doHttpDelete(userId, topicId, position);
						}
	    			});
	    			builder.setNegativeButton(R.string.comm_cancle, null);
	    			builder.create().show();
	        	}
			}
    	});
    	builder.create().show();
    	return true;
	}

    
}

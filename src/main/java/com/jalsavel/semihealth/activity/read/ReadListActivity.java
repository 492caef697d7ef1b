/*
 * Shows a paged list of reading entries for one typeId, filled first from a local cache and then
 * from queryRead.htm. initData loads the cached rows and skips the network while that cache is
 * under five minutes old; otherwise queryFirstPage sends a request. doHttp's handler stores
 * curPage and hasMore, then either replaces and re-caches the rows on page 1 or appends later
 * pages. It also switches the pull mode so pull-up paging through queryNextPage is offered only
 * while more pages remain. Tapping a row opens ReadDetailActivity, and its result is merged back
 * into the row with the same id.
 */
package com.jalsavel.semihealth.activity.read;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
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
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

//阅读==列表
public class ReadListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Wraps mListView. Its mode decides whether pull-up paging is offered, and it must be told
	 * onRefreshComplete after every request.
	 */
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private MyAdapter mAdapter;
	
	/**
	 * Page number from the last successful reply. queryNextPage asks for curPage+1, so the value
	 * only means something after a reply. It is 0 before any reply, but pull-up is not enabled
	 * until a reply arrives.
	 */
	private int curPage;
	/**
	 * True when the last handled reply had curPage < totalPage. It is read after every reply to
	 * pick the pull mode.
	 */
	private boolean hasMore;
	
	private int typeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_list);
		// Both the title and typeId come from the passed-in data map, so without that map there is
		// nothing to show and the activity closes at once.
		if(data == null){finish();return;}
		String title = KSStringUtil.getString(data.get("title"));
		setTitle(title);
		
		// typeId is both the request parameter and the cache key, so the same value must reach the
		// queries and the cache calls. Without a typeId in the data, all types (-1) are listed.
		typeId = data.containsKey("typeId") ? KSStringUtil.getInt(data.get("typeId")) : -1;
		// initView must run before initData, because initData sets the adapter on mListView.
		initView();
		initData();
	}
	
	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		// Starts with pull-down only. doHttp widens this to BOTH once a reply shows further pages.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(this);
		
		// OnRefreshListener2 gives separate callbacks: pull-down reloads page 1 and pull-up loads
		// the next page.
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
	
	@SuppressWarnings("unchecked")
	private void initData() {
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		
		//取出本地缓存数据
		Map<String,Object> cache = LocalFileImpl.getInstance().getReadList(context, typeId);
		// The cache map holds cacheTime and cacheList as written by doHttp for the same typeId.
		String cacheTime = KSStringUtil.getString(cache.get("cacheTime"));
		List<Map<String,Object>> cacheList = (List<Map<String,Object>>)cache.get("cacheList");
		// An empty or missing cached list shows nothing and falls through to the network check.
		if(cacheList != null && cacheList.size() > 0){
			mAdapter.setDatas(cacheList);
			Date now = new Date();
			Date cacheDate = KSStringUtil.stringToDate(cacheTime);
			long distance = now.getTime() - cacheDate.getTime();
			// Cached rows younger than 5*60*1000 = 300000 ms are used as they are. A cache written
			// 3 minutes ago gives 180000 and returns without a request. One written 6 minutes ago
			// gives 360000 and goes on to queryFirstPage, and the old rows stay visible until the
			// reply arrives.
			if(distance < 5*60*1000){
				return;
			}
		}
		
		//判断网络
		if(notNetwork()){
			// When notNetwork() is true, any cached rows stay shown and no request is sent.
			return;
		}
		
		queryFirstPage();
	}
	
	private void queryFirstPage() {
		RequestParams params = new RequestParams();
		// Page 1 both refreshes the list and rewrites the cache in doHttp.
		params.put("curPage", "1");
		params.put("typeId", typeId+"");
		doHttp(params);
	}
	
	private void queryNextPage() {
		RequestParams params = new RequestParams();
		params.put("typeId", typeId+"");
		// curPage holds the page of the last reply, so after page 2 this asks for page 3.
		params.put("curPage", (curPage+1)+"");
		doHttp(params);
	}
	
	private void doHttp(RequestParams params) {
		// Every page goes through this one endpoint, and the curPage and typeId in params decide
		// what comes back.
		KSHttp.post("/tongue/read/queryRead.htm", params, new JsonHttpResponseHandler(){
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("健康说==查询 object:"+response);
					Map<String, Object> map = KSJson.toMap(response);
					int status = KSStringUtil.getInt(map.get("statusCode"));
					// Only statusCode 8 changes the rows, curPage or hasMore. Any other code
					// leaves them as they were.
					if(status == 8){
						Map<String,Object> pager = (Map<String, Object>) map.get("result");
						curPage = KSStringUtil.getInt(pager.get("curPage"));
						int totalPage = KSStringUtil.getInt(pager.get("totalPage"));
						// Example: curPage 2 with totalPage 3 gives true, while curPage 3 with
						// totalPage 3 gives false, and so does a reply with totalPage 0.
						hasMore = curPage < totalPage ? true : false;
						List<Map<String,Object>> list = (List<Map<String, Object>>) pager.get("curPageDatas");
						
						KSLog.print("健康说==查询 curPage:"+curPage);
						KSLog.print("健康说==查询 totalPage:"+totalPage);
						KSLog.print("健康说==查询 list:"+list.size());
						
						// Page 1 replaces the rows and becomes the new cache, stamped with the
						// current time that initData later checks against its five-minute limit.
						// Other pages are only appended and never cached.
						if(curPage == 1){
							mAdapter.setDatas(list);
							
							//缓存数据
							Map<String,Object> cache = new HashMap<String,Object>();
							cache.put("cacheTime", KSStringUtil.getCurrentDate());
							cache.put("cacheList", list);
							LocalFileImpl.getInstance().saveReadsList(context, cache, typeId);
						}else{
							mAdapter.addDatas(list);
						}
					}
					// Runs for every reply, so with a non-8 status the mode follows the hasMore
					// left by an earlier reply.
					if(hasMore){
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					}else{
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} catch (Exception e) {
					// Missing keys or a failed cast end up here. The rows and mode stay as they
					// were, and onFinish still stops the refresh indicator.
					KSLog.printException("健康说==查询出错", e);
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// Called on success and on failure alike, so the pull indicator does not keep
				// spinning.
				mPullToRefreshListView.onRefreshComplete();
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter index is one less than the list position because the pull-to-refresh list
		// puts a header row at position 0.
		Map<String, Object> obj = (Map<String, Object>) mAdapter.getItem(position-1);
		// The row's map is handed to the detail screen as its data, and the answer comes back
		// through onActivityResult.
		KSUIUtil.openActivityForResult(context, obj, ReadDetailActivity.class);
	}
	
	/** 接收阅读详情的回传 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 400 (ReadDetailActivity's doBack) carries the changed item under "data". It is merged into the first row with
		// the same id, and any other rows are left untouched.
		if (resultCode == 400) {
			try {
				Map<String, Object> obj = (Map<String, Object>) data.getSerializableExtra("data");
				String readId = KSStringUtil.getString(obj.get("id"));
				for (Map<String, Object> item : mAdapter.getDatas()) {
					String id = KSStringUtil.getString(item.get("id"));
					if (readId.equals(id)) {
						item.putAll(obj);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			} catch (Exception e) {
				KSLog.printException("onActivityResult出错", e);
			}
		}
	}
	
	/**
	 * Holds the rows as maps taken straight from the server reply or the cache. setDatas keeps the
	 * given list itself, so later addDatas calls append to that same list object.
	 */
	private class MyAdapter extends BaseAdapter{
		
		private List<Map<String,Object>> datas;
		
		public MyAdapter() {
			datas = new ArrayList<Map<String,Object>>();
		}
		
		public List<Map<String, Object>> getDatas() { 
			return datas; 
		}
		
		public void setDatas(List<Map<String, Object>> datas) { 
			this.datas = datas; notifyDataSetChanged(); 
		}

		public void addDatas(List<Map<String, Object>> datas) { 
			this.datas.addAll(datas); notifyDataSetChanged(); 
		}
		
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
			String title = KSStringUtil.getString(obj.get("title"));
			String image = KSStringUtil.getString(obj.get("image"));
			String remark = KSStringUtil.getString(obj.get("remark"));
			String time = KSStringUtil.getString(obj.get("addTime"));
			
			if (convertView == null) {
				// Only new views are inflated; recycled ones are refilled below, and
				// KSViewHolder.get looks up their children.
				convertView = LayoutInflater.from(context).inflate(R.layout.item_read_comm, parent, false);
			}
			ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
			TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
			TextView textDesc = KSViewHolder.get(convertView, R.id.textDesc);
			TextView textTime = KSViewHolder.get(convertView, R.id.textTime);
			
			ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(image), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_food), new UserImageLoadingListener());
			textTitle.setText(title);
			textDesc.setText(remark);
			// addTime is parsed into a Date and shown only as month and day in MM-dd form, such as
			// 03-15.
			textTime.setText(KSStringUtil.getDateStr(KSStringUtil.stringToDate(time), "MM-dd"));
			return convertView;
		}
	}
	
}

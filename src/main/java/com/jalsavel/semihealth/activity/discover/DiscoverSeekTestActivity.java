/*
 * Shows the disease self-test catalogue as an expandable list: each test type is a group and its
 * tests are the children. initData draws the locally cached list first and skips the network when
 * that cache is under 24 hours old. Otherwise it calls doHttp, which is also what a pull-down
 * runs. A successful reply replaces results, redraws it through reloadData and saves it back to
 * the cache with the current time. reloadData rebuilds the parallel groups and childs lists that
 * MyAdapter reads, optionally filtering tests by name. Tapping a test opens its detail screen with
 * that test's map.
 */
package com.jalsavel.semihealth.activity.discover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class DiscoverSeekTestActivity extends BaseActivity implements ExpandableListView.OnChildClickListener{
	private PullToRefreshExpandableListView mPullToRefreshListView;
	private ExpandableListView mListView;
	private MyAdapter adapter;
	/**
	 * Groups and childs are parallel: entry i of groups holds the type name whose tests are in
	 * entry i of childs.
	 */
	private List<Map<String,Object>> groups;
	private List<List<Map<String,Object>>> childs;
	/**
	 * The last full, unfiltered list from the cache or server, kept so it can be redrawn without
	 * another request.
	 */
	private List<Map<String,Object>> results;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover_seektest);
		this.setTitle("疾病自测");
		this.initView();
		this.initData();
	}
	
	//控件初始化
	private void initView(){
		mPullToRefreshListView = (PullToRefreshExpandableListView)findViewById(R.id.pullToRefreshExpandableListView);
        // 设置为仅支持下拉刷新
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setOnChildClickListener(this);
		// A pull-down always goes to the server, bypassing the cache-age check in initData.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				doHttp();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				
			}
		});
	}
	
	//数据初始化
	private void initData(){
		// Both lists exist before the adapter is attached, because the adapter reads their sizes
		// as soon as the list asks.
		groups = new ArrayList<Map<String,Object>>();
		childs = new ArrayList<List<Map<String,Object>>>();
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		Map<String,Object> resultMap = LocalFileImpl.getInstance().getDiscoverSeekTestList(context);
		String cacheTime = KSStringUtil.getString(resultMap.get("cacheTime"));
		List<Map<String,Object>> cacheList = (List<Map<String,Object>>)resultMap.get("cacheList");
		if(cacheList != null && cacheList.size() > 0){
			results = cacheList;
			reloadData(results, null);
			// 86400000 ms is 24 hours: a cache saved 10 hours ago (36,000,000 ms) returns here
			// with no request, while one saved 30 hours ago falls through to the network. An empty
			// cache skips this check entirely.
			if((new Date().getTime()-KSStringUtil.stringToDate(cacheTime).getTime()) < 86400000 ){
				return;
			}
		}
		// When offline with no fresh cache, nothing is requested and the list shows only the
		// cached data, if any.
		if(!notNetwork()){
			doHttp();
		}
	}
	
	private void doHttp(){
		String url = "/app/diseasetest/queryall.htm";
		KSHttp.post(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
		 		super.onSuccess(statusCode, headers, response);
		 		try {
		 			KSLog.print("疾病自测==查询 object:"+response);
		 			Map<String,Object> resultMap = KSJson.toMap(response);
		 			int responseCode = KSStringUtil.getInt(resultMap.get("statusCode"));
		 			if (responseCode == 8) {
						// The new list is drawn unfiltered (searchWord null) and then cached with
						// the current time, which restarts the 24-hour window.
						results = (List<Map<String,Object>>)resultMap.get("result");
						reloadData(results, null);
						Map<String,Object> cacheMap = new HashMap<String,Object>();
						cacheMap.put("cacheTime", KSStringUtil.getCurrentDate());
						cacheMap.put("cacheList", results);
						LocalFileImpl.getInstance().saveDiscoverSeekTestList(context, cacheMap);
					}
		 		} catch (Exception e) {
				}
			}
			@Override
			public void onFinish(){
				super.onFinish();
				mPullToRefreshListView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Clears both lists and refills them from result in the same order, so the two stay aligned; a
	 * null result leaves the list empty.
	 */
	public void reloadData(List<Map<String,Object>> result,String searchWord){
		groups.clear();
		childs.clear();
		if(result != null){
			for(Map<String, Object> map : result){
				String typeName = KSStringUtil.getString(map.get("typeName"));
				List<Map<String,Object>> childList = (List<Map<String,Object>>)map.get("diseaseTests");
				HashMap<String,Object> h = new HashMap<String,Object>();
				h.put("typeName", typeName);
				// With a non-empty searchWord, only tests whose testName contains it (a
				// case-sensitive substring) are kept, and a type with no match is left out of both
				// lists. For example, searching "血" keeps only the types with a matching test.
				if(searchWord != null && !"".equals(searchWord)){
					List<Map<String,Object>> showChildList = new ArrayList<Map<String,Object>>();
					for(Map<String,Object> child : childList){
						String childName = KSStringUtil.getString(child.get("testName"));
						if(childName.contains(searchWord) == true){
							showChildList.add(child);
						}
					}
					if(showChildList.size() > 0){
						groups.add(h);
						childs.add(showChildList);
					}
				}else{
					groups.add(h);
					childs.add(childList);
				}
			}
			//展开第一组
			mListView.expandGroup(0);
		}
		// Called in every case, so the adapter sees the cleared or rebuilt lists.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The child map itself, holding testName and the test's other fields, is what the detail
		// screen receives.
		Map<String,Object> child = (Map<String, Object>) adapter.getChild(groupPosition, childPosition);
		this.openActivity(context, child, DiscoverSeekTestDetailsActivity.class);
		return false;
	}
	
	private class MyAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return groups.size();
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			int childCount = 0;
			// Returns 0 while childs is still empty instead of indexing into it.
			if (childs.size() != 0 && groupPosition >= 0) {
				childCount = childs.get(groupPosition).size();
			}
			return childCount;
		}
		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childs.get(groupPosition).get(childPosition);
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Rows are inflated only when the list offers no recycled view; otherwise the old view
			// is refilled.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.item_expandgroup, null);
			}
			Map<String,Object> data = (Map<String,Object>)this.getGroup(groupPosition);
			TextView name = (TextView)convertView.findViewById(R.id.name);
			ImageView icon = (ImageView)convertView.findViewById(R.id.arrow);
			name.setText(data.get("typeName").toString());
			if (isExpanded) {
				icon.setImageResource(R.drawable.arrow_up);
			} else {
				icon.setImageResource(R.drawable.arrow_down);
			}
			return convertView;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.item_expandchild, null);
			}
			Map<String,Object> data = (Map<String,Object>)this.getChild(groupPosition, childPosition);
			ImageView line = (ImageView)convertView.findViewById(R.id.line);
			// The divider is hidden above the first test in each group and shown above every later
			// one; both states are set because views are reused.
			if(childPosition == 0){
				line.setVisibility(View.INVISIBLE);
			}else{
				line.setVisibility(View.VISIBLE);
			}
			TextView name = (TextView)convertView.findViewById(R.id.name);
			name.setText(data.get("testName").toString());
			return convertView;
		}
	}
	
}

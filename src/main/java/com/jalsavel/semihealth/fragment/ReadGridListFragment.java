/*
 * Shows one category of reading articles, chosen by typeId, as a pull-to-refresh grid of image
 * tiles. initData shows the cached page 1 for that type and queries page 1 only when that cache is
 * empty or at least 5 minutes old. Pull-down and autoRefresh also ask for page 1, and pull-up asks
 * for the page after curPage. doHttp handles every reply: on statusCode 8 it clears this type's
 * new-content flag, replaces or appends rows, rewrites the cache when the page is 1, and enables
 * pull-up while pages remain. Tapping a tile opens its detail screen and records its id in the
 * read_ids preference.
 */
package com.jalsavel.semihealth.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.read.ReadDetailActivity;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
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

/**
 * The no-argument constructor leaves typeId at 0. Android recreates the fragment through it;
 * typeId is then restored from the saved state.
 */
@SuppressLint("ValidFragment")
public class ReadGridListFragment extends BaseFragment implements AdapterView.OnItemClickListener{

	/**
	 * Category sent with every query; it is also the key for the local cache and for the
	 * activity's newRead flag.
	 */
	private int typeId;
	public ReadGridListFragment(){
		// Stores the grid layout id in the inherited resId field; both constructors set the same
		// layout.
		resId = R.layout.fragment_read_gridlist;
	}
	
	public ReadGridListFragment(int typeId){
		resId = R.layout.fragment_read_gridlist;
		this.typeId = typeId;
	}

	private GridView mGridView;
	private MyAdapter mAdapter;
	private PullToRefreshGridView mPullToRefreshgGridView;
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a fragment rebuilt through the no-argument constructor gets its category
		// back in onActivityCreated.
		outState.putInt("typeId", typeId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null){
			typeId = savedInstanceState.getInt("typeId", typeId);
		}
		// initView must come first, because initData needs mGridView to hold the adapter.
		initView();
		initData();
	}
	
	private void initView(){
		mPullToRefreshgGridView = (PullToRefreshGridView)getView().findViewById(R.id.pullToRefreshGridView);
		// Pull-down only until a reply reports that more pages exist.
		mPullToRefreshgGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mGridView = mPullToRefreshgGridView.getRefreshableView();
		mGridView.setOnItemClickListener(this);
		// Pull down reloads page 1; pull up, offered only in BOTH mode, asks for curPage + 1.
		mPullToRefreshgGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				queryFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				queryNextPage();
			}
		});
	}
	
	private void initData(){
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		//首先加载缓存数据
		Map<String,Object> cache = LocalFileImpl.getInstance().getReadList(getActivity(),typeId);
		// cacheTime is the date string doHttp stored with the last page 1; cacheList holds its
		// rows.
		String cacheTime = KSStringUtil.getString(cache.get("cacheTime"));
		List<Map<String,Object>> cacheList = (List<Map<String,Object>>)cache.get("cacheList");
		if(cacheList != null && cacheList.size()>0){
			mAdapter.setDatas(cacheList);
			//缓存未超过5分钟则不再从网络加载
			Date cacheDate = KSStringUtil.stringToDate(cacheTime);
			long diffTime = new Date().getTime() - cacheDate.getTime();
			// 300000 ms is 5 minutes. Example: a cache saved 2 minutes ago gives 120000, so the
			// method returns and no request is sent.
			if( diffTime < 300000L ){
				return;
			}
		}
		//没有缓存数据或缓存已过期,直接从网络上查询
		queryFirstPage();
	}
	
	/**
	 * Refreshes only when the cache is empty or at least 5 minutes old, there has been no
	 * successful query yet, and the network is up. setRefreshing only shows the header (the
	 * pull-to-refresh library calls the listener only for a pull by hand), so page 1 is asked for here.
	 */
	public void autoRefresh(){
		Map<String,Object> cache = LocalFileImpl.getInstance().getReadList(getActivity(),typeId);
		String cacheTime = KSStringUtil.getString(cache.get("cacheTime"));
		List<Map<String,Object>> cacheList = (List<Map<String,Object>>)cache.get("cacheList");
		// Example: a cache saved 6 minutes ago gives 360000 >= 300000, so a refresh is allowed
		// even though rows are shown.
		if(cacheList == null || cacheList.size() == 0 || (new Date().getTime()-KSStringUtil.stringToDate(cacheTime).getTime()) >= 300000L){
			if(!isRefresh && KSUIUtil.isNetworkConnected(getActivity())){
				mPullToRefreshgGridView.setRefreshing(); queryFirstPage();
			}
		}
	}
	
	/**
	 * Page number the server last returned; queryNextPage asks for the page after it.
	 */
	private int curPage;
	private boolean hasMore;
	/**
	 * Set by the first reply with statusCode 8 and not cleared in this class; autoRefresh checks
	 * it.
	 */
	private boolean isRefresh;
	private void queryFirstPage(){
		RequestParams params = new RequestParams();
		params.put("curPage", "1");
		params.put("typeId", ""+typeId);
		doHttp(params);
	}
	
	private void queryNextPage(){
		RequestParams params = new RequestParams();
		params.put("typeId",""+typeId);
		// Example: after page 2 has loaded, this asks for page 3.
		params.put("curPage", ""+(curPage+1));
		doHttp(params);
	}
	
	private void doHttp(RequestParams params){
		KSHttp.post("/tongue/read/queryRead.htm", params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject timeline) {
				super.onSuccess(statusCode, headers, timeline);
				try{
					KSLog.print("健康说==查询 object:"+timeline);
					Map<String,Object> map = KSJson.toMap(timeline);
					// Only statusCode 8 is handled; any other value keeps the rows, the cache and
					// the paging fields.
					if(KSStringUtil.getInt(map.get("statusCode")) == 8){
						checkAlertMsg();
						isRefresh = true;
						Map<String,Object> pager = (Map<String,Object>)map.get("result");
						curPage = KSStringUtil.getInt(pager.get("curPage"));
						int totalPage = KSStringUtil.getInt(pager.get("totalPage"));
						// Example: curPage 1 of totalPage 1 gives false, so the grid stays in
						// pull-down-only mode.
						hasMore = curPage < totalPage;
						List<Map<String,Object>> list = (List<Map<String,Object>>)pager.get("curPageDatas");
						KSLog.print("健康说==查询 curPage:"+curPage);
						KSLog.print("健康说==查询 totalPage:"+totalPage);
						KSLog.print("健康说==查询 list:"+list.size());
						// The page number comes from the reply, so a page 1 answer always replaces
						// the rows and rewrites the cache; any other page is appended.
						if(curPage==1){
							mAdapter.setDatas(list);
							//同时更新本地缓存
							Map<String, Object> cache = new HashMap<String, Object>();
							cache.put("cacheTime", KSStringUtil.getCurrentDate());
							cache.put("cacheList", list);
							LocalFileImpl.getInstance().saveReadsList(getActivity(),cache,typeId);
						}else{
							mAdapter.addDatas(list);
						}
					}
					// BOTH allows pulling up for the next page; PULL_FROM_START removes that after
					// the last page.
					if(hasMore){
						mPullToRefreshgGridView.setMode(PullToRefreshBase.Mode.BOTH);
					}else{
						mPullToRefreshgGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				}catch(Exception e){
					
				}finally{
					// Runs in finally, so the header is dismissed even when parsing a reply of an
					// unexpected shape throws.
					mPullToRefreshgGridView.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// On failure only the refresh animation ends; the rows and the paging state stay
				// as they were.
				mPullToRefreshgGridView.onRefreshComplete();
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A GridView has no header rows, so position indexes the adapter directly.
		Map<String,Object> obj = (Map<String,Object>)mAdapter.getItem(position);
		KSUIUtil.openActivityForResult(getActivity(), obj, ReadDetailActivity.class);
		
		String readId = KSStringUtil.getString(obj.get("id"));
		//更新
		String readIds = SharedPrefsSysUtil.getValue(getActivity(), "read_ids", "");
		List<String> list = KSStringUtil.string2List(readIds);
		// The id is added only once; the grid tiles do not read read_ids, so the redraw changes
		// nothing on screen here.
		if(list.contains(readId) == false){
			list.add(readId);
			SharedPrefsSysUtil.putValue(getActivity(), "read_ids", KSStringUtil.list2String(list));
			mAdapter.notifyDataSetChanged();;
		}
	}
	
	/**
	 * Holds the tile rows. setDatas keeps the list passed in, so addDatas appends to the cached or
	 * page-1 list itself.
	 */
	private class MyAdapter extends BaseAdapter{

		public MyAdapter(){
			datas = new ArrayList<Map<String,Object>>();
		}
		
		private List<Map<String,Object>> datas;
		
		public void setDatas(List<Map<String, Object>> datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		public void addDatas(List<Map<String, Object>> datas) {
			this.datas.addAll(datas);
			notifyDataSetChanged();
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
			// The position doubles as the id, because the rows carry no stable id for the adapter.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String,Object> obj = (Map<String,Object>)datas.get(position);
			String image = KSStringUtil.getString(obj.get("image"));
			String title = KSStringUtil.getString(obj.get("title"));
			// A recycled tile is reused; only a missing convertView is inflated.
			if(convertView == null){
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.item_read_grid, parent, false);
			}
			ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
			TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
			// Shows placeholder_read_grid until the image loads.
			ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(image),imageView,KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_read_grid));
			textTitle.setText(title);
			return convertView;
		}
	}
	
	/**
	 * Runs on each reply with statusCode 8. It clears this type's newRead flag in the host
	 * activity, which is cast to BaseActivity, and broadcasts read_querysuccess. It broadcasts
	 * read_querysuccessall only when newRead-1, newRead10, newRead13 and newRead11 are all false.
	 */
	private void checkAlertMsg(){
		BaseActivity activity = (BaseActivity)getActivity();
		activity.putAppData("newRead"+typeId, false);
		//发送广播通知界面更新
		KSUIUtil.sendBroadcast(getActivity(), "read_querysuccess", null);
		//统计检查 阅读类别下新信息 如果没有发送广播
		boolean typeReport = KSStringUtil.getBoolean(activity.getAppData("newRead-1"));
		boolean typeKnowledge = KSStringUtil.getBoolean(activity.getAppData("newRead10"));
		boolean typeEat = KSStringUtil.getBoolean(activity.getAppData("newRead13"));
		boolean typeTopicWoman = KSStringUtil.getBoolean(activity.getAppData("newRead11"));
		if(!(typeReport||typeKnowledge||typeEat||typeTopicWoman)){
			KSUIUtil.sendBroadcast(getActivity(), "read_querysuccessall", null);
		}
	}
}

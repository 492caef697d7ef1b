/*
 * Shows a paged list of circle topics for the logged-in user inside a pull-to-refresh list,
 * fetched from /tongue/queryTopics.htm with typeId 2. initData loads page 1 and replaces the list.
 * Pulling the footer appends the next page while hasMore allows it, and pulling the header clears
 * the list and reloads page 1. The inner adapter reads the mListData field on every call, so new
 * data reaches the screen by swapping or extending that field and then calling
 * notifyDataSetChanged.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.customui.circle.PullToRefreshView;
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

public class CircleAttentionMineFragment extends BaseFragment implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, AdapterView.OnItemClickListener {
	
	private ListView mListView;
	private PullToRefreshView mPullToRefreshView;
	private CircleAttentionMineAdapter circleattentionmineadapter;
	
	/**
	 * Rows are maps parsed from the server JSON; each row holds a nested "userInfo" map and a
	 * "tpContent" string. A page-1 load replaces this whole list, and a footer load extends it.
	 */
	private List<Map<String, Object>> mListData;
	/**
	 * Page number the server last reported, not the one requested; the next footer load asks for
	 * curPage + 1.
	 */
	private int curPage;
	/**
	 * Set to false once the server reports curPage >= totalPage; it gates footer requests.
	 */
	private boolean hasMore;

	public CircleAttentionMineFragment() {
        this.resId =  R.layout.fragment_circle_attention;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	initData();
        initView();
    }
    
    private void initView() {
    	mPullToRefreshView = (PullToRefreshView) getView().findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		mListData = new ArrayList<Map<String, Object>>();
		circleattentionmineadapter = new CircleAttentionMineAdapter();
		mListView = (ListView) getView().findViewById(R.id.listView);
		mListView.setAdapter(circleattentionmineadapter);
		mListView.setOnItemClickListener(this);
    }
    
    // 加载第一页话题
    private void initData() {
    	// Resets the field before the request; without a network connection nothing else happens
    	// and the list stays empty.
    	mListData = new ArrayList<Map<String, Object>>();
    	
		// 判断是否有可用的网络连接
		if(KSUIUtil.isNetworkConnected(getActivity())) {
			RequestParams params = new RequestParams();
			params.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));
			params.put("typeId", "2");
			params.put("curPage", "1");
			KSHttp.post("/tongue/queryTopics.htm", params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int status, Header[] headers, JSONObject object) {
					super.onSuccess(status, headers, object);
					try {
						KSLog.print("叮咛圈==关注我的 object:"+object);
						Map<String, Object> map = KSJson.toMap(object);
						int statusCode = KSStringUtil.getInt(map.get("statusCode"));
						// Any other status, or a parse or cast failure caught below, leaves
						// mListData and hasMore as they were.
						if(statusCode == 0x08) {// 正常返回
							Map<String, Object> curPagerMap = (Map<String, Object>)map.get("result");
							curPage = KSStringUtil.getInt(curPagerMap.get("curPage"));
							int totalPage = KSStringUtil.getInt(curPagerMap.get("totalPage"));
							List<Map<String, Object>> list = (List<Map<String, Object>>)curPagerMap.get("curPageDatas");
							KSLog.print("叮咛圈==新话题数 curPage:"+curPage);
							KSLog.print("叮咛圈==新话题数 totalPage:"+totalPage);
							KSLog.print("叮咛圈==新话题数 list:"+list.size());
							
							// Example: curPage 2 with totalPage 3 gives hasMore true, so the next
							// footer pull asks for page 3; curPage 3 of 3 gives false.
							if(curPage >= totalPage) {
								hasMore = false;
							} else {
								hasMore = true;
							}
							// Swaps in the server's list rather than copying it; the adapter reads
							// this field, so notifyDataSetChanged shows it, and later footer pages
							// are appended to this same list.
							mListData = list;
							circleattentionmineadapter.notifyDataSetChanged();
						}
					} catch (Exception e) {}
				}
			});
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// With no more pages it shows a toast and closes the footer indicator without sending any
		// request.
		if(hasMore) {
			RequestParams params = new RequestParams();
			params.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));
			params.put("typeId", "2");
			params.put("curPage", ""+(curPage + 1));
			KSHttp.post("/tongue/queryTopics.htm", params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int status, Header[] headers, JSONObject object) {
					super.onSuccess(status, headers, object);
					try {
						KSLog.print("叮咛圈==关注我的 object:"+object);
						Map<String, Object> map = KSJson.toMap(object);
						int statusCode = KSStringUtil.getInt(map.get("statusCode"));
						if(statusCode == 0x08) {// 正常返回
							Map<String, Object> curPagerMap = (Map<String, Object>)map.get("result");
							curPage = KSStringUtil.getInt(curPagerMap.get("curPage"));
							int totalPage = KSStringUtil.getInt(curPagerMap.get("totalPage"));
							List<Map<String, Object>> list = (List<Map<String, Object>>)curPagerMap.get("curPageDatas");
							KSLog.print("叮咛圈==新话题数 curPage:"+curPage);
							KSLog.print("叮咛圈==新话题数 totalPage:"+totalPage);
							KSLog.print("叮咛圈==新话题数 list:"+list.size());
							if(curPage >= totalPage) {
								hasMore = false;
							} else {
								hasMore = true;
							}
							// Appends the new page after the rows already shown, keeping their
							// order.
							mListData.addAll(list);
							circleattentionmineadapter.notifyDataSetChanged();
							mPullToRefreshView.onFooterRefreshComplete();
						}
					} catch (Exception e) {}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					mPullToRefreshView.onFooterRefreshComplete();
				}
			});
		} else {
			KSToast.showToast(getActivity(), "没有更多数据...");
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mListData.clear();
		circleattentionmineadapter.notifyDataSetChanged();
		initData();
		mPullToRefreshView.onHeaderRefreshComplete();
	}
	
	
	/**
	 * Each method reads the outer mListData field at call time, so it follows whichever list the
	 * fragment currently holds.
	 */
	class CircleAttentionMineAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int index) {
			return mListData.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, Object> obj = mListData.get(position);
			Map<String, Object> userInfo = (Map<String, Object>)obj.get("userInfo");
			String cPhoto = KSStringUtil.getString(userInfo.get("photo"));
			String cNickname = KSStringUtil.getString(userInfo.get("nickName"));
			String cTpcontent = KSStringUtil.getString(obj.get("tpContent"));
			if(convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_attention, parent, false);
			}
			ImageView imageView = (ImageView)KSViewHolder.get(convertView, R.id.imageView);
			TextView textViewName = (TextView)KSViewHolder.get(convertView, R.id.textViewName);
			ImageView imageViewSex = (ImageView)KSViewHolder.get(convertView, R.id.imageViewSex);
			TextView textViewSex = (TextView)KSViewHolder.get(convertView, R.id.textViewSex);
			TextView textViewYear = (TextView)KSViewHolder.get(convertView, R.id.textViewYear);
			TextView textViewContent = (TextView)KSViewHolder.get(convertView, R.id.textViewContent);
			ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
			
			textViewName.setText(cNickname);
			textViewContent.setText(cTpcontent);
			
			String gender = KSStringUtil.getString(userInfo.get("gender"));
			getString(R.string.comm_boy);
			// A gender of "1" shows the female icon and text; any other value, including a missing
			// one, shows the male icon and text.
			if("1".equals(gender)) {
				imageViewSex.setBackgroundResource(R.drawable.myself_woman);
				getString(R.string.comm_girl);
				textViewSex.setText("女");
			} else {
				imageViewSex.setBackgroundResource(R.drawable.myself_man); // 男
				textViewSex.setText("男");
			}
			// A blank age clears the text so a recycled row does not keep the previous row's age.
			// Otherwise "岁" is appended, so "35" becomes "35岁".
			if(!"".equals(KSStringUtil.getString(userInfo.get("age")))) {
				textViewYear.setText(KSStringUtil.getString(userInfo.get("age")) + "岁");
			} else {
				textViewYear.setText("");
			}
			return convertView;
		}
		
	}

}

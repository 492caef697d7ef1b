/*
 * Shows a paged, pull-to-refresh list of users for the user id given through setUserId, loaded
 * from /tongue/queryAttention.htm with typeId 1. onActivityCreated wires up the list view and then
 * installs an adapter that shows one placeholder row while no data is loaded. Pull gestures,
 * autoRefresh and autoReload all go through queryFirstPage or queryNextPage, which build the
 * request and pass it to doHttp. The response handler updates the shared curPage, hasMore and
 * isRefresh fields, either replaces or appends the adapter data, and offers pull-up paging only
 * while more pages remain. Tapping a row opens either the logged-in user's own profile or the
 * tapped user's profile.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.circle.CircleUserinfoMyActivity;
import com.jalsavel.semihealth.activity.circle.CircleUserinfoOtherActivity;
import com.jalsavel.semihealth.adapter.CircleMyAttentionListViewAdapter;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 我关注的人
 */
public class CircleMyAttentionFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	// 控件
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private CircleMyAttentionListViewAdapter mAdapter;

	// 变量
	private boolean isRefresh; // 是否刷新过
	private boolean hasMore; // 是否有更多数据
	/**
	 * Holds the page number returned by the server, not the one requested; queryNextPage asks for
	 * this value plus one.
	 */
	private int curPage; // 当前页数
	private int typeId = 1; // 类型 1-我关注的人,2-关注我的人
	private String userId; // 用户id

	/**
	 * The inherited resId selects the layout, which must contain the pullToRefreshListView view
	 * that initView looks up and casts.
	 */
	public CircleMyAttentionFragment() {
		resId = R.layout.fragment_circle_attention;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run first, because initData sets the adapter on mListView, which initView
		// assigns.
		initView();
		initData();
	}

	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pullToRefreshListView);
		// The list starts in pull-down-only mode; doHttp enables pull-up only after a response
		// reports further pages.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(this);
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

	private void initData() {
		// 适配器
		mAdapter = new CircleMyAttentionListViewAdapter(getActivity()) {
			@Override
			public int getCount() {
				// An empty list still reports one row, so the placeholder row can be drawn.
				return getDatas().size() == 0 ? 1 : getDatas().size();
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				// The placeholder is view type 0; when there is data, every row is type 1 and is
				// drawn by the base adapter.
				return getDatas().size() == 0 ? 0 : 1;
			}

			@Override
			public boolean isEnabled(int position) {
				// The placeholder row cannot be clicked, so onItemClick is never called while the
				// data list is empty.
				return getDatas().size() == 0 ? false : super.isEnabled(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int curType = this.getItemViewType(position);
				View curView = null;
				if (curType == 0) {
					if (convertView == null) {
						convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_plan_noresult, parent, false);
					}
					TextView textAlert = (TextView) KSViewHolder.get(convertView, R.id.textAlert);
					TextView textConn = (TextView) KSViewHolder.get(convertView, R.id.textConn);
					// When the network is up, an empty list means there are no results, so the
					// message is shown; when it is down, a tappable retry view is shown instead.
					if (KSUIUtil.isNetworkConnected(getActivity())) {
						textAlert.setVisibility(View.VISIBLE);
						textConn.setVisibility(View.GONE);
						textAlert.setText("暂时没有关注的人~");
					} else {
						textAlert.setVisibility(View.GONE);
						textConn.setVisibility(View.VISIBLE);
						textConn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (!KSUIUtil.isNetworkConnected(getActivity())) {
									KSToast.showToast(getActivity(), getString(R.string.alert_network_toast));
								} else {
									// setRefreshing shows the pull indicator, and onFinish in
									// doHttp hides it again.
									mPullToRefreshListView.setRefreshing(); queryFirstPage();
								}
							}
						});
					}
					curView = convertView;
				} else {
					curView = super.getView(position, convertView, parent);
				}
				return curView;
			}
		};
		mListView.setAdapter(mAdapter);
	}

	// 自动刷新
	public void autoRefresh() {
		// This loads only while no successful response has arrived yet (isRefresh is false); after
		// that, autoReload performs a silent reload.
		if (KSUIUtil.isNetworkConnected(getActivity()) && !isRefresh) {
			mPullToRefreshListView.setRefreshing(); queryFirstPage();
		}
	}

	// 自动加载
	public void autoReload() {
		if (KSUIUtil.isNetworkConnected(getActivity()) && isRefresh) {
			queryFirstPage();
		}
	}

	// 加载第一页数据
	private void queryFirstPage() {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("typeId", "" + typeId);
		params.put("curPage", "1");
		doHttp(params);
	}

	// 加载下一页数据
	private void queryNextPage() {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("typeId", "" + typeId);
		// Example: after the server returns curPage 2, this requests page 3.
		params.put("curPage", "" + (curPage + 1));
		doHttp(params);
	}

	private void doHttp(RequestParams params) {
		KSHttp.post("/tongue/queryAttention.htm", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("叮咛圈==我关注的人 object:" + response);
					Map<String, Object> objMap = KSJson.toMap(response);
					// Only status 8 is parsed; any other status leaves the data, curPage and
					// hasMore unchanged, and the mode below is then set from the previous hasMore.
					if (KSStringUtil.getInt(objMap.get("statusCode")) == 8) {
						Map<String, Object> result = (Map<String, Object>) objMap.get("result");
						curPage = KSStringUtil.getInt(result.get("curPage"));
						int totalPage = KSStringUtil.getInt(result.get("totalPage"));
						// Example: page 2 of 3 gives true, which enables pull-up; page 3 of 3
						// gives false.
						hasMore = curPage < totalPage;
						isRefresh = true;
						List<Map<String, Object>> objList = (List<Map<String, Object>>) result.get("curPageDatas");
						KSLog.print("叮咛圈==我关注的人 curPage:" + curPage);
						KSLog.print("叮咛圈==我关注的人 totalPage:" + totalPage);
						KSLog.print("叮咛圈==我关注的人 list:" + objList.size());
						List<Map<String, Object>> hashObjList = new ArrayList<Map<String, Object>>();
						for (Map<String, Object> hashMap : objList) {
							// The adapter rows are the nested atUserInfo maps, and onItemClick
							// reads userId from these maps.
							Map<String, Object> attenUserMap = (Map<String, Object>) hashMap.get("atUserInfo");
							hashObjList.add(attenUserMap);
						}
						// Page 1 replaces the whole list, so a pull-down refresh drops rows from
						// earlier pages; later pages are appended.
						if (curPage == 1) {// 第一页
							mAdapter.setDatas(hashObjList);
						} else { // 加载更多
							mAdapter.addDatas(hashObjList);
						}
					}
					// BOTH enables pull-up, which calls queryNextPage; PULL_FROM_START disables
					// paging again once the last page is reached.
					if (hasMore) {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					} else {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after both success and failure, so the refresh indicator always
				// stops.
				mPullToRefreshListView.onRefreshComplete();
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
		// The click position is one higher than the adapter index, so position 1 maps to item 0.
		Map<String, Object> curMap = (Map<String, Object>) mAdapter.getItem(position - 1);
		String currUserId = KSStringUtil.getString(curMap.get("userId"));
		// If the tapped user is the logged-in user, the own-profile screen opens with no extra
		// data; otherwise the row's map is passed to the other-user screen.
		if (currUserId.equals(LocalFileImpl.getInstance().getLoginUserId(getActivity()))) {// 自己的个人信息
			KSUIUtil.openActivity(getActivity(), null, CircleUserinfoMyActivity.class);
		} else { // 别人的个人信息
			KSUIUtil.openActivity(getActivity(), curMap, CircleUserinfoOtherActivity.class);
		}
	}
}

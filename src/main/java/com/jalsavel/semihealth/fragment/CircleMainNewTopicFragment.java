/*
 * Shows a circle's newest topics in a pull-to-refresh list, first filled from a local cache keyed
 * by circleId alone and then from paged server responses. Pull-down, the refresh button and
 * autoRefresh/autoReload request page 1 through doHttp, while pull-up requests curPage + 1. The
 * response handler updates the shared curPage, hasMore and isRefresh fields, replaces or appends
 * adapter rows, and caches page 1 stamped with its newest row's time. setCircleId has to be called
 * before onActivityCreated, since the cache key and every request depend on it. Taps open topic
 * details, and long presses offer copy, like and, for the author, delete.
 */
package com.jalsavel.semihealth.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.circle.CircleTopicDetailActivity;
import com.jalsavel.semihealth.adapter.CircleTopicListViewAdapter;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Registers itself in initView as the list's click and long-click listener.
 */
public class CircleMainNewTopicFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/* 父布局 */
	private View view;

	/* 控件 */
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * A non-null value means setup has already run, so onActivityCreated skips initView and
	 * initData.
	 */
	private ListView mListView;
	private CircleTopicListViewAdapter mAdapter;
	private Button buttonRefresh;

	/* 相关变量 */
	private boolean isRefresh; // 是否已经刷新
	/**
	 * Recomputed on each successful response and decides whether pull-up is allowed.
	 */
	private boolean hasMore; // 是否还有更多
	private String circleId; // 圈子ID
	/**
	 * The page the server says it returned. The next-page request adds one to this.
	 */
	private int curPage; // 当前页码
	/**
	 * With an empty tag, the cache key is the circle id itself, so it cannot collide with the hot
	 * list's circleId + "hot".
	 */
	private String circleTag = "";  // 当前列表类型
	
	public void setCircleId(String id) {
		circleId = id;
	}
	
	/**
	 * Sets BaseFragment's resId, which onCreateView inflates.
	 */
	public CircleMainNewTopicFragment() {
		super();
		resId = R.layout.fragment_circle_main_newtopic;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the first inflated view. Before it is returned again, it is removed from any old
		// parent, since Android will not add a view that still has one.
		if (view == null) {
			view = inflater.inflate(resId, container, false);
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup runs once, and re-created views keep the loaded adapter and listeners.
		if (mListView == null) {
			initView();
			initData();
		}
	}

	/** 设置View */
	private void initView() {
		// 列表
		mPullToRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pullToRefreshListView);
		// Pull-up stays off until a response reports further pages.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				/** 下拉刷新 */
				queryFirstPage();
			}
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				/** 上拉加载 */
				queryNextPage();
			}
		});
		// 按钮
		buttonRefresh = (Button) getView().findViewById(R.id.buttonRefresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonRefresh.setBackgroundResource(R.drawable.icon_refresh_click);
				// Spins from 360 to 0 degrees about the button's centre, one turn per second,
				// repeating until clearAnimation.
				RotateAnimation mAnim = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				mAnim.setDuration(1000);
				mAnim.setRepeatCount(Animation.INFINITE);
				mAnim.setRepeatMode(Animation.RESTART);
				mAnim.setStartTime(Animation.START_ON_FIRST_FRAME);
				mAnim.setInterpolator(new LinearInterpolator());
				buttonRefresh.startAnimation(mAnim);
				// The one-second delay lets the spin show first. Without a prior successful load
				// or a network connection, no request is sent, so the spin is cleared here instead
				// of in onFinish.
				mListView.postDelayed(new Runnable() {
					public void run() {
						if (isRefresh && KSUIUtil.isNetworkConnected(getActivity())) {
							autoReload();
						} else {
							buttonRefresh.clearAnimation();
							buttonRefresh.setBackgroundResource(R.drawable.sel_button_refresh);
						}
					}
				}, 1000);
			}
		});
	}

	/** 设置初始数据 */
	private void initData() {
		mAdapter = new CircleTopicListViewAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		// 先从本地找缓存信息
		Map<String, Object> localMap = LocalFileImpl.getInstance().getCircleTopic(getActivity(), circleId + circleTag);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> tpCacheList = (List<Map<String, Object>>) localMap.get("tpCacheList");
		// Cached rows are shown only if at least one exists, and otherwise the list stays empty.
		if (tpCacheList != null && tpCacheList.size() > 0) {
			mAdapter.setDatas(tpCacheList);
		}
	}

	/** 自动刷新 */
	public void autoRefresh() {
		// Only the first load goes through here, and once isRefresh is true this does nothing.
		if (!isRefresh && KSUIUtil.isNetworkConnected(getActivity())) {
			mPullToRefreshListView.setRefreshing(); queryFirstPage();
		}
	}

	/** 自动重新加载 */
	public void autoReload() {
		// Only after a successful load, and used by the refresh button's delayed task.
		if (isRefresh && KSUIUtil.isNetworkConnected(getActivity())) {
			queryFirstPage();
		}
	}

	/** 刷新数据 */
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/** 刷新指定话题 */
	public void refreshTopicInfo(Map<String, Object> topicObj) {
		// Finds the first row whose tpId string equals topicObj's and overwrites its fields with
		// topicObj's entries in place. Rows without a match are untouched.
		String topicId = KSStringUtil.getString(topicObj.get("tpId"));
		List<Map<String, Object>> datas = mAdapter.getDatas();
		for (Map<String, Object> itemInfo : datas) {
			String itemTopicId = KSStringUtil.getString(itemInfo.get("tpId"));
			if (itemTopicId.equals(topicId)) {
				itemInfo.putAll(topicObj);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/** 加载首页数据 */
	private void queryFirstPage() {
		RequestParams params = new RequestParams();
		params.put("ciId", circleId);
		// Asking for page 1 makes the response replace the rows rather than append.
		params.put("curPage", "1");
		doHttp(params);
	}

	/** 加载更多数据 */
	private void queryNextPage() {
		RequestParams params = new RequestParams();
		params.put("ciId", circleId);
		// For example, curPage 4 requests "5".
		params.put("curPage", "" + (curPage + 1));
		doHttp(params);
	}

	/** 统一加载数据 */
	private void doHttp(RequestParams params) {
		KSHttp.post("/tongue/queryTopicsNew.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Any exception while reading the response is logged and shown, and skips the mode
				// update below.
				try {
					KSLog.print("叮咛圈==最新话题数 object:" + response);
					Map<String, Object> map = KSJson.toMap(response);
					int statusCode2 = KSStringUtil.getInt(map.get("statusCode"));
					// Paging and rows change only when the body's statusCode is 8. Otherwise
					// hasMore keeps its last value for the mode switch below.
					if (statusCode2 == 8) {
						Map<String, Object> result = (Map<String, Object>) map.get("result");
						curPage = KSStringUtil.getInt(result.get("curPage"));
						int totalPage = KSStringUtil.getInt(result.get("totalPage"));
						// For example, curPage 1 with totalPage 1 gives false, so pull-up stays
						// off.
						hasMore = curPage < totalPage ? true : false;
						// From here on autoRefresh is skipped and autoReload and the refresh
						// button can reload.
						isRefresh = true;
						List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("curPageDatas");
						KSLog.print("叮咛圈==最新话题数 curPage:" + curPage);
						KSLog.print("叮咛圈==最新话题数 totalPage:" + totalPage);
						KSLog.print("叮咛圈==最新话题数 list:" + list.size());
						KSLog.print("叮咛圈==最新话题数 hasMore1:" + hasMore);
						// Page 1 replaces the adapter rows and is cached, while later pages are
						// appended.
						if (curPage == 1) // 首页
						{
							// The spinning refresh button stops when a first page arrives.
							buttonRefresh.clearAnimation();
							buttonRefresh.setBackgroundResource(R.drawable.sel_button_refresh);
							mAdapter.setDatas(list);
							// The newest topic's tpAddTime becomes the cache stamp. An empty
							// first page stores an empty stamp with the empty list.
							String firstTime = list.isEmpty() ? "" : (String) list.get(0).get("tpAddTime");
							Map<String, Object> saveMap = new HashMap<String, Object>();
							saveMap.put("tpAddTime", firstTime);
							saveMap.put("tpCacheList", list);
							LocalFileImpl.getInstance().saveCircleTopic(getActivity(), circleId + circleTag, saveMap);
						} else {
							mAdapter.addDatas(list);
						}
					}
					// Pull-up loading is enabled only while more pages remain.
					if (hasMore) {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					} else {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} catch (Exception e) {
					// Failures inside onSuccess, such as a missing result map, end up here.
					// onFinish still runs afterwards.
					KSLog.print("叮咛圈==最新话题数 error:" + e);
					KSToast.showToast(getActivity(), "加载失败");
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after every request, successful or not, so the pull header closes and the
				// button stops spinning.
				mPullToRefreshListView.onRefreshComplete();
				buttonRefresh.clearAnimation();
				buttonRefresh.setBackgroundResource(R.drawable.sel_button_refresh);
			}
		});
	}

	/** 列表监听 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter index is position - 1, treating the list's first position as a header before
		// the data rows.
		final Map<String, Object> obj = (Map<String, Object>) mAdapter.getItem(position - 1);
		KSUIUtil.openActivity(getActivity(), obj, CircleTopicDetailActivity.class);
	}

	/** 长按监听 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		final Map<String, Object> obj = (Map<String, Object>) mAdapter.getItem(position - 1);
		Map<String, Object> userInfo = (Map<String, Object>) obj.get("userInfo");
		// A topic without userInfo would throw here, because the map is used without a check.
		final String userId = KSStringUtil.getString(userInfo.get("userId"));
		String loginUserId = LocalFileImpl.getInstance().getLoginUserId(getActivity());
		String[] items = null;
		// The third item, delete, is added only for topics whose author is the logged-in user.
		if (userId.equals(loginUserId)) {
			items = new String[] { "复制", "点赞", "删除" };
		} else {
			items = new String[] { "复制", "点赞" };
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which follows the items order: 0 copies tpContent, 1 likes through the adapter,
				// and 2 opens a delete confirmation.
				if (which == 0) {
					String content = KSStringUtil.getString(obj.get("tpContent"));
					ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText(content);
					KSToast.showToast(getActivity(), "已复制");
				} else if (which == 1) {
					/** 点赞 */
					mAdapter.doHttpFavour(obj);
				} else {
					/** 删除 */
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.comm_kstip);
					builder.setMessage("是否确定删除该话题？");
					builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							String topicId = KSStringUtil.getString(obj.get("tpId"));
							// Delete runs only after the confirm button, and the adapter receives
							// the list position, not position - 1.
							mAdapter.doHttpDelete(userId, topicId, position);
						}
					});
					builder.setNegativeButton(R.string.comm_cancle, null);
					builder.create().show();
				}
			}
		});
		builder.create().show();
		// Returning true marks the long press as handled, so no item click fires after it.
		return true;
	}
}

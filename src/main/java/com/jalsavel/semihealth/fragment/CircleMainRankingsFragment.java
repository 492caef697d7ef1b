/*
 * Shows a pull-to-refresh list of users ranked by follower count, each row giving avatar,
 * nickname, count and signature, and opens the tapped user's profile. Pages come from the
 * queryAttentionCount request: page one replaces the adapter's list and is saved as the local
 * cache, while later pages are appended. The response handler sets curPage, hasMore and isRefresh,
 * and hasMore decides whether pull-up is offered. On first start the cached ranking is shown
 * before any request, and a refresh button spins until its reload finishes.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.circle.CircleUserinfoMyActivity;
import com.jalsavel.semihealth.activity.circle.CircleUserinfoOtherActivity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 叮咛圈关注排行的主界面
 */
public class CircleMainRankingsFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private View view;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private MyAdapter mAdapter;
	private Button buttonRefresh;

	/**
	 * Set from each successful page: true while the loaded page is below the total page count.
	 */
	private boolean hasMore;
	/**
	 * Last page number the server reported; the next-page request asks for this plus one.
	 */
	private int curPage;
	/**
	 * Becomes true after the first successful page and is never reset here, so autoRefresh works
	 * only before that and autoReload only after.
	 */
	private boolean isRefresh;

	public CircleMainRankingsFragment() {
		resId = R.layout.fragment_circle_main_rankings;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated view is kept across view recreation, so a later call hands back the same
		// view. It must first be detached from its old parent, if it still has one.
		if (view == null) {
			view = inflater.inflate(resId, container, false);
		} else {
			// 把当前的view从parent中移除，避免下次又把这个view添加到一个新的parent时导致冲突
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

		// The view and its list survive re-creation, so this check keeps listeners and adapter
		// from being set up again, which would also swap the loaded list back to the cache.
		if (mListView == null) {
			this.initView();
			this.initData();
		}
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		// 初始化视图，添加listener等
		mPullToRefreshListView = (PullToRefreshListView) getView()
				.findViewById(R.id.pullToRefreshListView);
		// Only pull-down is possible at first; doHttp switches to BOTH once the server reports
		// more pages.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);// 这里可以配置listview是否可以上下翻页，这里设置只可向下拉动
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(this);

		// Pull-down reloads from page one; pull-up, reachable only in BOTH mode, asks for the page
		// after curPage.
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						CircleMainRankingsFragment.this.queryFirstPage();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						CircleMainRankingsFragment.this.queryNextPage();
					}
				});

		// The spin is 360 to 0 degrees, one turn per 1000 ms, repeated until cleared. It is
		// cleared when the request finishes, or when no request can be made.
		buttonRefresh = (Button) getView().findViewById(R.id.buttonRefresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				buttonRefresh
						.setBackgroundResource(R.drawable.icon_refresh_click);

				RotateAnimation mAnim = new RotateAnimation(360, 0,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				mAnim.setDuration(1000);
				mAnim.setRepeatCount(Animation.INFINITE);// -1代表一直旋转
				mAnim.setRepeatMode(Animation.RESTART);
				mAnim.setStartTime(Animation.START_ON_FIRST_FRAME);
				mAnim.setInterpolator(new LinearInterpolator());// 差值器，匀速
				buttonRefresh.startAnimation(mAnim);

				// The reload waits one second and runs when the network is connected. Otherwise
				// the spin is stopped and nothing is requested.
				mListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (KSUIUtil.isNetworkConnected(getActivity())) {
							CircleMainRankingsFragment.this.queryFirstPage();
						} else {
							buttonRefresh.clearAnimation();
							buttonRefresh
									.setBackgroundResource(R.drawable.sel_button_refresh);
						}
					}
				}, 1000);
			}
		});
	}

	private void initData() {
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);

		// Reads what doHttp saved for page one under the cacheList key; an absent or empty list
		// leaves the adapter's starting empty list in place.
		Map<String, Object> map = LocalFileImpl.getInstance()
				.getCircleRankings(getActivity());
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> cacheList = (List<Map<String, Object>>) map
				.get("cacheList");
		if (cacheList != null && cacheList.size() > 0) {
			mAdapter.setDatas(cacheList);
		}

	}

	// 自动刷新
	public void autoRefresh() {
		if (!isRefresh && KSUIUtil.isNetworkConnected(getActivity())) {
			// setRefreshing shows the pull indicator without a user gesture; doHttp's onFinish
			// closes it again.
			mPullToRefreshListView.setRefreshing(); queryFirstPage();
		}
	}

	// 自动刷新
	public void autoReload() {
		if (isRefresh && KSUIUtil.isNetworkConnected(getActivity())) {
			queryFirstPage();
		}
	}

	private void queryFirstPage() {
		RequestParams params = new RequestParams();
		// 页数
		params.put("curPage", "1");
		this.doHttp(params);
	}

	private void queryNextPage() {
		RequestParams params = new RequestParams();
		// 页数
		params.put("curPage", curPage + 1 + "");
		this.doHttp(params);
	}

	private void doHttp(RequestParams params) {

		// Every request, first or next page, ends in this handler, so paging state, list content
		// and cache are all updated in one place.
		KSHttp.post("/tongue/queryAttentionCount.htm", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						super.onSuccess(statusCode, headers, object);
						try {
							KSLog.print("叮咛圈==关注排行 object:" + object);

							Map<String, Object> map = KSJson.toMap(object);
							int cStatusCode = KSStringUtil.getInt(map
									.get("statusCode"));
							// Only a statusCode of 8 is read as a page; any other value leaves the
							// list and hasMore unchanged, though the pull mode below is still set
							// from the old hasMore.
							if (cStatusCode == 8) {

								@SuppressWarnings("unchecked")
								Map<String, Object> pager = (Map<String, Object>) map
										.get("result");

								curPage = KSStringUtil.getInt(pager
										.get("curPage"));
								int totalPage = KSStringUtil.getInt(pager
										.get("totalPage"));

								// For example curPage 2 of totalPage 3 gives true and pull-up
								// stays on; curPage 3 of 3 gives false.
								hasMore = curPage < totalPage;
								isRefresh = true;

								@SuppressWarnings("unchecked")
								List<Map<String, Object>> list = (List<Map<String, Object>>) pager
										.get("curPageDatas");
								KSLog.print("叮咛圈==关注排行 curPage:" + curPage);
								KSLog.print("叮咛圈==关注排行 totalPage:" + totalPage);
								KSLog.print("叮咛圈==关注排行 list:" + list.size());

								// Page one replaces the whole list and becomes the cache together
								// with the current date; later pages are only appended and never
								// cached.
								if (curPage == 1) {
									buttonRefresh.clearAnimation();
									buttonRefresh
											.setBackgroundResource(R.drawable.sel_button_refresh);
									mAdapter.setDatas(list);

									Map<String, Object> cache = new HashMap<String, Object>();
									cache.put("cacheTime",
											KSStringUtil.getCurrentDate());
									cache.put("cacheList", list);

									// 缓存
									LocalFileImpl.getInstance()
											.saveCircleRankings(getActivity(),
													cache);
								} else {
									mAdapter.addDatas(list);
								}

							}

							// BOTH adds pull-up so queryNextPage can run; PULL_FROM_START removes
							// it on the last page.
							if (hasMore) {
								mPullToRefreshListView
										.setMode(PullToRefreshBase.Mode.BOTH);
							} else {
								mPullToRefreshListView
										.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							}

						} catch (Exception e) {
							// Any failure while reading the response, such as a missing result
							// map, turns paging off so pull-up stays hidden.
							KSLog.print("叮咛圈==关注排行 error:" + e);
							hasMore = false;
							mPullToRefreshListView
									.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Stops the pull indicator and the button spin whether the request succeeded or failed.
						mPullToRefreshListView.onRefreshComplete();
						buttonRefresh.clearAnimation();
						buttonRefresh
								.setBackgroundResource(R.drawable.sel_button_refresh);
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		// The adapter index is position minus one, so the list's first position is taken as a
		// header row; position 1 maps to the first user.
		@SuppressWarnings("unchecked")
		Map<String, Object> userInfo = (Map<String, Object>) ((Map<String, Object>) mAdapter
				.getItem(position - 1)).get("userInfo");
		String userId = KSStringUtil.getString(userInfo.get("userId"));

		// The logged-in user opens their own profile with no data, while any other user opens a
		// profile screen given that row's userInfo map.
		if (userId.equals(LocalFileImpl.getInstance().getLoginUserId(
				getActivity()))) {
			KSUIUtil.openActivity(getActivity(), null,
					CircleUserinfoMyActivity.class);
		} else {
			KSUIUtil.openActivity(getActivity(), userInfo,
					CircleUserinfoOtherActivity.class);
		}

	}

	/**
	 * Holds rows as maps with a userInfo map and a counts value, in server order.
	 */
	public class MyAdapter extends BaseAdapter {

		private List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();

		public void setDatas(List<Map<String, Object>> datas) {
			// The given list itself is kept, not copied, so a later addDatas appends into that
			// same list.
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
		public Object getItem(int index) {
			return datas.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, Object> obj = datas.get(position);

			@SuppressWarnings("unchecked")
			Map<String, Object> userInfo = (Map<String, Object>) obj
					.get("userInfo");

			String userId = KSStringUtil.getString(userInfo.get("userId"));
			String cPhoto = KSStringUtil.getString(userInfo.get("photo"));
			String cNickname = KSStringUtil.getString(userInfo.get("nickName"));
			int counts = KSStringUtil.getInt(obj.get("counts"));
			String sign = KSStringUtil.getString(userInfo.get("signature"));

			// Rows are recycled; a new row is inflated only when no old one is offered.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_circle_rankings, parent, false);
			}

			ImageView imageView = KSViewHolder.get(convertView,
					R.id.imageView);
			TextView textName = KSViewHolder.get(convertView,
					R.id.textName);
			TextView textCount = KSViewHolder.get(convertView,
					R.id.textCount);
			TextView textDesc = KSViewHolder.get(convertView,
					R.id.textDesc);

			ImageView imageArrow = KSViewHolder.get(convertView,
					R.id.imageArrow);
			TextView textTip = KSViewHolder.get(convertView,
					R.id.textTip);

			ImageLoader.getInstance().displayImage(
					KSStringUtil.getImageUrl(cPhoto), imageView,
					KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc),
					new UserImageLoadingListener());
			textName.setText(cNickname);
			textCount.setText("粉丝数  " + counts);
			// An empty signature is replaced by a fixed placeholder text.
			if (KSStringUtil.isEmpty(sign)) {
				textDesc.setText("小伙伴太懒，没有签名哦~");
			} else {
				textDesc.setText(sign);
			}

			// The logged-in user's own row hides the arrow and shows the tip text instead.
			if (userId.equals(LocalFileImpl.getInstance().getLoginUserId(
					getActivity()))) {
				imageArrow.setVisibility(View.GONE);
				textTip.setVisibility(View.VISIBLE);
			} else {
				imageArrow.setVisibility(View.VISIBLE);
				textTip.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

}

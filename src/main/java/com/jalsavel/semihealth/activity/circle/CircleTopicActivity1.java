/*
 * Shows the topic list of one circle, identified by the "ciId" entry of the activity's data map,
 * in a pull-to-refresh list. initData fills the list first from a local cache and then from page 1
 * of the server's topic query, replacing both the cache and the list. Footer pulls append later
 * pages while hasMore is true. A broadcast sent after a topic is published reloads page 1. Each
 * row's adapter wires avatar, nickname, content, reply, like and picture-grid clicks to other
 * activities or to a like request.
 */
package com.jalsavel.semihealth.activity.circle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.KSShowPhotoActivity;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.customui.circle.PullToRefreshView;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 话题列表
 */
public class CircleTopicActivity1 extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, AdapterView.OnItemClickListener {

	private ListView mListView;

	/**
	 * Rebuilt on every initData call; it reads mListData on each call, so swapping mListData is
	 * enough before notifyDataSetChanged.
	 */
	private CircleTopicAdapter circletopicadapter;

	// 设置数据
	private List<Map<String, Object>> mListData;

	// 下拉刷新/上拉加载
	private PullToRefreshView mPullToRefreshView;

	/**
	 * Last page number reported by the server; footer loading requests curPage + 1.
	 */
	private int curPage;

	/**
	 * Starts false, so a footer pull before the first successful page-1 response only shows the
	 * no-more-data toast.
	 */
	private boolean hasMore;

	// 配置动画
	private Animation animation;

	/**
	 * Circle id read from the data map; sent with each page request, used as the cache key and
	 * passed on to the detail screen.
	 */
	String cid;

	private BroadcastReceiver receiver;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_circle_topic);
		setTitle("话题列表");
		setItemRightText("发表");

		initView();
		initData();

		// Registered once here and unregistered in both finish and onDestroy.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				KSLog.print(TAG, "收到广播 action:" + action);
				// Only this action reloads the list, so a newly published topic shows up without a
				// manual pull.
				if ("circle_topicpublishsuccess".equals(action)) {

					initData();

				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("circle_topicpublishsuccess");
		registerReceiver(receiver, filter);

	}

	/**
	 * The receiver is unregistered here and again in onDestroy; the second call fails on an
	 * already removed receiver, and the empty catch absorbs that error.
	 */
	@Override
	public void finish() {
		// 注销广播
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// 注销广播
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private void initView() {

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// Loaded once and shared by every row's like popup.
		animation = AnimationUtils.loadAnimation(this, R.anim.ks_favour);

		mListView = (ListView) findViewById(R.id.listView);

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		mListData = new ArrayList<Map<String, Object>>();

		// Read on every reload, so a changed ciId in the data map takes effect on the next
		// refresh.
		cid = KSStringUtil.getString(data.get("ciId"));

		// The cache entry holds "tpAddTime" and "tpCacheList"; only the list is used here, so
		// cached rows appear before the network answers.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> cacheList = (List<Map<String, Object>>) LocalFileImpl.getInstance().getCircleTopic(context, cid).get("tpCacheList");
		// A missing or empty cache leaves the fresh empty list, so the adapter never reads a null
		// list.
		if (cacheList != null && cacheList.size() > 0) {
			mListData = cacheList; // 使用缓存数据
		}

		circletopicadapter = new CircleTopicAdapter();
		mListView.setAdapter(circletopicadapter);
		mListView.setOnItemClickListener(this); // 监听item

		// With no connection the list keeps whatever the cache gave, possibly nothing.
		if (KSUIUtil.isNetworkConnected(this)) {
			RequestParams params = new RequestParams();
			params.put("ciId", cid);
			// Always page 1: a header refresh or a broadcast discards appended pages instead of
			// merging them.
			params.put("curPage", "1");
			KSHttp.post("/tongue/queryTopics.htm", params, new JsonHttpResponseHandler() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
					super.onSuccess(statusCode, headers, object);
					try {
						KSLog.print("叮咛圈==新话题数 object:" + object);

						Map<String, Object> map = KSJson.toMap(object);

						int statusCode1 = KSStringUtil.getInt(map.get("statusCode"));
						// Only status 8 counts as success; any other code leaves the list, cache
						// and paging state as they were.
						if (statusCode1 == 8) { // 执行成功
							Map<String, Object> pager = (Map<String, Object>) map.get("result");
							curPage = KSStringUtil.getInt(pager.get("curPage"));
							int totalPage = KSStringUtil.getInt(pager.get("totalPage"));
							List<Map<String, Object>> list = (List<Map<String, Object>>) pager.get("curPageDatas");

							KSLog.print("叮咛圈==新话题数 curPage:" + curPage);
							KSLog.print("叮咛圈==新话题数 totalPage:" + totalPage);
							// Replacing null with an empty list makes the step below clear the
							// display rather than fail.
							if (list == null) {
								list = new ArrayList<Map<String, Object>>();
							}
							KSLog.print("叮咛圈==新话题数 list:" + (list.size()));

							// The cache is only overwritten with a non-empty page, so an empty
							// response keeps the old cached topics for the next start.
							if (list != null && list.size() > 0) {
								Map<String, Object> cache = new HashMap<String, Object>();
								cache.put("tpAddTime", KSStringUtil.getCurrentDate());
								cache.put("tpCacheList", list);
								LocalFileImpl.getInstance().saveCircleTopic(context, cid, cache);
							}

							// For example curPage 2 and totalPage 2 gives hasMore false; curPage 1
							// of 3 gives true.
							if (curPage >= totalPage) {
								hasMore = false;
							} else {
								hasMore = true;
							}

							// 再次刷新列表
							mListData = list;
							// Replaces the whole list with page 1, dropping cached rows and any
							// pages appended earlier.
							circletopicadapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
					}
				}
			});
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {

		// hasMore reflects the last successful response, so a pull arriving before any answer is
		// refused.
		if (hasMore) {
			cid = KSStringUtil.getString(data.get("ciId"));
			RequestParams params = new RequestParams();
			params.put("ciId", cid);
			// Requests the page after the one last reported; with curPage 2 this sends "3".
			params.put("curPage", (curPage + 1) + "");
			KSHttp.post("/tongue/queryTopics.htm", params, new JsonHttpResponseHandler() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
					super.onSuccess(statusCode, headers, object);
					try {
						KSLog.print("叮咛圈==新话题数 object:" + object);

						Map<String, Object> map = KSJson.toMap(object);

						int statusCode1 = KSStringUtil.getInt(map.get("statusCode"));
						if (statusCode1 == 8) { // 执行成功
							Map<String, Object> pager = (Map<String, Object>) map.get("result");
							curPage = KSStringUtil.getInt(pager.get("curPage"));
							int totalPage = KSStringUtil.getInt(pager.get("totalPage"));
							List<Map<String, Object>> list = (List<Map<String, Object>>) pager.get("curPageDatas");

							KSLog.print("叮咛圈==新话题数 curPage:" + curPage);
							KSLog.print("叮咛圈==新话题数 totalPage:" + totalPage);
							KSLog.print("叮咛圈==新话题数 list:" + (list.size()));

							if (curPage >= totalPage) {
								hasMore = false;
							} else {
								hasMore = true;
							}
							// Appends to the current list, so rows accumulate across footer pulls
							// until the next page-1 reload.
							mListData.addAll(list);

							circletopicadapter.notifyDataSetChanged();

						}
					} catch (Exception e) {
					} finally {
						// In finally so the footer spinner stops even when parsing throws.
						mPullToRefreshView.onFooterRefreshComplete();
					}
				}
			});
		} else {
			// The spinner has to be closed here too, since no request runs.
			KSToast.showToast(context, "没有更多数据...");
			mPullToRefreshView.onFooterRefreshComplete();
		}

	}

	/**
	 * initData only starts the request, so the header spinner is closed right away rather than
	 * when the response arrives.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		initData();
		mPullToRefreshView.onHeaderRefreshComplete();
	}

	/**
	 * actionbar点击接口
	 *
	 * @param v view
	 */
	@Override
	public void actionBarClick(View v) {
		switch (v.getId()) {
			case R.id.barItemRightText:
				// Passes the activity's own data map, which carries the circle id, to the publish
				// screen.
				openActivity(context, data, CircleTopicPublishActivity.class);
				break;

			default:
				super.actionBarClick(v);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The position indexes mListData directly, matching what the adapter displays.
		Map<String, Object> obj = mListData.get(position);
		Map userInfo = (Map) obj.get("userInfo");

		// A new map holding the topic and the circle id, so the activity's own data map is left
		// unchanged.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("data", obj);
		data.put("ciId", cid);

		openActivity(this, data, CircleTopicDetailActivity.class);

	}

	/**
	 * Reads mListData on every call, so the activity can swap the list object and only needs
	 * notifyDataSetChanged.
	 */
	class CircleTopicAdapter extends BaseAdapter {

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
			// Each topic must have a "userInfo" map; its fields fill the avatar and nickname.
			final Map<String, Object> obj = mListData.get(position);
			final Map<String, Object> userInfo = (Map<String, Object>) obj.get("userInfo");
			final String userId = KSStringUtil.getString(userInfo.get("userId"));
			String cPhoto = KSStringUtil.getString(userInfo.get("photo")); // 头像
			String cNickname = KSStringUtil.getString(userInfo.get("nickName")); // 标题
			String cTpcontent = KSStringUtil.getString(obj.get("tpContent")); // 文字内容
			int favours = KSStringUtil.getInt(obj.get("tpFavours")); // 赞个数
			int replys = KSStringUtil.getInt(obj.get("tpReplys")); // 评论数
			final String tpPics = KSStringUtil.getString(obj.get("tpPics")); // 图片

			// Recycled row views are reused, so every listener below is set again on each bind to
			// point at the current topic.
			if (convertView == null) {
				convertView = LayoutInflater.from(CircleTopicActivity1.this).inflate(R.layout.item_circle_topic, parent, false);
			}

			ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
			TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
			TextView textContent = KSViewHolder.get(convertView, R.id.textContent);
			GridView gridview = KSViewHolder.get(convertView, R.id.gridView);
			TextView textFavour = KSViewHolder.get(convertView, R.id.textFavour);
			TextView textReply = KSViewHolder.get(convertView, R.id.textReply);
			final TextView textAlert = KSViewHolder.get(convertView, R.id.textAlert);

			// Falls back to the placeholder drawable while loading or when the photo is missing.
			ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
			textTitle.setText(cNickname);
			textContent.setText(cTpcontent);

			// A fresh picture adapter per bind, built from the topic's picture string.
			gridview.setAdapter(new MyPicAdapter(tpPics)); // 设置图片

			textFavour.setText(KSStringUtil.getStringWan(favours));
			textReply.setText(KSStringUtil.getStringWan(replys));

			// 设置监听
			textContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike onItemClick, this writes into the activity's shared data map,
					// replacing its "data" and "ciId" entries before opening the detail screen.
					data.put("data", obj);
					data.put("ciId", cid);

					openActivity(CircleTopicActivity1.this, data, CircleTopicDetailActivity.class);
				}
			});
			textReply.setOnClickListener(new View.OnClickListener() {// 点击评论按钮
				@Override
				public void onClick(View v) {
					data.put("data", obj);
					data.put("ciId", cid);

					openActivity(CircleTopicActivity1.this, data, CircleTopicDetailActivity.class);
				}
			});

			imageView.setOnClickListener(new View.OnClickListener() { // 头像
				@Override
				public void onClick(View v) {
					// The logged-in user's own avatar opens the personal profile without data; any
					// other user opens the other-user screen with their userInfo.
					if (userId.equals(LocalFileImpl.getInstance().getLoginUserId(context))) { // 我的
						openActivity(context, null, CircleUserinfoMyActivity.class);
					} else {
						openActivity(context, userInfo, CircleUserinfoOtherActivity.class);
					}
				}
			});
			textTitle.setOnClickListener(new View.OnClickListener() { // 标题
				@Override
				public void onClick(View v) {
					if (userId.equals(LocalFileImpl.getInstance().getLoginUserId(context))) { // 我的
						openActivity(context, null, CircleUserinfoMyActivity.class);
					} else {
						openActivity(context, userInfo, CircleUserinfoOtherActivity.class);
					}
				}
			});

			// The grid click opens a photo viewer over all of the topic's pictures, starting at
			// the tapped one.
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Map<String, Object> data = new HashMap<String, Object>();
					List<String> list = new ArrayList<String>();
					// Each picture entry is turned into a full image URL so the viewer loads
					// originals, not the 100x100 thumbnails the grid shows.
					List<String> olist = KSStringUtil.string2List(tpPics);
					for (String s : olist) {
						String path = KSStringUtil.getImageUrl(s);
						list.add(path);
					}
					data.put("content", list);
					data.put("curIndex", position);
					KSUIUtil.openActivity(context, data, KSShowPhotoActivity.class);
				}
			});

			textFavour.setOnClickListener(new View.OnClickListener() {// 点击赞按钮
				@Override
				public void onClick(View v) {
					// Each tap sends one like request for this topic id; the displayed count is
					// not changed here.
					RequestParams params = new RequestParams();
					params.put("tpId", KSStringUtil.getString(obj.get("tpId")));
					KSHttp.post("/tongue/doFavoursTopic.htm", params, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
							super.onSuccess(statusCode, headers, object);
							try {
								KSLog.print("叮咛圈==新话题数 object:" + object);

								Map<String, Object> map = KSJson.toMap(object);

								int successCode1 = KSStringUtil.getInt(map.get("statusCode"));
								// On success the row's alert view is shown with the shared
								// animation, then hidden again.
								if (successCode1 == 8) { // 执行成功
									textAlert.setVisibility(View.VISIBLE);
									textAlert.startAnimation(animation);
									// Hides the alert 500 ms later, on the looper of the thread
									// running this callback.
									new Handler().postDelayed(new Runnable() {
										public void run() {
											textAlert.setVisibility(View.GONE);
										}
									}, 500);
								}
							} catch (Exception e) {
							}

						}
					});
				}
			});

			return convertView;
		}

	}

	/**
	 * 图片适配器类
	 */
	public class MyPicAdapter extends BaseAdapter {

		/**
		 * Picture names parsed from the topic's picture string, one grid cell each.
		 */
		private List<String> datas;

		public MyPicAdapter(String tpPics) {
			datas = KSStringUtil.string2List(tpPics);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			String url = (String) datas.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(CircleTopicActivity1.this.context).inflate(R.layout.item_imageview, parent, false);
			}

			ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);

			// 优先显示本地缓存的图片
			String name = url.substring(url.lastIndexOf("/") + 1);
			// The cache file name is the text after the last "/": "a/b/c.jpg" gives "c.jpg", and a
			// name with no "/" is used whole, since lastIndexOf returns -1 and adding 1 gives
			// index 0.
			File file = new File(KSFileUtil.getCachePath() + name);
			if (file.exists()) {
				ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), imageView);
			} else {
				// Without a cached file, a 100x100 version is requested from the server by adding
				// a size query to the image URL.
				ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(url) + "?size=100x100", imageView);
			}

			return convertView;
		}
	}


}

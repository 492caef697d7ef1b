/*
 * Shows the logged-in user's own topics as a paged list, each row with time, text, picture grid,
 * favour and reply counts. Pages come from the queryTopics request with the user's id: initData
 * loads page one and replaces mListData, while a footer pull loads the next page and appends to
 * it. The adapter reads mListData directly, so each change is followed by notifyDataSetChanged.
 * Tapping a row or its reply count opens the topic detail, tapping a picture opens the photo
 * viewer, and tapping the favour count sends a favour request and briefly shows an animated alert.
 */
package com.jalsavel.semihealth.fragment;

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

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.KSShowPhotoActivity;
import com.jalsavel.semihealth.activity.circle.CircleTopicDetailActivity;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.customui.circle.PullToRefreshView;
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
 * 我的话题（叮咛圈）
 */
public class CircleMyArticleFragment extends BaseFragment implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener,
		AdapterView.OnItemClickListener {

	private PullToRefreshView mPullToRefreshView;
	/**
	 * Shared by the adapter and the click handler; page one replaces it and later pages are
	 * appended.
	 */
	private List<Map<String, Object>> mListData;
	private Animation animation;
	/**
	 * False until a page arrives, so a footer pull before that only shows the no-more toast.
	 */
	private boolean hasMore;
	private int curPage;
	private ListView mListView;
	private CircleMyArticleAdapter circlemyarticleadapter;

	public CircleMyArticleFragment() {
		resId = R.layout.fragment_circle_myarticle;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs on each activity creation with no guard, so the adapter, list and page-one request
		// are set up anew each time.
		CircleMyArticleFragment.this.initView();
		CircleMyArticleFragment.this.initData();
	}

	private void initData() {
		// Without a network nothing is requested and the current list stays as it is.
		if (KSUIUtil.isNetworkConnected(getActivity())) {
			RequestParams params = new RequestParams();
			// 用户id
			params.put("userId", LocalFileImpl.getInstance()
					.getLoginUserId(getActivity()));
			// 页数
			params.put("curPage", "1");

			KSHttp.post("/tongue/queryTopics.htm", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject object) {
							super.onSuccess(statusCode, headers, object);
							try {
								KSLog.print("叮咛圈==我的文章 object:" + object);

								Map<String, Object> map = KSJson.toMap(object);
								int cStatusCode = KSStringUtil.getInt(map
										.get("statusCode"));
								if (cStatusCode == 8) {

									@SuppressWarnings("unchecked")
									Map<String, Object> pager = (Map<String, Object>) map
											.get("result");

									curPage = KSStringUtil.getInt(pager
											.get("curPage"));
									int totalPage = KSStringUtil.getInt(pager
											.get("totalPage"));

									@SuppressWarnings("unchecked")
									List<Map<String, Object>> list = (List<Map<String, Object>>) pager
											.get("curPageDatas");
									KSLog.print("叮咛圈==新话题数 curPage:" + curPage);
									KSLog.print("叮咛圈==新话题数 totalPage:"
											+ totalPage);
									KSLog.print("叮咛圈==新话题数 list:" + list.size());

									// For example curPage 1 of totalPage 1 gives false; curPage 1
									// of 3 gives true.
									if (curPage >= totalPage) {
										hasMore = false;
									} else {
										hasMore = true;
									}

									// The field now points at the new page list, and because the
									// adapter reads the field, the notify call below shows it.
									mListData = list;

									circlemyarticleadapter
											.notifyDataSetChanged();

								}
							} catch (Exception e) {
							}
						}
					});
		}
	}

	private void initView() {
		mPullToRefreshView = (PullToRefreshView) this.getView().findViewById(
				R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// Loaded once and shared by the favour alert of every row.
		animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.ks_favour);

		mListData = new ArrayList<Map<String, Object>>();
		circlemyarticleadapter = new CircleMyArticleAdapter();
		mListView = (ListView) this.getView().findViewById(R.id.listViewCircleRelated);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(circlemyarticleadapter);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (hasMore) {
			RequestParams params = new RequestParams();
			// 用户id
			params.put("userId", LocalFileImpl.getInstance()
					.getLoginUserId(getActivity()));
			// 页数
			params.put("curPage", curPage + 1 + "");

			KSHttp.post("/tongue/queryTopics.htm", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject object) {
							super.onSuccess(statusCode, headers, object);
							try {
								KSLog.print("叮咛圈==我的文章 object:" + object);

								Map<String, Object> map = KSJson.toMap(object);
								int cStatusCode = KSStringUtil.getInt(map
										.get("statusCode"));
								if (cStatusCode == 8) {

									@SuppressWarnings("unchecked")
									Map<String, Object> pager = (Map<String, Object>) map
											.get("result");

									curPage = KSStringUtil.getInt(pager
											.get("curPage"));
									int totalPage = KSStringUtil.getInt(pager
											.get("totalPage"));

									@SuppressWarnings("unchecked")
									List<Map<String, Object>> list = (List<Map<String, Object>>) pager
											.get("curPageDatas");
									KSLog.print("叮咛圈==新话题数 curPage:" + curPage);
									KSLog.print("叮咛圈==新话题数 totalPage:"
											+ totalPage);
									KSLog.print("叮咛圈==新话题数 list:" + list.size());

									if (curPage >= totalPage) {
										hasMore = false;
									} else {
										hasMore = true;
									}

									// Later pages are appended in server order after what is
									// already shown.
									mListData.addAll(list);

									circlemyarticleadapter.notifyDataSetChanged();

								}
							} catch (Exception e) {
							}
						}

						@Override
						public void onFinish() {
							// Closes the footer indicator whether the request succeeded or failed.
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
		// initData only queues the request, so the header indicator is closed right away, before
		// the response arrives.
		CircleMyArticleFragment.this.initData();
		mPullToRefreshView.onHeaderRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The position is used directly as the index into mListData, with no header offset.
		Map<String, Object> obj = mListData.get(position);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("data", obj);
		KSUIUtil.openActivity(getActivity(), data,
				CircleTopicDetailActivity.class);
	}

	/**
	 * Lists the picture addresses of one topic, as parsed from its tpPics string.
	 */
	public class MyPicAdapter extends BaseAdapter {

		private List<String> datas;

		public MyPicAdapter(String tpPics) {
			this.datas = KSStringUtil.string2List(tpPics);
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
			String url = datas.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_imageview, parent, false);
			}

			ImageView imageView = KSViewHolder.get(convertView,
					R.id.imageView);

			// 优先显示本地缓存的图片
			String name = url.substring(url.lastIndexOf("/") + 1);
			File file = new File(KSFileUtil.getCachePath() + name);
			if (file.exists()) {
				ImageLoader.getInstance().displayImage(
						"file://" + file.getAbsolutePath(), imageView);
			} else {
				ImageLoader.getInstance().displayImage(
						KSStringUtil.getImageUrl(url) + "?size=100x100",
						imageView);
			}

			return convertView;
		}

	}

	class CircleMyArticleAdapter extends BaseAdapter {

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
			// Final so the click listeners below refer to this row's topic.
			final Map<String, Object> obj = mListData.get(position);

			final String cTpaddtime = KSStringUtil.getString(obj
					.get("tpAddTime"));
			String cTpcontent = KSStringUtil.getString(obj.get("tpContent"));
			int favours = KSStringUtil.getInt(obj.get("tpFavours"));
			int replys = KSStringUtil.getInt(obj.get("tpReplys"));
			final String tpPics = KSStringUtil.getString(obj.get("tpPics"));

			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_fragment_circlerelated, parent, false);
			}

			TextView textAddtime = KSViewHolder.get(convertView,
					R.id.textAddtime);
			TextView textContent = KSViewHolder.get(convertView,
					R.id.textContent);
			GridView gridview = KSViewHolder.get(convertView, R.id.gridView);

			TextView textFavour = KSViewHolder.get(convertView,
					R.id.textFavour);
			TextView textReply = KSViewHolder.get(convertView, R.id.textReply);
			final TextView textAlert = KSViewHolder.get(convertView,
					R.id.textAlert);

			textAddtime.setText(cTpaddtime);
			textContent.setText(cTpcontent);
			// A new picture adapter is made on each bind, since a recycled row may belong to
			// another topic.
			gridview.setAdapter(new MyPicAdapter(tpPics));

			textFavour.setText(KSStringUtil.getStringWan(favours));
			textReply.setText(KSStringUtil.getStringWan(replys));

			// Listeners are set again on each bind, replacing those of the row's earlier topic.
			textReply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("data", obj);
					KSUIUtil.openActivity(getActivity(), data,
							CircleTopicDetailActivity.class);
				}
			});

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					Map<String, Object> data = new HashMap<String, Object>();
					List<String> list = new ArrayList<String>();
					// The viewer gets every picture of the topic as a full address, plus the
					// tapped index to start from.
					for (String s : KSStringUtil.string2List(tpPics)) {
						String path = KSStringUtil.getImageUrl(s);
						list.add(path);
					}
					data.put("content", list);
					data.put("curIndex", position);
					KSUIUtil.openActivity(getActivity(), data,
							KSShowPhotoActivity.class);
				}
			});

			textFavour.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// 点赞(话题)
					RequestParams params = new RequestParams();
					// 话题id
					params.put("tpId",
							KSStringUtil.getString(obj.get("tpId")));
					// No response handler is given, so the result is ignored and the shown count
					// is not changed here.
					KSHttp.post("/tongue/doFavoursTopic.htm", params, null);

					textAlert.setVisibility(View.VISIBLE);
					textAlert.startAnimation(animation);
					// The alert is hidden again after 500 ms.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							textAlert.setVisibility(View.GONE);
						}
					}, 500);
				}
			});

			return convertView;
		}

	}

}

/*
 * Shows the logged-in user's related topics, each with its pictures and replies, in a
 * pull-to-refresh list loaded page by page from "/tongue/queryWithme.htm". initView builds an
 * empty list and adapter, initData loads page 1 and replaces mListData, a header pull reloads page
 * 1, and a footer pull requests curPage + 1 and appends. curPage and hasMore come from each
 * successful response and decide whether another page is requested. Each topic row builds a
 * picture grid adapter and a reply list adapter. Binding rows also writes the obj, replyForms and
 * userInfo fields, which getPostParams later reads.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.KSShowPhotoActivity;
import com.jalsavel.semihealth.activity.circle.CircleTopicDetailActivity;
import com.jalsavel.semihealth.activity.circle.CircleUserinfoMyActivity;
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

public class CircleRelatedFragment extends BaseFragment implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, OnItemClickListener {

	private PullToRefreshView mPullToRefreshView;
	private ListView listViewTitle;
	private CircleRelatedTitleAdapter circlerelatedtitleAdapter;
	/**
	 * The adapter reads this field on every call, so replacing the list object in initData still
	 * reaches the list view after notifyDataSetChanged.
	 */
	public List<Map<String, Object>> mListData;
	private int curPage;
	private boolean hasMore;
	CircleUserinfoMyActivity activity;
	/**
	 * Becomes true only after a response with statusCode 8, so a failed or rejected first load
	 * lets a later initData call try again.
	 */
	boolean isInitData = false;
	Map<String, Object> obj;
	Map<String, Object> replyForms;
	Map<String, Object> userInfo;
	public CircleRelatedFragment() {
		resId = R.layout.fragment_circle_related;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires this fragment to be hosted by CircleUserinfoMyActivity; any other host
		// throws ClassCastException here.
		activity = (CircleUserinfoMyActivity) getActivity();
		// Runs after super.onActivityCreated because initView looks up widgets through getView(),
		// which exists by this point.
		initView();
	}

	public void initData() {
		// Skips the request once a load has succeeded; onHeaderRefresh clears the flag to force a
		// reload.
		if (!isInitData) {
			if (KSUIUtil.isNetworkConnected(getActivity())) {
				RequestParams data = new RequestParams();
				data.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));
				data.put("curPage", "1");
				KSHttp.post("/tongue/queryWithme.htm", data, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
						super.onSuccess(statusCode, headers, object);
						try {
							KSLog.print("叮咛圈==与我相关 object:"+object);
							Map<String, Object> map = KSJson.toMap(object);
							int code = KSStringUtil.getInt(map.get("statusCode"));
							if (code == 8) {
								isInitData = true;
								Map<String, Object> result = (Map<String, Object>) map.get("result");
								curPage =  KSStringUtil.getInt(result.get("curPage"));
								int totalPage = KSStringUtil.getInt(result.get("totalPage"));
								List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("curPageDatas");
								KSLog.print("叮咛圈==与我相关 curPage:"+curPage);
								KSLog.print("叮咛圈==与我相关 totalPage:"+totalPage);
								KSLog.print("叮咛圈==与我相关 list:"+list.size());
								// The server's own curPage is trusted. For example, page 1 of 3
								// sets hasMore true, page 3 of 3 sets it false, and an empty
								// result reporting 0 of 0 also stops paging.
								if (curPage >= totalPage) {
									hasMore = false;
								} else {
									hasMore = true;
								}
								// Replaces rather than appends, so a header refresh drops any
								// pages loaded by earlier footer pulls.
								mListData = list;
								circlerelatedtitleAdapter.notifyDataSetChanged();

							}
						} catch (Exception e) {
						}
					}
				});
			}
		}
	}

	private void initView() {
		mPullToRefreshView = (PullToRefreshView) getView().findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// Starts empty so getCount returns 0 until the first response arrives.
		mListData = new ArrayList<Map<String, Object>>();
		circlerelatedtitleAdapter = new CircleRelatedTitleAdapter();

		listViewTitle = (ListView) getView().findViewById(R.id.listViewTitle);

		listViewTitle.setOnItemClickListener(this);

		listViewTitle.setAdapter(circlerelatedtitleAdapter);

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// hasMore starts false, so a footer pull before any successful load only shows the toast.
		if (hasMore) {
			if (KSUIUtil.isNetworkConnected(getActivity())) {
				RequestParams data = new RequestParams();
				data.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));
				// Asks for the page after the last one the server reported, for example "2" after
				// page 1 was loaded.
				data.put("curPage", "" + (curPage + 1));
				KSHttp.post("/tongue/queryWithme.htm", data, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
						super.onSuccess(statusCode, headers, object);
						try {
							KSLog.print("叮咛圈==与我相关 object:"+object);
							Map<String, Object> map = KSJson.toMap(object);
							int code = KSStringUtil.getInt(map.get("statusCode"));
							if (code == 8) {
								Map<String, Object> result = (Map<String, Object>) map.get("result");
								curPage = KSStringUtil.getInt(result.get("curPage"));
								int totalPage =KSStringUtil.getInt(result.get("totalPage"));
								List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("curPageDatas");
								KSLog.print("叮咛圈==新话题数 curPage:" + curPage);
								KSLog.print("叮咛圈==新话题数 totalPage:" + totalPage);
								KSLog.print("叮咛圈==新话题数 list:" + list.size());
								if (curPage >= totalPage) {
									hasMore = false;
								} else {
									hasMore = true;
								}

								// New rows are appended after the rows already shown, so the list
								// grows downward one page at a time.
								mListData.addAll(list);
								circlerelatedtitleAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
						}
						// Placed after the try/catch so the footer indicator closes even when the
						// status code is not 8 or parsing throws.
						mPullToRefreshView.onFooterRefreshComplete();
					}
				});
			} else {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		} else {
			KSToast.showToast(getActivity(), "没有更多数据...");
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Clearing the flag first is what lets initData send the request again.
		isInitData = false;
		initData();
		// The header indicator closes as soon as the request is sent, without waiting for the
		// response.
		mPullToRefreshView.onHeaderRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	class CircleRelatedTitleAdapter extends BaseAdapter {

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
			// obj is a field, so after each bind it holds the topic of the row bound most
			// recently. Each reply adapter keeps the topic it was built with; getPostParams reads
			// it from there.
			obj = mListData.get(position);
			final Map<String, Object> tpInfoForm = (Map<String, Object>) obj.get("tpInfoForm");
			// This local variable shadows the replyForms field; here it is the whole reply list
			// for the topic.
			final List<Map<String, Object>> replyForms = (List<Map<String, Object>>) obj.get("replyForms");
			String cTpcontent = KSStringUtil.getString(tpInfoForm.get("tpContent")) ;
			final String tpPics = KSStringUtil.getString(tpInfoForm.get("tpPics"));
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_circle_related_title, parent, false);
			}
			TextView textViewTitle = (TextView) KSViewHolder.get(convertView, R.id.textViewTitle);
			GridView gridview = (GridView) KSViewHolder.get(convertView, R.id.gridView);
			ListView listview = (ListView) KSViewHolder.get(convertView, R.id.listView);
			textViewTitle.setText(cTpcontent);
			// A fresh adapter on every bind means a recycled row never shows the pictures of the
			// row it previously held.
			gridview.setAdapter(new MyPicAdapter(tpPics));
			// Must come after obj is set above, because the reply adapter's field initializer
			// copies obj as its topic.
			listview.setAdapter(new CircleRelatedContentAdapter(replyForms));

			gridview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					Map<String, Object> data = new HashMap<String, Object>();
					List<String> list = new ArrayList<String>();
					// Converts every picture of this topic into a full URL, and the tapped
					// position becomes curIndex so the photo viewer opens on that picture.
					for (String cPic : KSStringUtil.string2List(tpPics)) {
						String path = KSStringUtil.getImageUrl(cPic);
						list.add(path);
					}
					data.put("content", list);
					data.put("curIndex", position);
					KSUIUtil.openActivity(getActivity(), data, KSShowPhotoActivity.class);
				}
			});
			return convertView;
		}
	}

	class CircleRelatedContentAdapter extends BaseAdapter {

		private List<Map<String, Object>> datas;
		/**
		 * The initializer runs inside the constructor call in the topic adapter's getView, so it
		 * captures that row's topic before obj moves on to another row.
		 */
		private Map<String, Object> topic = obj;

		public CircleRelatedContentAdapter(List<Map<String, Object>> replyForms) {
			datas = replyForms;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			 // Writes the replyForms and userInfo fields on each reply bind, so they end up
			 // holding the reply bound most recently anywhere in the list.
			 replyForms = datas.get(position);
			 userInfo= (Map<String, Object>) replyForms.get("userInfo");
			// tpInfoForm is taken from the topic held when this adapter was built. It is not taken
			// from the reply data.
			final Map<String, Object> tpInfoForm = (Map<String, Object>) topic.get("tpInfoForm");
			String cPhoto = KSStringUtil.getString(userInfo.get("photo"));
			String cNickname = KSStringUtil.getString(userInfo.get("nickName"));
			String cTime = KSStringUtil.getString(replyForms.get("reAddTime"));
			String reContent = KSStringUtil.getString(replyForms.get("reContent"));
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_circle_related_content, parent, false);
			}
			ImageView imageView = (ImageView) KSViewHolder.get(convertView, R.id.imageView);
			TextView textName = (TextView) KSViewHolder.get(convertView, R.id.textName);
			TextView textTime = (TextView) KSViewHolder.get(convertView, R.id.textTime);
			TextView textConent = (TextView) KSViewHolder.get(convertView, R.id.textContent);
			TextView textReply = (TextView) KSViewHolder.get(convertView, R.id.textReply);
			TextView text = (TextView) KSViewHolder.get(convertView, R.id.text);
			TextView textOtherName = (TextView) KSViewHolder.get(convertView, R.id.textOtherName);
			String cReuserid  = KSStringUtil.getString(replyForms.get("reUserId"));
			// A reply addressed to another user shows "reply to me" markers
			if ("".equals(cReuserid)) {
				ImageLoader.getInstance().displayImage(cPhoto, imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
				textName.setText(cNickname);
				textTime.setText(cTime);
				textConent.setText(reContent);
				text.setVisibility(View.GONE);
				textOtherName.setVisibility(View.GONE);
			} else if (!"".equals(cReuserid)) {
				ImageLoader.getInstance().displayImage(cPhoto, imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
				textName.setText(cNickname);
				textTime.setText(cTime);
				textConent.setText(reContent);
				text.setVisibility(View.VISIBLE);
				textOtherName.setVisibility(View.VISIBLE);
				textOtherName.setText("我");
			}

			// Tapping reply opens the topic detail screen for this row's topic, passing its
			// tpInfoForm and the ciId taken from it.
			textReply.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("data", tpInfoForm);
					data.put("ciId", KSStringUtil.getString(tpInfoForm.get("ciId")));
					KSUIUtil.openActivity(getActivity(), data, CircleTopicDetailActivity.class);
				}
			});

			return convertView;
		}

	}

	/**
	 * Builds reply parameters from whichever topic and reply were bound last. Both fields start
	 * null, so at least one topic row and one reply row must have been bound before this is
	 * called.
	 */
	public RequestParams getPostParams() {
		RequestParams data = new RequestParams();
		data.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));
		// ciId and tpId are read from the top level of the topic map, not from its tpInfoForm.
		data.put("ciId", KSStringUtil.getString(obj.get("ciId")));
		data.put("tpId",KSStringUtil.getString(obj.get("tpId")));
		data.put("reUserId", KSStringUtil.getString(userInfo.get("userId")));
		return data;
	}

	public class MyPicAdapter extends BaseAdapter {

		private List<String> datas;

		public MyPicAdapter(String tpPics) {
			// Each picture entry in tpPics becomes one grid cell.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			String url = datas.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_imageview, parent, false);
			}
			ImageView imageView = (ImageView) KSViewHolder.get(convertView, R.id.imageView);
			// Takes the text after the last slash as the cache file name, for example "a/b/c.jpg"
			// gives "c.jpg". A URL with no slash gives index -1 + 1 = 0, so the whole string is
			// used.
			String name = url.substring(url.lastIndexOf("/") + 1);
			File file = new File(KSFileUtil.getCachePath() + name);
			// Prefer the locally cached copy, otherwise load a thumbnail
			if (file.exists()) {
				ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), imageView);
			} else {
				// The thumbnail request appends a size query to the full image URL built by
				// getImageUrl.
				ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(url) + "?size=100x100", imageView);
			}

			return convertView;
		}

	}

}

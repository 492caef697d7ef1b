/*
 * Shows the paged replies for one item in a pull-to-refresh list and lets the logged-in user post
 * a reply or favour one. A pull down or a call to loadData requests page 1, and a pull up requests
 * the page after curPage. Each successful response sets curPage and hasMore, and hasMore in turn
 * decides whether pulling up is allowed. Tapping a row makes the next post a reply addressed to
 * that row's author until initReplayEditView clears it. setItemId must be called before any
 * request, because every query and post sends itemId.
 */
package com.jalsavel.semihealth.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSViewHolder;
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

/**
 * 评论信息fragment
 */
public class PlanReplyFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Wraps mListView. Its refresh callbacks start the page queries, and its mode controls whether
	 * pulling up to load more is possible.
	 */
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	
	private MyAdapter mAdapter;
	
	/**
	 * Id of the logged-in user, read in initData; it is sent as the poster or favourer.
	 */
	private String myId;
	/**
	 * Author the next posted reply is addressed to. It is set by tapping a row and reset to null
	 * after a successful post or by initReplayEditView.
	 */
	private String reUserId;
	
	/** 标识是否加载过 */
	private boolean hasLoad;
	
    /** 当前页数 */
	private int curPage;
	
    /** 是否有更多数据  */
	private boolean hasMore;
	
	/** 被评论条目ID */
	private String itemId;
	/**
	 * Reply input box. Its hint shows whose comment is being answered.
	 */
	private EditText editText;
	
	/**
	 * True from the moment a reply request is sent until its onFinish, so repeated taps on send
	 * cannot post twice.
	 */
	private boolean isReplying = false;
	
	public PlanReplyFragment() {
		super();
		// The inherited resId gets the layout this fragment uses.
		this.resId = R.layout.fragment_plan_reply;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views must be found before initData, because initData attaches the adapter to mListView.
		initView();
		initData();
	}
	
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	/**
	 * Finds the views and wires pull-down to page 1, pull-up to the next page and the send button
	 * to doHttpReplyAdd. Start mode allows only pull-down until a response reports more pages.
	 */
	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pullToRefreshListView);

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
		editText = (EditText) getView().findViewById(R.id.editText);
		getView().findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doHttpReplyAdd();
			}
		});
	}
	
	private void initData() {
		myId = LocalFileImpl.getInstance().getLoginUserId(getActivity());
		
		mAdapter = new MyAdapter(getActivity());
		mListView.setAdapter(mAdapter);
	}
	
	
	/**
	 * Loads once per fragment. setRefreshing fires onPullDownToRefresh, which calls
	 * queryFirstPage. hasLoad becomes true only after a successful response, so a failed first
	 * load is tried again on the next call.
	 */
	public void loadData() {
		if (!this.hasLoad && KSUIUtil.isNetworkConnected(getActivity())) {
			this.mPullToRefreshListView.setRefreshing();
		}
	}
	
	private void queryFirstPage() {
		RequestParams params = new RequestParams();
		params.put("itemId", itemId);
		params.put("curPage", "1");
		doHttp(params);
	}
	
	/**
	 * Asks for the page after the last one received; for example, after curPage 2 it sends "3".
	 */
	private void queryNextPage() {
		RequestParams params = new RequestParams();
		params.put("itemId", itemId);
		params.put("curPage", "" + (this.curPage + 1));
		doHttp(params);
	}
	
	
	/**
	 * Shared page query. Only statusCode 8 updates paging state and the list. Page 1 replaces the
	 * adapter data and any later page is appended, so a pull-down after paging starts the list
	 * over.
	 */
	private void doHttp(RequestParams params) {
		KSHttp.post("/liliao/queryReplys.htm", params ,new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("理疗中心==评论信息 object:" + response);
					Map<String, Object> map = KSJson.toMap(response);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					if (code == 8) {
						Map<String, Object> pager = (Map<String, Object>)map.get("result");
						curPage = KSStringUtil.getInt(pager.get("curPage"));
						int totalPage = KSStringUtil.getInt(pager.get("totalPage"));
						// Example: curPage 2 and totalPage 3 give hasMore true, and the mode below
						// becomes BOTH so a pull-up can fetch page 3. At curPage 3 only pull-down
						// stays available.
						hasMore = curPage < totalPage;
						hasLoad = true;
						List<Map<String, Object>> list = (List<Map<String, Object>>)pager.get("curPageDatas");
						KSLog.print("理疗中心==评论信息 curPage:" + curPage);
						KSLog.print("理疗中心==评论信息totalPage:" + totalPage);
						KSLog.print("理疗中心==评论信息 list:" + list.size());
						if (curPage == 1) {
							mAdapter.setDatas(list);
						} else {
							mAdapter.addDatas(list);
						}
					}
					if(hasMore){
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					}
					else{
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// Runs on both success and failure, so the refresh indicator always stops.
				mPullToRefreshListView.onRefreshComplete();
			}
			
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position passed to the listener counts the pull-to-refresh header row, so one is
		// subtracted to index the adapter data.
		Map<String, Object> map = (Map<String, Object>)mAdapter.getItem(position - 1);
		Map<String, Object> userInfo = (Map<String, Object>)map.get("userInfo");
		
		String userId = KSStringUtil.getString(userInfo.get("userId"));
		// Later posts go to this author until reUserId is cleared.
		reUserId = userId;
		
		String nickName = KSStringUtil.getString(userInfo.get("nickName"));
		editText.setHint("回复["+nickName+"]的评论...");
		KSUIUtil.showKeyboard(getActivity(), editText);

		((BaseActivity)getActivity()).showItemRightText();
	}
	
	/**
	 * Returns the input to a plain comment on the item: the target author is cleared, the default
	 * hint is restored and the keyboard is hidden.
	 */
	public void initReplayEditView(){
		reUserId = null;
		editText.setHint(R.string.hint_reply);
		KSUIUtil.hideKeyboard(getActivity(), editText);
	}
	
	/**
	 * Sends the text in editText as a reply. It does nothing while a post is pending (showing a
	 * toast), without a network connection, or when the text is empty (showing a toast). reUserId
	 * is included only when a row was tapped.
	 */
	private void doHttpReplyAdd() {
		if(isReplying){
			KSToast.showToast(getActivity(), "评论中，请稍后~");
			return;
		}
		else if (!KSUIUtil.isNetworkConnected(getActivity())) {
			return;
		}
		String reContent = KSStringUtil.getString(editText.getText());
		if(KSStringUtil.isEmpty(reContent)){
			KSToast.showToast(getActivity(), "内容不能为空哦~");
			return;
		}
		isReplying = true;
		RequestParams params = new RequestParams();
		params.put("userId", myId);
		params.put("itemId", itemId);
		params.put("reContent", reContent);
		if(KSStringUtil.isNotEmpty(reUserId)){
			params.put("reUserId", reUserId);
		}
		
		KSHttp.post("/liliao/addReply.htm", params ,new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("理疗中心==添加评论 object:" + response);
					Map<String, Object> map = KSJson.toMap(response);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					// After success the input is emptied and reset, and page 1 is fetched again so
					// the new reply appears.
					if (code == 8) {
						KSToast.showToast(getActivity(), "评论成功！");
						editText.setText("");
						initReplayEditView();
						queryFirstPage();
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// Cleared in onFinish rather than onSuccess, so a failed request also allows
				// sending again.
				isReplying = false;
			}
			
		});
	}
	
	/**
	 * Favours the given reply. The server returns the updated favour string, which drives the
	 * count and icon on textFavour. It is also stored back into the reply map, so the row shows
	 * the same state when it is bound again.
	 */
	private void doHttpReplyFavour(final TextView textFavour, final Map<String, Object> reply) {
		if (!KSUIUtil.isNetworkConnected(getActivity())) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("userId", myId);
		params.put("reId", KSStringUtil.getString(reply.get("reId")));
		KSHttp.post("/liliao/doFavoursReply.htm", params ,new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("理疗中心==评论点赞 object:" + response);
					Map<String, Object> map = KSJson.toMap(response);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					if (code == 8) {
						String favours = KSStringUtil.getString(map.get("result"));
						// The count shown is the number of entries string2List finds in the
						// returned string.
						textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
						reply.put("reFavours", favours);
						
						// The current user counts as having favoured when their id is one of the
						// entries in the returned favours string.
						if (KSStringUtil.string2List(favours).contains(myId)) {
							Drawable drawable = getResources().getDrawable(R.drawable.circle_favour_on);
							// setCompoundDrawables draws a drawable at its own bounds, so they are
							// set to its minimum size first; without them the icon would not show.
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							textFavour.setCompoundDrawables(drawable, null, null, null);
						} else {
							Drawable drawable = getResources().getDrawable(R.drawable.circle_favour_off);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							textFavour.setCompoundDrawables(drawable, null, null, null);
						}
					}
				} catch (Exception e) {
				}
			}
			
		});
	}
	
	
	
	/**
	 * Adapter over the reply maps. When no data is present it reports a single disabled
	 * placeholder row of view type 0, and otherwise one row of type 1 per reply.
	 */
	public class MyAdapter extends BaseAdapter {

		private Context context;
		private List<Map<String, Object>> datas;
		/**
		 * Login user id read separately from the fragment's myId; it decides which favour icon a
		 * row shows.
		 */
		private String myId;
		
		public MyAdapter(Context context) {
			super();
			this.context = context;
			this.datas = new ArrayList<Map<String, Object>>();
			myId = LocalFileImpl.getInstance().getLoginUserId(context);
		}
		
		public void setDatas(List<Map<String, Object>> theDatas) {
			// Keeps the given list itself, so later addDatas calls append to that same list.
			this.datas = theDatas;
			notifyDataSetChanged();
		}
		
		public void addDatas(List<Map<String, Object>> theDatas) {
			this.datas.addAll(theDatas);
			notifyDataSetChanged();
		}
		
		public List<Map<String, Object>> getDatas() {
			return this.datas;
		}
		
		@Override
		public int getCount() {
			// An empty list still yields one row, used for the placeholder.
			return getDatas().size() == 0 ? 1 : getDatas().size();
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The type depends only on whether data is present, so every row shares the type of
			// the whole list.
			return getDatas().size() == 0 ? 0 : 1;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Keeps the placeholder row from being clicked, so onItemClick never indexes an empty
			// list.
			return getDatas().size() == 0 ? false : super.isEnabled(position);
		}

		@Override
		public Object getItem(int index) {
			return datas.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int curType = getItemViewType(position);

			// Placeholder row: with a network connection it shows an invitation to post first;
			// without one it shows a retry view. Tapping retry starts a page-1 refresh once
			// connected and otherwise shows the network toast.
			if (curType == 0) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_plan_noresult, parent, false);
				}
				TextView textAlert = KSViewHolder.get(convertView, R.id.textAlert);
				TextView textConn = KSViewHolder.get(convertView, R.id.textConn);
				
				if (KSUIUtil.isNetworkConnected(getActivity())) {
					textAlert.setVisibility(View.VISIBLE);
					textConn.setVisibility(View.GONE);
					textAlert.setText("抢个沙发先~");
				} else {
					textAlert.setVisibility(View.GONE);
					textConn.setVisibility(View.VISIBLE);
					textConn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (!KSUIUtil.isNetworkConnected(getActivity())) {
								KSToast.showToast(getActivity(), getString(R.string.alert_network_toast));
							} else {
								mPullToRefreshListView.setRefreshing();
							}
						}
					});
				}
			} else {
				final Map<String, Object> reply = datas.get(position);
				final Map<String, Object> userInfo = (Map<String, Object>)reply.get("userInfo");
				final Map<String, Object> reUserInfo = (Map<String, Object>)reply.get("reUserInfo");
				
				String cPhoto = KSStringUtil.getString(userInfo.get("photo"));
				String cNickname = KSStringUtil.getString(userInfo.get("nickName"));
				
				// A reply addressed to another user is titled with both names, the poster's first
				// and the target's after " 回复 ".
				if(reUserInfo != null){
					cNickname += " 回复 " + KSStringUtil.getString(reUserInfo.get("nickName"));
				}
				
				String addTime = KSStringUtil.getStringDay(reply.get("reAddTime"));
				String reContent = KSStringUtil.getString(reply.get("reContent"));
				String favours = KSStringUtil.getString(reply.get("reFavours"));
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_reply, parent, false);
				}
				ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
				TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
				TextView textTime = KSViewHolder.get(convertView, R.id.textTime);
				TextView textContent = KSViewHolder.get(convertView, R.id.textContent);
				final TextView textFavour = KSViewHolder.get(convertView, R.id.textFavour);
				
				ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
				textTitle.setText(cNickname);
				textTime.setText(addTime);
				textContent.setText(reContent);
				// The filled favour icon is used when myId appears among the entries string2List
				// finds in reFavours.
				if (KSStringUtil.string2List(favours).contains(myId)) {
					Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_on);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					textFavour.setCompoundDrawables(drawable, null, null, null);
				} else {
					Drawable drawable = context.getResources().getDrawable(R.drawable.circle_favour_off);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					textFavour.setCompoundDrawables(drawable, null, null, null);
				}
				textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
				// The listener captures this row's reply map and view, so a favour updates the
				// right data even after the view is reused.
				textFavour.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						doHttpReplyFavour(textFavour, reply);
					}
				});
			}
			return convertView;
		}
	}


}

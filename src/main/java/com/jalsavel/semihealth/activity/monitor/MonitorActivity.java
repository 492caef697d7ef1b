/*
 * Shows the current user's monitoring relations in a list with two sections, each under a title
 * row, using data fetched from the server by initInfo. The response is split into mUserInfo, whose
 * entries carry userInfo, and mMoUserInfo, whose entries carry moUserInfo. MonitorAdapter maps
 * each position to a title, an entry or a placeholder row for an empty section, and the click
 * handlers repeat that mapping after subtracting one for the list header. Accepting, deleting or
 * returning from MonitorListActivity with request code 100 all end by calling initInfo, which
 * replaces both lists and reattaches the adapter.
 */
package com.jalsavel.semihealth.activity.monitor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.entity.MonitorInfo;
import com.jalsavel.semihealth.entity.MonitorInfo.ResultInfo.CurPageDatas;
import com.jalsavel.semihealth.entity.MonitorList;
import com.jalsavel.semihealth.entity.ResultInfo;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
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
 * Acts as its own item click and long-click listener. List positions passed to those callbacks
 * count the header view, so each is one more than the matching adapter position.
 */
@SuppressLint("ParcelCreator")
public class MonitorActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Number of title rows, added to the two padded section sizes in getCount.
	 */
	public static final int TITLESZIE = 2;
	/**
	 * moStatus value for an agreed relation; such rows show elapsed days instead of an active
	 * button.
	 */
	public static final String AGREED = "2";

	/**
	 * View types returned by getItemViewType, one for section titles and one for entry or
	 * placeholder rows.
	 */
	private static final int TITLEVIEW = 0;
	private static final int ITEMVIEW = 1;

	/**
	 * Values put under "content" when a title is clicked: the first title sends ATTENTIONTYPE2,
	 * the second ATTENTIONTYPE1.
	 */
	private static final int ATTENTIONTYPE1 = 1;
	private static final int ATTENTIONTYPE2 = 2;

	private MonitorAdapter mMonitorAdapter;
	private ListView mLvMontor;
	/**
	 * Last parsed queryMonitor response.
	 */
	private MonitorInfo mMonitorUserInfo;
	private String mUserId;
	/**
	 * Entries whose userInfo is set and moUserInfo is null; they are shown in the first section.
	 */
	private List<MonitorInfo.ResultInfo.CurPageDatas> mUserInfo;
	/**
	 * Entries whose moUserInfo is set and userInfo is null; they are shown in the second section.
	 */
	private List<MonitorInfo.ResultInfo.CurPageDatas> mMoUserInfo;
	/**
	 * Id and status fields copied from every entry of the last response, including entries that
	 * fit neither section.
	 */
	private List<MonitorList> mSaveMonitorList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor);

		// initUI must run first so the list view and adapter exist before the request callback
		// attaches the adapter.
		this.initUI();
		this.initInfo();
	}

	private void initUI() {
		this.setTitle(getString(R.string.tab_monitor));
		this.mLvMontor = (ListView) findViewById(R.id.listViewMontor);
		this.mLvMontor.setOnItemClickListener(this);
		this.mLvMontor.setOnItemLongClickListener(this);

		//设置顶部(标题)视图--开始
		View headerView = getLayoutInflater().inflate(R.layout.item_listview_monitor_header, null);
		// The header occupies list position 0, which is why the click handlers subtract one before
		// asking the adapter for a view type.
		this.mLvMontor.addHeaderView(headerView);
		// Created here but attached to the list only after a successful load, since its methods
		// read mUserInfo and mMoUserInfo.
		this.mMonitorAdapter = new MonitorAdapter();
	}

	private void initInfo() {
		// showLoading is matched by dismissProgressDialog in the success callback and in
		// onQueryFailed.
		showLoading();
		// mUserId is kept for later accept and delete requests and for deciding which rows the
		// current user added.
		this.mUserId = KSStringUtil.getString(getUser_2().get("userId"));

		RequestParams params = new RequestParams();
		params.put("userId", mUserId);

		KSHttp.post("/tongue/monitor/queryMonitor.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				super.onSuccess(statusCode, headers, json);
				dismissProgressDialog();
				mMonitorUserInfo = com.alibaba.fastjson.JSONObject.parseObject(json.toString(), MonitorInfo.class);
				// Only status 8 rebuilds the lists and mSaveMonitorList and attaches the adapter;
				// any other status leaves the list view as it was.
				if (mMonitorUserInfo.statusCode == 8) {
					// The lists are replaced before filling, so a reload never keeps rows from the
					// previous response.
					mMoUserInfo = new ArrayList<MonitorInfo.ResultInfo.CurPageDatas>();
					mUserInfo = new ArrayList<MonitorInfo.ResultInfo.CurPageDatas>();
					mSaveMonitorList = new ArrayList<MonitorList>();
					for (int i = 0, size = mMonitorUserInfo.result.curPageDatas.size(); i < size; i++) {
						MonitorList monitorList = new MonitorList();
						CurPageDatas curPageDatas = mMonitorUserInfo.result.curPageDatas.get(i);
						monitorList.addUserId = curPageDatas.addUserId;
						monitorList.moStatus = curPageDatas.moStatus;
						monitorList.moUserId = curPageDatas.moUserId;
						monitorList.userId = curPageDatas.userId;
						mSaveMonitorList.add(monitorList);

						// An entry with both or neither info object set is kept only in
						// mSaveMonitorList and appears in no section.
						if (curPageDatas.moUserInfo == null && curPageDatas.userInfo != null) {
							mUserInfo.add(curPageDatas);
						} else if (curPageDatas.moUserInfo != null && curPageDatas.userInfo == null) {
							mMoUserInfo.add(curPageDatas);
						}
					}
					// setAdapter is called on every successful load so the list rebuilds from the
					// freshly built lists.
					mLvMontor.setAdapter(mMonitorAdapter);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onQueryFailed();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onQueryFailed();
			}
		});
	}

	/**
	 * Shared by both onFailure overloads, which differ only in whether the error body parsed as
	 * JSON.
	 */
	private void onQueryFailed() {
		dismissProgressDialog();
		KSToast.showToast(getBaseContext(), "加载失败");
	}

	/**
	 * Sends the pair as given; callers put the current user as userId or moUserId depending on the
	 * section. Only status 8 shows a toast and reloads; other outcomes show nothing.
	 */
	private void accept(String userId, String moUserId, final Button button) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("moUserId", moUserId);

		KSHttp.post("/tongue/monitor/acceptMonitor.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				super.onSuccess(statusCode, headers, json);
				ResultInfo bean = com.alibaba.fastjson.JSONObject.parseObject(json.toString(), ResultInfo.class);
				if (bean.statusCode == 8) {
					KSToast.showToast(getBaseContext(), getString(R.string.accept_success));
					initInfo();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracting one turns the list position into an adapter position. The header maps to -1,
		// which getItemViewType reports as ITEMVIEW, so tapping it does nothing.
		int itemViewType = this.mMonitorAdapter.getItemViewType(position-1);
		switch (itemViewType) {
		case TITLEVIEW:
			Map<String, Object> data = new HashMap<String, Object>();
			// List position 1 is the first title row (adapter position 0); every other title tap
			// is on the second section's title.
			if (position == 1) {
				data.put("content", ATTENTIONTYPE2);
			} else {
				data.put("content", ATTENTIONTYPE1);
			}
			// Both lists go to MonitorListActivity, whichever title was tapped.
			data.put("MoUserInfo", mMoUserInfo);
			data.put("UserInfo", mUserInfo);
			KSUIUtil.openActivityForResult(this, data, MonitorListActivity.class);
			break;
		case ITEMVIEW:
			break;
		}
	}

	/**
	 * An empty section still takes one row for its placeholder, so 0 becomes 1 and any other size
	 * is unchanged. All position arithmetic uses this padded size.
	 */
	private int getFixUserSize(int size) {
		return size == 0 ? 1 : size;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		int itemViewType = this.mMonitorAdapter.getItemViewType(position - 1);
		switch (itemViewType) {
		case TITLEVIEW:
			break;
		case ITEMVIEW:
			// Skips the header, the case where both sections are empty, and each placeholder row.
			// Example with two user entries and no mo entries: list positions are header 0, title
			// 1, entries 2 and 3, title 4, placeholder 5, and 5 equals 2 + 3, so it is skipped.
			// When mUserInfo is empty, its placeholder is at list position 2.
			if (position != 0 && !(mUserInfo.size() == 0 && mMoUserInfo.size() == 0)
					&& !(mUserInfo.size() == 0 && position == 2)
					&& !(mMoUserInfo.size() == 0 && position == (mUserInfo.size() + 3))) {
				this.dialog(position);
			}
			break;
		}
		// Returning true consumes the long press, so no normal click follows it.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads when the list screen returns for request code 100, whatever the result code.
		if (requestCode == 100) {
			initInfo();
			return;
		}
	}

	/**
	 * Returns, as a string, the day count KSStringUtil.daysBetween gives from the stored add time
	 * to the current date. The caller appends the unit.
	 */
	private String getMonitorTime(String time) {
		Date stringToDate = KSStringUtil.stringToDate(time);
		Date stringToDate2 = KSStringUtil.stringToDate(KSStringUtil.getCurrentDate());
		int daysBetween = KSStringUtil.daysBetween(stringToDate, stringToDate2);
		return String.valueOf(daysBetween);
	}

	protected void dialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认删除监督吗？");
		builder.setTitle(R.string.app_name_short);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// position is a list position. position - 1 is the adapter position, which falls
				// in the first section when it is below the padded user size plus one.
				boolean isUserRow;
				if (position - 1 < getFixUserSize(mUserInfo.size()) + 1) {
					isUserRow = true;
				} else {
					isUserRow = false;
				}
				int fixPosition = position -1;
				if (isUserRow) {
					// Removing the title as well gives a user entry index of position - 2.
					// Example: list position 3 gives index 1.
					fixPosition --;
					deleteMonitor(mUserInfo.get(fixPosition).moId);
				} else {
					// Subtracts the first title, the padded first section and the second title.
					// Example with two user entries: list position 6 is adapter position 5, and 5
					// - (2 + 2) gives mMoUserInfo index 1.
					fixPosition -= getFixUserSize(mUserInfo.size()) + 2;
					deleteMonitor(mMoUserInfo.get(fixPosition).moId);
				}
			}
		 });
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Deletes by moId for the current user; only status 8 shows a toast and reloads the sections.
	 */
	private void deleteMonitor(String moId) {
		RequestParams params = new RequestParams();
		params.put("userId", mUserId);
		params.put("moId", moId);
		KSHttp.post("/tongue/monitor/deleteMonitor.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				super.onSuccess(statusCode, headers, json);
				ResultInfo result = com.alibaba.fastjson.JSONObject.parseObject(json.toString(), ResultInfo.class);
				if (result.statusCode == 8) {
					KSToast.showToast(getBaseContext(), getString(R.string.delete_success));
					initInfo();
				}
			}
		});
	}

	/**
	 * Lays out adapter positions as: 0 first title, 1 to N user entries or one placeholder, N + 1
	 * second title, then mo entries or one placeholder, where N is the padded user size. getItem
	 * and getItemId return fixed values, and callers work from positions alone.
	 */
	public class MonitorAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			boolean isFirst;
			boolean isUserRow;
			switch (type) {
			case TITLEVIEW:
				// Position 0 is the first section's title; the only other title position belongs
				// to the second section.
				if (position == 0) {
					isFirst = true;
				} else {
					isFirst = false;
				}
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_listview_monitor_title, null);
				TextView leftText = (TextView) convertView.findViewById(R.id.leftText);
				TextView rightText = (TextView) convertView.findViewById(R.id.rightText);

				leftText.setText(isFirst? R.string.who_monitor : R.string.monitor_who);
				rightText.setText(isFirst? R.string.request : R.string.apply);
				break;
			case ITEMVIEW:
				// The first section is empty, so adapter position 1 is its placeholder row.
				if (mUserInfo.size() == 0 && position == mUserInfo.size() + 1) {
					convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_listview_monitor_empty, null);
					TextView textView = (TextView) convertView.findViewById(R.id.textView);
					textView.setText(R.string.empty_request);
					break;
				} else if (mMoUserInfo.size() == 0 && position == getFixUserSize(mUserInfo.size()) + 2) {
					convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_listview_monitor_empty, null);
					TextView textView = (TextView) convertView.findViewById(R.id.textView);
					textView.setText(R.string.empty_accept);
					break;
				} else {
					if (position < getFixUserSize(mUserInfo.size()) + 1) {
						isUserRow = true;
					} else {
						isUserRow = false;
					}
					convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_listview_monitor, null);
					final TextView nikeName = (TextView) convertView.findViewById(R.id.nikeName);
					final TextView monitorSignature = (TextView) convertView.findViewById(R.id.monitorSignature);
					final Button montiorButton = (Button) convertView.findViewById(R.id.montiorButton);
					final ImageView iconImg = (ImageView) convertView.findViewById(R.id.iconImg);

					String iconUrl;
					String signature;
					String nickName;
					
					if (isUserRow) {
						// Skips the first title row.
						int fixPosition = position - 1;
						final CurPageDatas curPageDatas = mUserInfo.get(fixPosition);
						String photo = curPageDatas.userInfo.photo;
						signature = curPageDatas.userInfo.signature;
						nickName = curPageDatas.userInfo.nickName;

						iconUrl = KSStringUtil.getImageUrl(photo);
						// Button state: an agreed entry shows days since moAddTime, an entry added
						// by the current user shows a pending label, and only the remaining
						// entries get an accept click listener.
						if (curPageDatas.moStatus.equals(AGREED)) {
							montiorButton.setText(getMonitorTime(curPageDatas.moAddTime) + "天");
							montiorButton.setEnabled(false);
						} else if (curPageDatas.addUserId.equals(mUserId)) {
							montiorButton.setText(getString(R.string.requesting));
							montiorButton.setEnabled(false);
						} else {
							montiorButton.setText(getString(R.string.accept));
							montiorButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// For a first-section entry, the other party goes as userId
									// and the current user as moUserId.
									accept(curPageDatas.userInfo.userId, mUserId, montiorButton);
								}
							});
						}
					} else {
						// Example with three user entries: adapter position 5 maps to mMoUserInfo
						// index 5 - 3 - 2 = 0.
						int fixPosition = position - getFixUserSize(mUserInfo.size()) - 2;
						final CurPageDatas curPageDatas = mMoUserInfo.get(fixPosition);
						String photo = curPageDatas.moUserInfo.photo;
						signature = curPageDatas.moUserInfo.signature;
						nickName = curPageDatas.moUserInfo.nickName;
						iconUrl = KSStringUtil.getImageUrl(photo);
						if (curPageDatas.moStatus.equals(AGREED)) {
							montiorButton.setText(getMonitorTime(curPageDatas.moAddTime) + "天");
							montiorButton.setEnabled(false);
						} else if(curPageDatas.addUserId.equals(mUserId)){
							montiorButton.setText(getString(R.string.applying));
							montiorButton.setEnabled(false);
						} else {
							montiorButton.setText(getString(R.string.accept));
							montiorButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Here the roles are reversed: the current user is userId and
									// the other party is moUserId.
									accept(mUserId, curPageDatas.moUserInfo.userId, montiorButton);
								}
							});
						}
					}
					ImageLoader.getInstance().displayImage(iconUrl, iconImg, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());

					// A null or empty signature is replaced by the empty-signature string.
					signature = (signature == null || signature.length() <= 0)? getString(R.string.empty_signature): signature;
					monitorSignature.setText(signature);
					nikeName.setText(nickName);
				}
				break;
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			int userSize = getFixUserSize(mUserInfo.size());
			// Example: with no user entries the padded size is 1, so the titles are at positions 0
			// and 2.
			if (position == 0 || position == userSize + 1) {
				return TITLEVIEW;
			} else {
				return ITEMVIEW;
			}
		}

		@Override
		public int getCount() {
			int fixmoUserSize = getFixUserSize(mMoUserInfo.size());
			int fixUserSize = getFixUserSize(mUserInfo.size());
			// Example: two user entries and no mo entries give 1 + 2 + 2 = 5 rows.
			return fixmoUserSize + fixUserSize + TITLESZIE;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
}

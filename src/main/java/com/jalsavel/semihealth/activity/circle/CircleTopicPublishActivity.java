/*
 * Lets the user write a circle topic with up to nine local photos and post it to the server. The
 * list files holds the chosen photo paths plus an "empty" placeholder that the grid draws as the
 * add-photo cell. Photos come in two ways: camera shots arrive through onActivityResult, and album
 * picks or edits made in the photo preview arrive through onNewIntent. Publishing runs in order:
 * doHttp builds the request on a worker thread and sends handler message 0, doHttpOK posts it,
 * copyFileToCache copies the sent files into the cache, and message 1 broadcasts success and
 * finishes.
 */
package com.jalsavel.semihealth.activity.circle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.AlbumBucketActivity;
import com.jalsavel.semihealth.activity.KSShowPhotoActivity;
import com.jalsavel.semihealth.customui.KSViewHolder;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class CircleTopicPublishActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Most photos allowed; the placeholder is appended only while files has fewer than MAX
	 * entries, so nine photos leave no add cell.
	 */
	private static final int MAX = 9;
	private EditText editContent;
	private GridView gridView;
	private MyAdapter myAdapter;
	private PopupWindows popupWindows;
	private File cameraFile;
	private List<String> files, uploads;
	private RequestParams params;
	/**
	 * Sentinel entry in files for the add-photo cell; it is removed before files is sent to upload
	 * or to the preview screen.
	 */
	private final static String EMPTY = "empty";
	private TextView textDesc;
	/**
	 * Sets each loaded bitmap as the cell's background instead of its image source; an exception
	 * from the cast or drawable is swallowed, leaving the cell as it was.
	 */
	private ImageLoadingListener imageListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {

		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			if (bitmap != null) {
				try {
					ImageView image = (ImageView) view;
					image.setBackgroundDrawable(new BitmapDrawable(context
							.getResources(), bitmap));
				} catch (Exception e) {
				}

			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_publish);
		// 标题栏
		setTitle("发表话题");
		setItemLeft(R.drawable.abc_clear);
		setItemRightText("发表");
		intView();
		initData();
	}

	private void intView() {
		gridView = (GridView) findViewById(R.id.gridView);
		textDesc = (TextView) findViewById(R.id.textDesc);
		editContent = (EditText) findViewById(R.id.editContent);
		editContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Counter shows the current length over 1000, e.g. 12 characters gives "12/1000";
				// nothing here stops longer text.
				int size = editContent.getText().toString().length();
				textDesc.setText(size + "/1000");
			}
		});
	}

	private void initData() {
		popupWindows = new PopupWindows(context);
		files = new ArrayList<String>();
		// Starting with only the placeholder makes the grid show a single add-photo cell.
		files.add(EMPTY);
		myAdapter = new MyAdapter();
		gridView.setAdapter(myAdapter);
		gridView.setOnItemClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// The "data" map comes from the album or preview screen. With isDel true, list is the full
		// remaining set after deletions and replaces files; otherwise list holds new picks,
		// appended after the placeholder is dropped.
		if (newIntent != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) newIntent
					.getSerializableExtra("data");
			if (map != null) {
				List<String> list = (List<String>) map.get("list");
				boolean isDel = KSStringUtil.getBoolean(map.get("isDel"));
				KSLog.print(TAG, "图片选择结果 list:" + list + "  isDel:" + isDel);
				if (list == null) {
					list = new ArrayList<String>();
				}
				if (isDel) {
					files = list;
				} else {
					files.remove(EMPTY);
					files.addAll(list);
				}
				myAdapter.notifyDataSetChanged();

				// The placeholder is re-added 100 ms after the first refresh and only if there is
				// room, e.g. 7 photos plus 2 picks gives 9, so no add cell.
				gridView.postDelayed(new Runnable() {// 刷新图片
							public void run() {
								if (files.size() < MAX) {
									files.add(EMPTY);
								}
								myAdapter.notifyDataSetChanged();
							}
						}, 100);

			}
		}
	}

	@Override
	public void actionBarClick(View v) {
		switch (v.getId()) {
		case R.id.barItemRightText:
			doHttp();
			break;
		default:
			super.actionBarClick(v);
			break;
		}
	}

	private void doHttp() {
		KSUIUtil.hideKeyboard(context, editContent);
		// Empty text stops here with a toast; when notNetwork() is true nothing happens.
		final String content = KSStringUtil.getString(editContent.getText());
		if (KSStringUtil.isEmpty(content)) {
			KSToast.showToast(context, "好好想想，写点东西先啊！");
		} else {
			if (!notNetwork()) {
				showProgressDialog(context, "发表中，别着急");
				// uploads is a placeholder-free copy of files, and its order is what
				// copyFileToCache later pairs with the server's result.
				uploads = new ArrayList<String>();
				params = new RequestParams();
				// Parameters, including the photos added by KSHttp.addFilesResize, are built off
				// the main thread; message 0 then hands the post back to the handler.
				new Thread(new Runnable() {

					@Override
					public void run() {
						params.put("userId", KSStringUtil
								.getString(LocalFileImpl.getInstance()
										.getLoginUserId(context)));
						// ciId is read from the inherited data map passed in when the screen was
						// opened.
						params.put("ciId", KSStringUtil.getString(data
								.get("ciId")));
						params.put("tpContent", content);
						uploads.addAll(files);
						uploads.remove(EMPTY);
						if (uploads.size() > 0) {
							KSHttp.addFilesResize(params, uploads);
						}
						handler.sendEmptyMessage(0);
					}
				}).start();
			}
		}
	}

	private void doHttpOK() {
		// A body statusCode of 8 counts as success, and its result field carries the stored
		// picture paths. The progress dialog stays up until message 1 closes it. Any other code,
		// or either failure callback, shows a toast with the code and dismisses the dialog. A
		// parse exception is only logged.
		KSHttp.post("/tongue/publishTopic.htm", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						super.onSuccess(statusCode, headers, object);
						try {
							KSLog.print("叮咛圈==发布话题 object:" + object);
							Map<String, Object> map = KSJson.toMap(object);
							int code = KSStringUtil.getInt(map.get("statusCode"));
							if (code == 8) {
								final String pics = KSStringUtil.getString(map
										.get("result"));
								copyFileToCache(pics);
							} else {
								KSToast.showToast(context, "目测小叮偷懒中，稍后再试试吧["
										+ code + "]...");
								dismissProgressDialog();
							}
						} catch (Exception e) {
							KSLog.printException("发表话题出错", e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						KSToast.showToast(context, "目测小叮偷懒中，稍后再试试吧["
								+ statusCode + "]...");
						dismissProgressDialog();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						KSToast.showToast(context, "目测小叮偷懒中，稍后再试试吧["
								+ statusCode + "]...");
						dismissProgressDialog();
					}
				});
	}

	/**
	 * Splits pics with string2List and copies the i-th entry of uploads to the cache under the
	 * name after the last slash of the i-th entry, e.g. "a/b/x.jpg" gives "x.jpg". It relies on
	 * the server listing the pictures in upload order and no more than were sent. An exception is
	 * caught, and message 1 is still sent, so the screen always closes.
	 */
	private void copyFileToCache(final String pics) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (KSStringUtil.isNotEmpty(pics)) {
						List<String> picNames = KSStringUtil.string2List(pics);
						for (int i = 0; i < picNames.size(); i++) {
							String pic = picNames.get(i);
							String name = pic.substring(pic.lastIndexOf("/") + 1);
							String targetFile = KSFileUtil.getCachePath() + name;
							String sourceFile = uploads.get(i);
							KSFileUtil.copyFile(sourceFile, targetFile);
						}
					}
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					KSLog.printException("缓存图片出错", e);
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	@Override
	public void doBack() {
		// An open popup is closed first. The exit prompt appears when there is text or more than
		// one entry in files, which means at least one photo, since a lone entry is the
		// placeholder.
		if (popupWindows.isShowing()) {
			popupWindows.dismiss();
		} else {
			String content = KSStringUtil.getString(editContent.getText());
			if (KSStringUtil.isNotEmpty(content) || files.size() > 1) {
				AlertDialog.Builder builder = newConfirmDialog("退出此次编辑？");
				builder.setPositiveButton("退出",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						});
				builder.create().show();
			} else {
				super.doBack();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 300 matches the camera button. The result code is not checked, so only the
		// existence of cameraFile decides whether a photo is added. The media scanner broadcast
		// lets the gallery see the new file.
		if (requestCode == 300) {
			try {
				if (cameraFile != null && cameraFile.exists()) {
					String path = cameraFile.getPath();
					Uri uri = Uri.parse("file://" + path);
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					files.remove(EMPTY);
					files.add(path);
					myAdapter.notifyDataSetChanged();
					gridView.postDelayed(new Runnable() {// 刷新图片
								public void run() {
									if (files.size() < MAX) {
										files.add(EMPTY);
									}
									myAdapter.notifyDataSetChanged();
								}
							}, 100);
				}
			} catch (Exception e) {
				KSLog.printException("拍照结果处理出错", e);
			}
		}
	}

	@Override
	public void finish() {
		// Besides closing, this dismisses the popup window, deletes the upload files and plays the
		// slide-down exit animation.
		super.finish();
		if (popupWindows.isShowing()) {
			popupWindows.dismiss();
		}
		KSFileUtil.deleteUploadFile();
		finishWithAnim(R.anim.push_down_out);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The placeholder cell opens the source chooser. A photo cell opens the preview with the
		// placeholder-free list, and the class entry lets the preview send edits back through
		// onNewIntent. position is valid in that list because the placeholder is always last.
		String path = files.get(position);
		if (EMPTY.equals(path)) {
			View v = getWindow().getDecorView().findViewById(
					android.R.id.content);
			popupWindows.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			List<String> list = new ArrayList<String>();
			list.addAll(files);
			list.remove(EMPTY);
			map.put("content", list);
			map.put("curIndex", position);
			map.put("isDelete", true);
			map.put("class", CircleTopicPublishActivity.class);
			KSUIUtil.openActivity(context, map, KSShowPhotoActivity.class);
		}
	}

	/**
	 * Field handler is built on the thread that creates the activity; message 0 comes from the
	 * param-building thread and message 1 from the cache-copy thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				doHttpOK();
				break;
			case 1:
				KSUIUtil.sendBroadcast(context, "circle_topicpublishsuccess", null);
				KSFileUtil.deleteUploadFile();
				dismissProgressDialog();
				finish();
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Shows one grid cell per entry of files, the placeholder included.
	 */
	public class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String data = files.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_imageview, parent, false);
			}
			// Every cell is forced to a 90dp square whether or not it was recycled.
			int size = KSUIUtil.dip2px(context, 90);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(size, size);
			convertView.setLayoutParams(params);
			ImageView imageView = KSViewHolder.get(convertView,
					R.id.imageView);
			if (!EMPTY.equals(data) && parent.getChildCount() == position) {
				String url = "file://" + data;
				ImageLoader.getInstance().displayImage(url, imageView,
						imageListener);
			} else {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.add_photo,
						imageView, imageListener);
			}
			return convertView;
		}
	}

	/**
	 * 自定义PopupWindow
	 * 
	 */
	public class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext) {
			// Bottom sheet with camera, album and cancel buttons; each button dismisses the popup
			// after acting.
			View view = View.inflate(mContext, R.layout.popup_photo, null);
			// 设置SelectPicPopupWindow弹出窗体的宽
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			// 设置SelectPicPopupWindow弹出窗体的高
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置SelectPicPopupWindow弹出窗体的背景
			setBackgroundDrawable(new BitmapDrawable());
			// 设置点击外面可关闭
			setOutsideTouchable(true);
			setContentView(view);
			Button bt1 = (Button) view.findViewById(R.id.buttonCamera);
			Button bt2 = (Button) view.findViewById(R.id.buttonPhoto);
			Button bt3 = (Button) view.findViewById(R.id.buttonCancle);
			bt1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A new target file is named for each shot and kept in cameraFile, so
					// onActivityResult can read it under request code 300.
					cameraFile = new File(KSFileUtil.getCameraPath());
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(cameraFile));
					startActivityForResult(intent, 300);
					dismiss();
				}
			});
			bt2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("class", CircleTopicPublishActivity.class);
					// Free slots, assuming files still holds the placeholder: 3 photos plus the
					// add cell gives 9 - (4 - 1) = 6.
					map.put("number", MAX - (files.size() - 1));
					KSUIUtil.openActivity(context, map,
							AlbumBucketActivity.class);
					dismiss();
				}
			});
			bt3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

}

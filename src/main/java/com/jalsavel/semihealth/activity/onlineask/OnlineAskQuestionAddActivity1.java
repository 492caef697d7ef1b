/*
 * Collects an online-consultation question (sex, age, area, title, description and up to three
 * photos) and submits it to a doctor, charging the question's point cost. Photos live in files,
 * where the EMPTY sentinel marks the grid's add tile; results from the camera, album picker and
 * photo viewer feed back into that list through onActivityResult or onNewIntent. Submitting runs
 * validForm, then a point check, then a worker thread that fills params and strips EMPTY into
 * uploads, then handler message 0, which posts the request. On server status 8 the local points
 * are updated, uploads are copied into the cache under the server's file names, and message 1
 * closes the screen.
 */
package com.jalsavel.semihealth.activity.onlineask;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.AlbumBucketActivity;
import com.jalsavel.semihealth.activity.KSSelectCityActivity;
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

//在线问诊  提交问题
public class OnlineAskQuestionAddActivity1 extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Upper limit on photos; the add tile is re-appended only while files holds fewer entries than
	 * this.
	 */
	private static final int MAX = 3;
	/**
	 * Sentinel entry in files that draws the add-photo tile and opens the popup when tapped; it is
	 * removed before any upload.
	 */
	private static final String EMPTY = "empty";
	private RadioGroup radioGroup;
	private RadioButton radioMan;
	private RadioButton radioWoman;
	private EditText editAge;
	private Button buttonArea;
	private EditText editTitle;
	private EditText editContent;
	private TextView textTip;
	private GridView gridView;

	/**
	 * Backs the grid: local photo paths, normally followed by one EMPTY while below MAX.
	 */
	private List<String> files;
	/**
	 * Snapshot of files without EMPTY, taken at submit; copyFileToCache pairs its entries by index
	 * with the paths the server returns.
	 */
	private List<String> uploads;
	private RequestParams params;
	private MyAdapter myAdapter;
	/**
	 * Target of the last camera capture, checked when the 300 result arrives.
	 */
	private File cameraFile;
	private PopupWindows popupWindows;

	private String docId;
	/**
	 * Point cost of the question; it is sent with the request and added to userPointUsed on
	 * success.
	 */
	private int points;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onlineask_question_add);
		// Without the extras map there is no doctor id or cost, so the screen closes at once.
		if (this.data == null) {
			finish();
		} else {
			this.docId = KSStringUtil.getString(this.data.get("docId"));
			this.points = KSStringUtil.getInt(data.get("points"));
			this.setTitle("我要提问");
			this.setItemLeft(R.drawable.abc_clear);
			this.setItemRightText("提交");
			this.initView();
			this.initData();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Dismissing the popup here keeps it from outliving the activity window.
		if (popupWindows != null && popupWindows.isShowing()) {
			popupWindows.dismiss();
		}
		// Clears files prepared for upload, whichever way the screen is left.
		KSFileUtil.deleteUploadFile();
		this.finishWithAnim(R.anim.push_down_out);
	}

	private void initView() {
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioMan = (RadioButton) findViewById(R.id.radioMan);
		radioWoman = (RadioButton) findViewById(R.id.radioWoman);
		editAge = (EditText) findViewById(R.id.editAge);
		buttonArea = (Button) findViewById(R.id.textArea);
		editTitle = (EditText) findViewById(R.id.editTitle);
		editContent = (EditText) findViewById(R.id.editContent);
		textTip = (TextView) findViewById(R.id.textTip);
		gridView = (GridView) findViewById(R.id.gridView);

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radioMan) {
					radioMan.setTextColor(getResources().getColor(R.color.result_blue));
					radioWoman.setTextColor(getResources().getColor(R.color.comm_desc));
				} else {
					radioMan.setTextColor(getResources().getColor(R.color.comm_desc));
					radioWoman.setTextColor(getResources().getColor(R.color.result_blue));
				}
			}
		});

		editContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int length = editContent.getText().toString().length();
				// Shows the character count against 1000 after every edit.
				textTip.setText(length + "/1000");
			}
		});

	}

	private void initData() {
		popupWindows = new PopupWindows(context);
		files = new ArrayList<String>();
		// A new question starts with only the add tile.
		files.add(EMPTY);
		myAdapter = new MyAdapter();
		gridView.setAdapter(myAdapter);
		gridView.setOnItemClickListener(this);

		String area = KSStringUtil.getString(this.getUser_2().get("location"));
		if (KSStringUtil.isNotEmpty(area)) {
			buttonArea.setText(area);
			// validForm checks the tag, not the text, so an area counts as chosen only once the
			// tag is set here or from the city result.
			buttonArea.setTag(area);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) intent.getSerializableExtra("data");
			if (data != null) {
				@SuppressWarnings("unchecked")
				List<String> list = (List<String>) data.get("list");
				boolean isDel = KSStringUtil.getBoolean(data.get("isDel"));
				KSLog.print(TAG, "图片选择结果 list:" + list + "  isDel:" + isDel);
				if (list == null) {
					list = new ArrayList<String>();
				}
				// With isDel, the returned list replaces files wholesale; otherwise the add tile
				// is dropped and the new paths are appended.
				if (isDel) {//删除
					files = list;
				} else {//添加
					files.remove(EMPTY);
					files.addAll(list);
				}
				myAdapter.notifyDataSetChanged();
				// The add tile is restored after 100 ms, and only below MAX: [a, EMPTY] plus [b]
				// gives [a, b], then [a, b, EMPTY], while [a, EMPTY] plus [b, c] gives [a, b, c]
				// with no tile.
				gridView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (files.size() < MAX) {//最多MAX张
							files.add(EMPTY);
						}
						myAdapter.notifyDataSetChanged();
					}
				}, 100L);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// 300 is the request code the popup's camera button uses; a photo exists at cameraFile
			// only if the capture wrote it.
			if (requestCode == 300) {
				if (cameraFile != null && cameraFile.exists()) {
					String path = cameraFile.getPath();
					Uri localUri = Uri.parse("file://" + path);
					// Asks the media scanner to index the new photo so it shows up in the gallery.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri));
					files.remove(EMPTY);//移除EMPTY
					files.add(path);//增加拍照的图片
					myAdapter.notifyDataSetChanged();
					gridView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (files.size() < MAX) {//最多MAX张
								files.add(EMPTY);
							}
							myAdapter.notifyDataSetChanged();
						}
					}, 100L);
				}
			} else if (data != null && resultCode == 100) {
				@SuppressWarnings("unchecked")
				Map<String, Object> obj = (Map<String, Object>) data.getSerializableExtra("data");
				if (obj != null) {
					String area = KSStringUtil.getString(obj.get("title"));
					buttonArea.setText(area);
					buttonArea.setTag(area);
				}
			}
		} catch (Exception e) {
			// Any failure here is only logged, leaving files and the area unchanged.
			KSLog.printException(TAG + "===onActivityResult", e);
		}
	}

	@Override
	public void actionBarClick(View v) {
		switch (v.getId()) {
		// The right bar text submits; with no network, nothing is validated or sent.
		case R.id.barItemRightText:
			if (notNetwork()) {
				return;
			}
			if (validForm()) {
				doHttp();
			}
			break;
		default:
			super.actionBarClick(v);
			break;
		}
	}

	private boolean validForm() {
		boolean result = false;
		// Each missing field adds one line, so several problems show in a single toast.
		StringBuilder sb = new StringBuilder();
		if (KSStringUtil.isEmpty(KSStringUtil.getString(editAge.getText()))) {
			sb.append("[年龄] 没有填写").append("\n");
		}
		if (KSStringUtil.isEmpty(KSStringUtil.getString(buttonArea.getTag()))) {
			sb.append("[地区] 还没有选").append("\n");
		}
		if (KSStringUtil.isEmpty(KSStringUtil.getString(editTitle.getText()))) {
			sb.append("[标题] 不能为空").append("\n");
		}
		if (KSStringUtil.isEmpty(KSStringUtil.getString(editContent.getText()))) {
			sb.append("[内容] 不能为空").append("\n");
		}
		if (KSStringUtil.isEmpty(sb.toString())) {
			result = true;
		} else {
			// Cuts off the final newline, so "[年龄] 没有填写\n" becomes "[年龄] 没有填写".
			String msg = sb.substring(0, sb.lastIndexOf("\n"));
			KSToast.showToast(context, msg);
		}
		return result;
	}

	private void doHttp() {

		Map<String, Object> user = this.getUser_2();
		int userPoint = KSStringUtil.getInt(user.get("userPoint"));
		int userPointUsed = KSStringUtil.getInt(user.get("userPointUsed"));
		// Remaining points are total minus used: 50 total and 40 used leaves 10, so a question
		// costing 20 is refused with a toast and no request is made.
		int limit=userPoint-userPointUsed;
		if(limit<points){
			KSToast.showToast(this.context, "你的积分不足哦~");
		}else{
			// The progress dialog stays up until a failure callback or handler message 1 dismisses
			// it.
			this.showProgressDialog(context, "提交中");
			this.uploads = new ArrayList<String>();
			this.params = new RequestParams();
			new Thread(new Runnable() {
				@Override
				public void run() {
					params.put("userId", KSStringUtil.getString((Object) getUser_2().get("userId")));
					params.put("docId", docId);
					// Sex is "1" when the man button is checked and "2" otherwise, including when
					// neither button is checked.
					if (radioMan.isChecked()) {
						params.put("sex", "1");
					} else {
						params.put("sex", "2");
					}
					params.put("age", KSStringUtil.getString(editAge.getText()));
					params.put("city", KSStringUtil.getString((Object) buttonArea.getText()));
					params.put("questionTitle", KSStringUtil.getString(editTitle.getText()));
					params.put("questionCondition", KSStringUtil.getString(editContent.getText()));
					params.put("points", points);
					// Copies files, then drops the EMPTY entry, so only real photo paths are
					// attached.
					uploads.addAll(files);
					uploads.remove(EMPTY);
					if (uploads.size() > 0) {
						KSHttp.addFilesResize(params, uploads);
					}
					// The request is started from the handler, not from this worker thread.
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	private void doHttpOK() {
		// Posts the prepared params to the question endpoint; each failure callback closes the
		// dialog and shows a toast.
		KSHttp.post("/tongue/doctor/addQuestion.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("在线问诊==提交问题 object:" + response);
					Map<String, Object> map = KSJson.toMap(response);
					int flag = KSStringUtil.getInt(map.get("statusCode"));
					// Only status 8 counts as accepted; the dialog is left open because
					// copyFileToCache ends by sending message 1, which closes it.
					if (flag == 8) {
						String pics = KSStringUtil.getString(map.get("result"));
						copyFileToCache(pics);
						//更新用户信息
						Map<String, Object> user = getUser_2();
						int pointsTotal = KSStringUtil.getInt(user.get("userPointUsed"));
						// Adds this question's cost to the cached used points and saves the user,
						// so later point checks see the lower balance; the broadcast lets
						// listeners for "myself_refresh" reload.
						user.put("userPointUsed", (pointsTotal + points));
						LocalFileImpl.getInstance().saveLoginUserInfo(context, user);
						KSUIUtil.sendBroadcast(context, "myself_refresh", null);
					} else {
						// The server status is shown in brackets, so a refusal can be told apart
						// from a network failure, whose toast has no code.
						KSToast.showToast(context, "目测小叮偷懒中，稍后再试试吧[" + flag + "]...");
						dismissProgressDialog();
					}
				} catch (Exception e) {
					KSLog.printException("在线提问出错", e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				dismissProgressDialog();
				KSToast.showToast(context, "目测小叮偷懒中，稍后再试试吧...");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				dismissProgressDialog();
				KSToast.showToast(context, "目测小叮偷懒中，稍后再试试吧...");
			}
		});
	}

	/**
	 * Bound to the looper of the thread that builds the activity; message 0 starts the request and
	 * message 1 finishes a successful submit.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				doHttpOK();
				break;
			case 1:
				KSToast.showToast(context, "提交成功啦，请耐心等待医生的回复！");
				KSFileUtil.deleteUploadFile();
				dismissProgressDialog();
				// Opens the doctor list with the back stack cleared, then closes this screen.
				KSUIUtil.openActivityForClear(context, null, OnlineAskDoctorListActivity.class);
				OnlineAskQuestionAddActivity1.this.finish();
				break;
			}
			return false;
		}
	});

	/**
	 * Copies each uploaded local photo into the cache under the file name the server gave it, on a
	 * worker thread.
	 */
	private void copyFileToCache(final String pics) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (KSStringUtil.isNotEmpty(pics)) {
						// The i-th returned path is matched to uploads.get(i), so the server's
						// order must follow the upload order; for "a/b/123.jpg" the cache file is
						// getCachePath() plus "123.jpg".
						List<String> list = KSStringUtil.string2List(pics);
						for (int i = 0; i < list.size(); i++) {
							String pic = list.get(i);
							//文件名称
							String name = pic.substring(pic.lastIndexOf("/") + 1);
							//目的地文件
							String targetFile = KSFileUtil.getCachePath() + name;
							//原始文件
							String sourceFile = uploads.get(i);
							//执行copy文件
							KSFileUtil.copyFile(sourceFile, targetFile);
						}
					}
					// Message 1 is sent both on success and on any exception, so the screen always
					// finishes once the server has accepted.
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					KSLog.printException(TAG + "===copyFileToCache", e);
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	@Override
	public void clickHandler(View v) {
		// The city picker is opened for a result, which is read by the resultCode 100 branch of
		// onActivityResult.
		KSUIUtil.openActivityForResult(context, null, KSSelectCityActivity.class);
		overridePendingTransition(R.anim.push_up_in, R.anim.hold);//显示动画
	}

	@Override
	public void doBack() {
		//先关闭popyup窗口，再finish
		if (popupWindows.isShowing()) {
			// An open popup absorbs the back press.
			popupWindows.dismiss();
			return;
		}
		String content = KSStringUtil.getString(editContent.getText());
		// Asks before leaving when text has been typed or files holds more than the lone add tile.
		if ((KSStringUtil.isNotEmpty(content) || files.size() > 1)) {
			AlertDialog.Builder builder = this.newConfirmDialog("退出此次编辑？");
			builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OnlineAskQuestionAddActivity1.this.finish();
				}
			});
			builder.create().show();
		} else {
			// Nothing has been entered, so the base back behaviour runs without a prompt.
			super.doBack();
		}

	}

	private class MyAdapter extends BaseAdapter {

		public MyAdapter() {

		}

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
			String file = files.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_imageview, parent, false);
			}
			//大小适应
			int w = KSUIUtil.dip2px(context, 90.0F);
			// Each cell is forced to a 90 dp square, whatever the item layout says.
			convertView.setLayoutParams(new AbsListView.LayoutParams(w, w));
			ImageView imageView = (ImageView) KSViewHolder.get(convertView, R.id.imageView);
			// A real path is loaded only when the grid's current child count equals the position,
			// which holds for a cell being appended; in every other case the add-photo drawable is
			// requested.
			if (!EMPTY.equals(file) && parent.getChildCount() == position) {
				//图片展现    最后一个图片(刚刚添加的)
				ImageLoader.getInstance().displayImage("file://" + file, imageView, imageListener);
			} else {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.add_photo, imageView, imageListener);
			}
			return convertView;
		}
	}

	private ImageLoadingListener imageListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				try {
					ImageView imageView = (ImageView) view;
					// The decoded bitmap is also set as the view's background; a failed cast or
					// set is ignored.
					imageView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), loadedImage));
				} catch (Exception e) {
					//Ignore
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String file = files.get(position);
		// Tapping the add tile opens the camera/album popup at the bottom of the content view.
		if (EMPTY.equals(file)) {
			View parentView = getWindow().getDecorView().findViewById(android.R.id.content);
			popupWindows.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
		} else {
			// Other cells open the photo viewer with deletion enabled; the add paths keep EMPTY
			// last, so position indexes the same photo in the stripped list.
			Map<String, Object> data = new HashMap<String, Object>();
			List<String> list = new ArrayList<String>();
			list.addAll(files);
			list.remove(EMPTY);
			data.put("content", list);
			data.put("curIndex", position);
			data.put("isDelete", true);
			data.put("class", OnlineAskQuestionAddActivity1.class);
			KSUIUtil.openActivity(context, data, KSShowPhotoActivity.class);
		}
	}

	private class PopupWindows extends PopupWindow {

		public PopupWindows(Context mContext) {
			View view = View.inflate(mContext, R.layout.popup_photo, null);
			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background drawable is set, together with setOutsideTouchable, so a touch outside
			// the popup dismisses it.
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setOutsideTouchable(true);
			this.setContentView(view);

			Button bt1 = (Button) view.findViewById(R.id.buttonCamera);
			Button bt2 = (Button) view.findViewById(R.id.buttonPhoto);
			Button bt3 = (Button) view.findViewById(R.id.buttonCancle);
			//拍摄照片
			bt1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cameraFile = new File(KSFileUtil.getCameraPath());
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					//设置拍照生成图片的路径
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
					startActivityForResult(intent, 300);
					PopupWindows.this.dismiss();
				}
			});
			//图片选择  MAX-(files.size()必须大于1,减去EMPTY那个)
			bt2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("class", OnlineAskQuestionAddActivity1.class);
					// Requests only the free slots: the popup opens from the add tile, so files
					// holds EMPTY and size minus 1 is the photo count; with [a, EMPTY] the picker
					// allows 3 - 1 = 2.
					data.put("number", (MAX - (files.size() - 1)));
					KSUIUtil.openActivity(context, data, AlbumBucketActivity.class);
					PopupWindows.this.dismiss();
				}
			});
			//弹出窗取消
			bt3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel only closes the popup.
					PopupWindows.this.dismiss();
				}
			});
		}
	}

}

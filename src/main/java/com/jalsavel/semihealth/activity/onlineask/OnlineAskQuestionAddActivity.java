/*
 * Collects a question for a doctor (sex, age, text and up to three photos) and posts it as a
 * multipart request after checking the user's remaining points. The grid shows the `files` list,
 * where the `EMPTY` sentinel is the "add photo" cell. The popup adds photos from the camera
 * (result code 300, handled in `onActivityResult`) or from the album picker, which reopens this
 * activity through `onNewIntent`. On submit, a worker thread fills `params` and `uploads`, then
 * handler message 0 posts them. On success, another worker copies the uploaded files into the
 * cache, and message 1 notifies, cleans up and finishes.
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

public class OnlineAskQuestionAddActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	/**
	 * Maximum number of grid cells. The add cell is appended only while `files` holds fewer than
	 * this, so three photos leave no add cell.
	 */
	private final static int MAX = 3;
	/**
	 * Sentinel entry for the add-photo cell. It is stripped before uploading and before opening
	 * the photo viewer, and it is always kept as the last entry.
	 */
	private final static String EMPTY = "empty";
	private final static String SEX_MAN = "1";	//[性别] 1男 2女
	private final static String SEX_WOMAN = "2";

	private RequestParams params;
	/**
	 * Paths actually uploaded, in the order sent. `copyFileToCache` pairs them by index with the
	 * server's returned file names.
	 */
	private List<String> uploads;
	private List<String> files;
	private String docId;
	/**
	 * Point cost of asking this doctor. The question is refused if the user's remaining points are
	 * below it.
	 */
	private int points;
	private String sex = SEX_MAN;
	/**
	 * Capture target, set just before the camera is launched and read back when result 300
	 * arrives.
	 */
	private File cameraFile;

	private PopupWindows popupWindows;
	private MyAdapter myAdapter;

	private Button buttonBoy;
	private Button buttonGirl;
	private EditText editContent;
	private EditText editAge;
	private TextView textTip;
	private GridView gridView;
	private View layoutAlert;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no launch data the screen closes immediately, without inflating the layout.
		if(data == null){
			finish();
		}else{
			setContentView(R.layout.activity_onlineask_question_add);
			//传输过来的参数
			docId = KSStringUtil.getString(data.get("docId"));
			points = KSStringUtil.getInt(data.get("points"));
			//导航栏
			setTitle("我要提问");
			setItemLeft(R.drawable.abc_clear);
			setItemRightText("提交");
			//初始化参数
			initView();
			initData();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The popup is dismissed here so it does not stay attached to a finishing activity.
		if(popupWindows != null && popupWindows.isShowing()){
			popupWindows.dismiss();
		}
		// Runs on every exit path, including after success, where handler message 1 has already
		// called it.
		KSFileUtil.deleteUploadFile();
		finishWithAnim(R.anim.push_down_out);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		buttonBoy = (Button)findViewById(R.id.buttonBoy);
		buttonGirl = (Button)findViewById(R.id.buttonGirl);
		editAge = (EditText)findViewById(R.id.editAge);
		editContent = (EditText)findViewById(R.id.editContent);
		textTip = (TextView)findViewById(R.id.textTip);
		gridView = (GridView)findViewById(R.id.gridView);
		layoutAlert = findViewById(R.id.layoutAlert);

		buttonBoy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sex = SEX_MAN;
				buttonBoy.setBackgroundResource(R.drawable.selectitem_left_on);
				buttonGirl.setBackgroundResource(R.drawable.selectitem_right_off);
			}
		});

		buttonGirl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sex = SEX_WOMAN;
				buttonBoy.setBackgroundResource(R.drawable.selectitem_left_off);
				buttonGirl.setBackgroundResource(R.drawable.selectitem_right_on);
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
				// Shows how many of 1000 characters remain; for example, 250 typed characters
				// display 750.
				int len = editContent.getText().toString().length();
				textTip.setText(""+(1000-len));
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		popupWindows = new PopupWindows(context);
		files = new ArrayList<String>();
		// The grid starts with the add cell alone.
		files.add(EMPTY);
		myAdapter = new MyAdapter();
		gridView.setAdapter(myAdapter);
		gridView.setOnItemClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null){
			// The album picker and photo viewer return here because they were given this class.
			// When `isDel` is true, the returned list replaces `files` outright. Otherwise the add
			// cell is removed and the picked paths are appended.
			Map<String, Object> data = (Map<String, Object>)intent.getSerializableExtra("data");
			if(data != null){
				List<String> list = (List<String>)data.get("list");
				boolean isDel = KSStringUtil.getBoolean(data.get("isDel"));
				KSLog.print(TAG, "图片选择结果 list:" +list+"  isDel:"+isDel);
				if(list == null){
					list = new ArrayList<String>();
				}
				//覆盖修改的列表
				if(isDel){
					files = list;
				}else{
					files.remove(EMPTY);
					files.addAll(list);
				}
				// Checked before the add cell is re-appended, so the alert shows only when no
				// photo at all remains.
				if(files.size() == 0){
					layoutAlert.setVisibility(View.VISIBLE);
				}else{
					layoutAlert.setVisibility(View.GONE);
				}
				myAdapter.notifyDataSetChanged();
				// The first notify redraws the photos; 100 ms later the add cell is re-appended if
				// room remains. For example, one photo plus two picked gives three entries and no
				// add cell, while one picked photo gives [photo, EMPTY].
				gridView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(files.size()<MAX){
							files.add(EMPTY);
						}
						myAdapter.notifyDataSetChanged();
					}
				}, 100);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Whether a photo was taken is judged by the capture file existing, not by `resultCode`.
		if (requestCode == 300) {
			try {
				if(cameraFile != null && cameraFile.exists()){
					String path = cameraFile.getPath();
					Uri uri = Uri.parse("file://" + path);
					// Asks the media scanner to index the new file so the gallery sees it.
					sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
					files.remove(EMPTY);
					files.add(path);
					myAdapter.notifyDataSetChanged();
					gridView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(files.size()<MAX){
								files.add(EMPTY);
							}
							myAdapter.notifyDataSetChanged();
						}
					}, 100);
				}
			} catch (Exception e) {
				KSLog.printException(TAG+"===onActivityResult", e);
			}
		}
	}

	/**
	 * 标题导航栏按钮点击
	 */
	@Override
	public void actionBarClick(View v) {
		switch (v.getId()) {
		case R.id.barItemRightText:
			// Submits only when `notNetwork()` is false and both required fields are filled.
			if(!notNetwork() && validForm()){
				doHttp();
			}
			break;
		default:
			super.actionBarClick(v);
			break;
		}
	}

	/**
	 * 表单校验
	 * @return
	 */
	private boolean validForm() {
		StringBuilder sb = new StringBuilder();
		boolean flag = false;
		if(KSStringUtil.isEmpty(KSStringUtil.getString(editAge.getText()))){
			sb.append("[年龄] 没有填写\n");
		}
		if(KSStringUtil.isEmpty(KSStringUtil.getString(editContent.getText()))){
			sb.append("[内容] 不能为空\n");
		}
		if(KSStringUtil.isEmpty(sb.toString())){
			flag = true;
		}else{
			// Drops the final newline, so two errors show as two lines with no trailing blank
			// line.
			String msg = sb.substring(0, sb.lastIndexOf("\n"));
			KSToast.showToast(context, msg);
		}
		return flag;
	}

	/**
	 * 在线提问
	 */
	private void doHttp() {
		Map<String, Object> userMap  = getUser_2();
		int userPoint = KSStringUtil.getInt(userMap.get("userPoint"));		//积分
		int userPointUsed = KSStringUtil.getInt(userMap.get("userPointUsed"));		//已使用积分
		//剩余积分
		int point = userPoint - userPointUsed;
		if(point < points){
			KSToast.showToast(context, "你的积分不足哦~");
			return;
		}
		showProgressDialog(context, "提交中");
		uploads = new ArrayList<String>();
		params = new RequestParams();
		// Parameters and resized files are prepared off the main thread. Message 0 then hands the
		// actual post back to the main-thread handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> userMap  = getUser_2();
				params.put("userId", KSStringUtil.getString(userMap.get("userId")));	//用户ID
				params.put("docId", docId);		//医生ID
				params.put("sex", sex);			//[性别] 1男 2女
				params.put("age", KSStringUtil.getString(editAge.getText()));		//[年龄]
				params.put("questionCondition", KSStringUtil.getString(editContent.getText()));		//[内容]
				params.put("points", points);			//[积分]
				uploads.addAll(files);
				// Only one `EMPTY` entry ever exists, so a single `remove` leaves just photo
				// paths.
				uploads.remove(EMPTY);
				if(uploads.size()>0){
					KSHttp.addFilesResize(params, uploads);
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void doHttpOK() {
		KSHttp.post("/tongue/doctor/addQuestion.htm", params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int httpStatus, Header[] headers,JSONObject object) {
				super.onSuccess(httpStatus, headers, object);
				try {
					KSLog.print("在线问诊==提交问题 object:" + object);
					Map<String, Object> map = KSJson.toMap(object);
					int statusCode = KSStringUtil.getInt(map.get("statusCode"));
					// Status 8 means saved. The progress dialog is left open here and is closed by
					// handler message 1 after the cache copy.
					if (statusCode == 8) {		// 保存成功
						String photo = KSStringUtil.getString(map.get("result"));
						// `result` carries the server-side photo paths, which are matched to the
						// local uploads when copying.
						copyFileToCache(photo);
						//更新积分
						Map<String, Object> userMap = getUser_2();
						int userPointUsed = KSStringUtil.getInt(userMap.get("userPointUsed"));		//已使用积分
						// Mirrors the spend locally by adding the cost to the stored used points,
						// so later point checks see the lower balance.
						userMap.put("userPointUsed", userPointUsed+points);
						LocalFileImpl.getInstance().saveLoginUserInfo(context, userMap);
						//发送通知给我的界面
						KSUIUtil.sendBroadcast(context, "myself_refresh", null);
					} else {
						KSToast.showToast(context, "目测小叮偷懒中，稍后再试试吧[" + statusCode + "]...");
						dismissProgressDialog();
					}
				} catch (Exception e) {
					KSLog.printException("在线提问出错", e);
				}
			}

			@Override
			public void onFailure(int httpStatus, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(httpStatus, headers, throwable, errorResponse);
				KSToast.showToast(context, "目测小叮偷懒中，稍后再试试吧[" + httpStatus + "]...");
				dismissProgressDialog();
			}

			@Override
			public void onFailure(int httpStatus, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(httpStatus, headers, responseString, throwable);
				KSToast.showToast(context, "目测小叮偷懒中，稍后再试试吧[" + httpStatus + "]...");
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 将上传的文件拷贝到cache目录
	 * @param pics
	 */
	private void copyFileToCache(final String pics){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(KSStringUtil.isNotEmpty(pics)){
						// The i-th server path is paired with the i-th upload, so both must keep
						// the same order and count. For example, a server path ending in `/x.jpg`
						// copies `uploads.get(0)` to the cache path plus `x.jpg`.
						List<String> list = KSStringUtil.string2List(pics);
						for(int i=0; i<list.size(); i++){
							String pic = list.get(i);
							String fileName = pic.substring(pic.lastIndexOf("/")+1);
							String toPath = KSFileUtil.getCachePath() + fileName;
							String fromPath = uploads.get(i);
							KSFileUtil.copyFile(fromPath, toPath);
						}
					}
					// Message 1 is sent whether or not copying succeeded, so the question is still
					// reported as submitted and the screen closes.
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					KSLog.printException(TAG+"===copyFileToCache", e);
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	@Override
	public void doBack() {
		// The first back press only closes the photo popup.
		if(popupWindows.isShowing()){
			popupWindows.dismiss();
			return;
		}
		String content = KSStringUtil.getString(editContent.getText());
		// A size above 1 means at least one photo is present, since a lone entry is the add cell.
		// With three photos and no add cell the size is 3, so the confirmation still appears.
		if(KSStringUtil.isNotEmpty(content) || files.size()>1){
			AlertDialog.Builder builder = newConfirmDialog("退出此次编辑？");
			builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.create().show();
		}else{
			super.doBack();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// `position` indexes `files` directly, including the add cell.
		String key = files.get(position);
		//添加照片
		if(EMPTY.equals(key)){
			View parentView = getWindow().getDecorView().findViewById(android.R.id.content);
			popupWindows.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
		}
		//查看大图
		else{
			Map<String, Object> data = new HashMap<String, Object>();
			List<String> content = new ArrayList<String>();
			content.addAll(files);
			content.remove(EMPTY);
			data.put("content", content);		//显示图片的内容
			// Because the add cell is always last, a photo's grid position equals its index in
			// `content`.
			data.put("curIndex", position);				//当前查看大图的坐标
			data.put("isDelete", true);			//是否要删除
			data.put("class", OnlineAskQuestionAddActivity.class);	//返回时的类
			KSUIUtil.openActivity(context, data,KSShowPhotoActivity.class);
		}
	}

	private class MyAdapter extends BaseAdapter{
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
			final String key = files.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_imageview,parent,false);
			}
			//让其显示成正方形
			int padding = KSUIUtil.dip2px(context, 90);
			convertView.setLayoutParams(new AbsListView.LayoutParams(padding,padding));
			ImageView imageView = KSViewHolder.get(convertView,R.id.imageView);
			// A real photo loads only when the grid's child count equals `position`, which holds
			// while cells are being added in order. The add cell and any other `getView` calls get
			// the add-photo placeholder.
			if (EMPTY.equals(key) || parent.getChildCount() != position) {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.add_photo,imageView,imageListener);
			}else {
				ImageLoader.getInstance().displayImage("file://" + key,imageView,imageListener);
			}
			return convertView;
		}
	}

	private ImageLoadingListener imageListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String arg0, View arg1) {
		}
		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
		}
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			// The loaded bitmap is applied as the view's background drawable in addition to its
			// image.
			if(bitmap !=null){
				try {
					ImageView imageView = (ImageView) view;
					imageView.setBackgroundDrawable(new BitmapDrawable(context.getResources(),bitmap));
				} catch (Exception e) {
				}
			}
		}
		@Override
		public void onLoadingCancelled(String arg0, View arg1) {
		}
	};

	//弹框PopupWindow,选择相机还是相册
	private class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext) {
			View view = View.inflate(mContext, R.layout.popup_photo, null);
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// A non-null background together with outside-touchable lets taps outside the popup
			// dismiss it.
			setBackgroundDrawable(new BitmapDrawable());
			setOutsideTouchable(true);
			setContentView(view);

			Button bt1 = (Button) view.findViewById(R.id.buttonCamera);
			Button bt2 = (Button) view.findViewById(R.id.buttonPhoto);
			Button bt3 = (Button) view.findViewById(R.id.buttonCancle);
			bt1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each camera tap creates a fresh target file, which `onActivityResult` reads
					// back under request code 300.
					cameraFile = new File(KSFileUtil.getCameraPath());
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(cameraFile));
					startActivityForResult(intent, 300);
					dismiss();
				}
			});
			bt2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("class", OnlineAskQuestionAddActivity.class);
					// Free slots, counting the add cell as one entry; for example, [photo, EMPTY]
					// gives 3 - (2 - 1) = 2.
					data.put("number", MAX-(files.size()-1));		//可选择的照片个数
					KSUIUtil.openActivity(context, data, AlbumBucketActivity.class);
					dismiss();
				}
			});
			bt3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	/**
	 * Created on the main thread. Message 0 arrives once `params` is ready and triggers the post;
	 * message 1 arrives after the cache copy and completes the submission.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				doHttpOK();
				break;
			case 1:
				KSToast.showToast(context, "提交成功啦，请耐心等待医生的回复！");
				// Upload files are deleted before `finish()`, which deletes them again.
				KSFileUtil.deleteUploadFile();
				dismissProgressDialog();
				KSUIUtil.sendBroadcast(context, "onlineask_asksuccess", null);
				finish();
				break;
			default:
				break;
			}
			return false;
		}

	});
}

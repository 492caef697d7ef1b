/*
 * Collects a question form with up to MAX photos and submits it. The files list drives the photo
 * grid: it holds the chosen paths plus the EMPTY add tile while there is room, and the camera,
 * gallery and photo viewer results all rewrite it before the grid redraws. Submitting runs
 * validForm, then doHttp attaches the photos on a worker thread. The handler's message 0 posts the
 * request on the main thread, and on success copyFileToCache copies each upload under its server
 * name before message 1 closes the screen. Leaving deletes the upload files.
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
import android.view.WindowManager;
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

/**
 * 在线提问->问题描述
 *
 */
public class OnlineAskAddQuestionActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	/**
	 * EMPTY marks the add-photo tile in files; it is never a real path, and every upload or viewer
	 * copy of the list removes it first.
	 */
	private static final String EMPTY = "empty";
	/**
	 * The EMPTY tile is appended again only while files holds fewer than MAX entries, so with
	 * three photos no add tile shows.
	 */
	private static final int MAX = 3;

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
	 * files starts as [EMPTY] and can be replaced wholesale in onNewIntent, so MyAdapter always
	 * reads the field rather than a saved reference.
	 */
	private List<String> files;
	/**
	 * Filled on a worker thread in doHttp and later read by index in copyFileToCache, which pairs
	 * it with the server's returned names by position.
	 */
	private List<String> uploads;//上传的文件
	private MyAdapter myAdapter;
	/**
	 * Built in doHttp but sent only in doHttpOK, once message 0 arrives.
	 */
	private RequestParams params;

	private PopupWindows popupWindows;

	//0: 文件准备完成，开始提交  1: 提交完成
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The handler belongs to the main thread, so the worker threads in doHttp and
			// copyFileToCache hand their UI work back through it.
			int what = msg.what;
			if(what==0){
				doHttpOK();
			}else if(what==1){
				KSToast.showToast(context, "提交成功啦");
				KSFileUtil.deleteUploadFile();
				dismissProgressDialog();
				finish();
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onlineask_addquestion);
		if(data==null){
			finish();
		}else {
			setTitle("问题描述");
			setItemLeft(R.drawable.abc_clear);
			setItemRightText("提交");
			initView();
			initData();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// popupWindows is still null when onCreate finished early for missing data, hence the null
		// check.
		if(popupWindows!=null && popupWindows.isShowing())popupWindows.dismiss();
		KSFileUtil.deleteUploadFile();
		finishWithAnim(R.anim.push_down_out);
	}

	private void initView(){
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
				if(checkedId == R.id.radioMan){
					radioMan.setTextColor(getResources().getColor(R.color.result_blue));
					radioWoman.setTextColor(getResources().getColor(R.color.comm_desc));
				}
				else {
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
				// Counts characters after each edit, e.g. 25 characters shows "25/800"; this only
				// displays the count.
				int count = editContent.getText().toString().length();
				textTip.setText(count + "/800");
			}
		});
	}

	private void initData(){
		popupWindows = new PopupWindows(context);

		files = new ArrayList<String>();
		// The list starts with just the add tile, so the grid shows a single cell.
		files.add(EMPTY);

		myAdapter = new MyAdapter();
		gridView.setAdapter(myAdapter);
		gridView.setOnItemClickListener(this);

		//初始化地区信息
		String location = KSStringUtil.getString(getUser_2().get("location"));
		if(KSStringUtil.isNotEmpty(location)){
			buttonArea.setText(location);
			buttonArea.setTag(location);
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent!=null ){
			// Reads the "data" map of an intent delivered to this running activity, with a "list"
			// of paths and an "isDel" flag.
			Map<String,Object> map = (Map<String, Object>) intent.getSerializableExtra("data");
			if(map!=null){
				List<String> list = (List<String>) map.get("list");
				boolean isDel = KSStringUtil.getBoolean(map.get("isDel"));
				KSLog.print(TAG, "图片选择结果 list:"+list +"  isDel:"+isDel);
				// A missing list becomes empty, so isDel with no list clears every photo.
				if(list==null)list = new ArrayList<String>();
				if(isDel){
					// With isDel the incoming list replaces files outright; otherwise the tile is
					// removed and the picks are appended, e.g. [a, EMPTY] plus [b] becomes [a, b].
					files = list;
				}else {
					files.remove(EMPTY);//删除空串
					files.addAll(list);
				}
				myAdapter.notifyDataSetChanged();
				// After 100 ms the add tile is re-appended if room remains, e.g. [a, b] becomes
				// [a, b, EMPTY], and the grid redraws again.
				gridView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(files.size() < MAX){
							files.add(EMPTY);
						}
						myAdapter.notifyDataSetChanged();
					}
				},100);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		try {
			// 300 is the request code the camera button starts with; cameraFile holds the path
			// passed as EXTRA_OUTPUT.
			if(requestCode==300){
				//从相机返回
				if(cameraFile!=null && cameraFile.exists()){
					String path = cameraFile.getPath();
					Uri localUri = Uri.parse("file://" + path);
					// The media-scan broadcast makes the new photo appear in the device gallery.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri));//刷新相册
					files.remove(EMPTY);
					files.add(path);
					myAdapter.notifyDataSetChanged();
					gridView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(files.size() < MAX){
								files.add(EMPTY);
							}
							myAdapter.notifyDataSetChanged();
						}
					},100);
				}
			}else {
				//从地区选择页面返回来
				if(intent!=null && resultCode==100){
					Map<String,Object> map = (Map<String, Object>) intent.getSerializableExtra("data");
					if(map!=null){
						String title = KSStringUtil.getString(map.get("title"));
						buttonArea.setText(title);
						buttonArea.setTag(title);
					}
				}
			}
		}catch (Exception e){
			KSLog.printException(TAG+"===onActivityResult", e);
		}
	}

	@Override
	public void actionBarClick(View v) {
		switch (v.getId()){
		case R.id.barItemRightText://提交
			// Submits only when a network is present and every required field is filled.
			if(!notNetwork() && validForm()){
				doHttp();
			}
			break;
		default:
			super.actionBarClick(v);
		}
	}

	/**
	 * 提交前验证
	 */
	private boolean validForm(){
		boolean result = false;
		// Collects one line per blank field, e.g. with age and title blank the toast shows those
		// two lines.
		StringBuilder sb = new StringBuilder();
		String age = KSStringUtil.getString(editAge.getText());
		if(KSStringUtil.isEmpty(age)){
			sb.append("[年龄] 没有填写\n");
		}
		String location = KSStringUtil.getString(buttonArea.getTag());
		if(KSStringUtil.isEmpty(location)){
			sb.append("[地区] 还没有选\n");
		}
		String title = KSStringUtil.getString(editTitle.getText());
		if(KSStringUtil.isEmpty(title)){
			sb.append("[标题] 不能为空\n");
		}
		String content = KSStringUtil.getString(editContent.getText());
		if(KSStringUtil.isEmpty(content)){
			sb.append("[内容] 不能为空\n");
		}
		if(KSStringUtil.isEmpty(sb.toString())){
			result = true;
		}else {
			// Cuts at the last newline so the toast carries no trailing empty line.
			String msg = sb.substring(0, sb.lastIndexOf("\n"));
			KSToast.showToast(context, msg);
		}
		return result;
	}

	/**
	 * 准备上传文件后发送http请求
	 */
	private void doHttp(){
		showProgressDialog(context, "提交中");
		uploads = new ArrayList<String>();
		params = new RequestParams();
		// Attaching the files runs off the main thread; message 0 then brings doHttpOK back to the
		// main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploads.addAll(files);
				// Drops the add tile so only real paths are attached; with no photos nothing is
				// attached.
				uploads.remove(EMPTY);
				if(uploads.size()>0){
					KSHttp.addFilesResize(params,uploads);
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Runs on the main thread after message 0; both failure callbacks show the HTTP status in a
	 * toast and close the progress dialog.
	 */
	private void doHttpOK(){
		KSHttp.post("/tongue/doctor/addQuestion.htm", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
				super.onSuccess(statusCode, headers, object);
				try {
					KSLog.print("在线问诊==提交问题 object:"+object);
					Map<String,Object> map = KSJson.toMap(object);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					// On code 8 the progress dialog stays open until message 1; any other code is
					// shown in the toast and the dialog is closed.
					if(code==8){
						String pics = KSStringUtil.getString(map.get("result"));
						copyFileToCache(pics);
					}else {
						KSToast.showToast(context,"目测小叮偷懒中，稍后再试试吧["+code+"]...");
						dismissProgressDialog();
					}
				} catch (Exception e) {
					KSLog.printException("在线提问出错",e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				KSToast.showToast(context,"目测小叮偷懒中，稍后再试试吧["+statusCode+"]...");
				dismissProgressDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				KSToast.showToast(context,"目测小叮偷懒中，稍后再试试吧["+statusCode+"]...");
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 将上传的文件按服务器返回的文件名复制到缓存目录
	 * @param pics
	 */
	private void copyFileToCache(final String pics){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					if(KSStringUtil.isNotEmpty(pics)){
						// The i-th URL's last path segment names the cache copy of the i-th
						// upload, e.g. ".../abc.jpg" with uploads [p0] copies p0 to the cache path
						// plus "abc.jpg".
						List<String> list = KSStringUtil.string2List(pics);
						for(int i=0;i<list.size();i++){
							String url = list.get(i);
							String fileName = url.substring(url.lastIndexOf("/")+1);
							String dst = KSFileUtil.getCachePath() + fileName;
							String src = uploads.get(i);
							KSFileUtil.copyFile(src, dst);
						}
					}
					// This is sent even when pics is empty. An exception during copying also sends it.
					handler.sendEmptyMessage(1);
				}catch (Exception e){
					KSLog.printException(TAG+"===copyFileToCache", e);
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	@Override
	public void clickHandler(View v) {
		// Opens the city picker for a result, which the else branch of onActivityResult handles.
		KSUIUtil.openActivityForResult(context, null,KSSelectCityActivity.class);
		overridePendingTransition(R.anim.push_up_in, R.anim.hold);
	}

	@Override
	public void doBack() {
		// Back first closes the photo popup if it is open.
		if(popupWindows.isShowing()){
			popupWindows.dismiss();
		}else {
			boolean isDis = false;
			String content = KSStringUtil.getString(editContent.getText());
			if(KSStringUtil.isNotEmpty(content)){
				isDis = true;
			}
			// More than one entry means at least one photo, since a lone entry is the initial add
			// tile.
			if(files.size()>1){
				isDis = true;
			}
			if(!isDis){
				// With nothing typed and no photo, the screen closes without asking.
				super.doBack();
			}else {
				AlertDialog.Builder builder = newConfirmDialog("退出此次编辑？");
				builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.create().show();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the add tile opens the photo popup at the bottom of the content view; tapping a
		// photo opens the viewer.
		String str = files.get(position);
		if(EMPTY.equals(str)){
			View v = getWindow().getDecorView().findViewById(android.R.id.content);
			popupWindows.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}else {
			Map<String,Object> map = new HashMap<String,Object>();
			List<String> list = new ArrayList<String>();
			list.addAll(files);
			list.remove(EMPTY);
			// The viewer gets the paths without EMPTY, the tapped position and delete mode; EMPTY
			// is only ever appended at the end, so the position still indexes the same photo.
			map.put("content",list);
			map.put("curIndex",position);
			map.put("isDelete",true);
			map.put("class",OnlineAskAddQuestionActivity.class);
			KSUIUtil.openActivity(context, map,KSShowPhotoActivity.class);
		}
	}

	private class MyAdapter extends BaseAdapter {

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
		public View getView(int position, View convertView,final ViewGroup parent) {
			final String str = files.get(position);
			if(convertView==null){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_imageview,parent,false);
			}
			// Each cell is fixed at 90 dp square, e.g. 270 px at a density of 3.
			int size = KSUIUtil.dip2px(context, 90);
			convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));//设定尺寸
			ImageView imageView = (ImageView) KSViewHolder.get(convertView, R.id.imageView);
			// A path is drawn only when the parent's current child count equals this position; the
			// add tile and every other case show the add-photo drawable.
			if(EMPTY.equals(str) || parent.getChildCount()!=position){
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.add_photo_old,imageView,imageListener);
			}else {
				ImageLoader.getInstance().displayImage("file://"+str, imageView,imageListener);
			}
			return convertView;
		}
	}

	private ImageLoadingListener imageListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String s, View view) {
		}
		@Override
		public void onLoadingFailed(String s, View view, FailReason failReason) {

		}
		@Override
		public void onLoadingComplete(String s, View view, Bitmap bitmap) {
			if(bitmap!=null){
				try {
					ImageView imageView = (ImageView)view;
					imageView.setBackgroundDrawable(
							new BitmapDrawable(context.getResources(), bitmap));
				}catch (Exception e){
				}
			}
		}

		@Override
		public void onLoadingCancelled(String s, View view) {

		}
	};

	/**
	 * 相机拍照保存的文件
	 */
	private File cameraFile;

	/**
	 * 选择图片的弹出框
	 *
	 */
	private class PopupWindows extends PopupWindow {

		/**
		 * The popup spans the full width, and a background drawable plus outside touch lets a tap
		 * outside close it.
		 */
		public PopupWindows(Context mContext) {
			View view = View.inflate(mContext, R.layout.popup_photo, null);
			this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setOutsideTouchable(true);
			this.setContentView(view);
			Button bt1 = (Button) view.findViewById(R.id.buttonCamera);
			Button bt2 = (Button) view.findViewById(R.id.buttonPhoto);
			Button bt3 = (Button) view.findViewById(R.id.buttonCancle);

			//相机拍照
			bt1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The camera writes to a fresh path from getCameraPath, which cameraFile keeps
					// for onActivityResult.
					cameraFile = new File(KSFileUtil.getCameraPath());
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
					startActivityForResult(intent, 300);
					dismiss();
				}
			});
			//图库选择
			bt2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("class", OnlineAskAddQuestionActivity.class);
					// Requests only the free slots, since one entry of files is the add tile, e.g.
					// [a, EMPTY] gives 3 - 1 = 2.
					map.put("number", MAX-(files.size()-1));
					KSUIUtil.openActivity(context, map,AlbumBucketActivity.class);
					dismiss();
				}
			});
			//取消
			bt3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
}

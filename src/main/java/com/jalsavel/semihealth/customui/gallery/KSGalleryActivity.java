/*
 * A photo picker screen that lists device images in a grid and returns either one path or several.
 * onCreate reads the action, any preselected paths and a maximum count from the intent, then init
 * picks single or multiple mode, attaches the matching click listener and fills the adapter. The
 * grid, the title counter, the select-all button and the empty-state image are kept in step
 * through the shared adapter and selectStatus. The result goes back through setResult as
 * "singlepath" in single mode, or as "allpath" when the bottom container is tapped in multiple
 * mode.
 */
package com.jalsavel.semihealth.customui.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSCrashHandler;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @desc
 *          Android 本地图库扩展
 * 
 *          增加了点击全选和已选中图片状态处理
 */
public class KSGalleryActivity extends BaseActivity {


	GridView gridGallery; // GridView控件
	/**
	 * Created in init on the UI thread, so anything posted to it runs there.
	 */
	Handler handler; // 页面handler
	KSGalleryAdapter adapter; // 页面adapter
	int selectStatus; // 0:全选;1:反选
	ImageView imgNoMedia; // 图片未找到相应显示
	String action; // 页面传递的判定值
	/**
	 * Paths handed in by the caller; each gallery row whose path is in this list starts out
	 * selected. Null when the extra is absent.
	 */
	List<String> curPaths; //当前已存在的图片
	/**
	 * Passed to the adapter; 0 also makes setTitle drop the counter and hide the right button.
	 */
	int maxNum; //最多可选数量
	/**
	 * Set on the first single-mode tap so later taps before the activity closes do not set another
	 * result.
	 */
	boolean isSelected; //是否已经选中后回调

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.gallery);	
		KSCrashHandler.getInstance().init(this);
		// Both extras are optional; without them curPaths stays null and maxNum keeps 0.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				curPaths = bundle.getStringArrayList("curpaths");
				maxNum = KSStringUtil.getInt(bundle.get("maxnum"));
			}
		}
		// The action decides the mode in init: multiple pick or single pick, compared ignoring
		// case.
		action = getIntent().getAction();
		if (action == null) {
			finish();
		}
		init();


	}

	/**
	 * 设置标题栏名称
	 *
	 */
	private void setTitle() {
		// setSelectButton always shows the right button, so with maxNum 0 this hides it again once
		// setTitle runs after loading.
		if(maxNum == 0){
			TextView rightButton =  ((TextView) findViewById(R.id.barItemRightText));
			// Calls the platform setTitle(CharSequence), not this no-argument overload.
			setTitle(getString(R.string.comm_selectphoto));
			rightButton.setVisibility(View.GONE);
		}else {
			int curNum = 0;
			if(this.adapter != null){
				// The counter is the adapter's current selection size, e.g. 2 selected with maxNum
				// 9 gives the suffix "(2/9)".
				curNum = KSStringUtil.getInt(this.adapter.getSelected().size());
			}
			setTitle(getString(R.string.comm_selectphoto)+"("+curNum+"/"+maxNum+")");
		}
	}

	/**
	 * 设置全选按钮文字
	 */
	private void setSelectButton()
	{
		TextView rightButton = (TextView) findViewById(R.id.barItemRightText);
		rightButton.setVisibility(View.VISIBLE);
		// selectStatus 0 offers select-all; 1 offers cancel-all.
		if (selectStatus == 0) {
			rightButton.setText(getString(R.string.comm_selectall));
		} else {
			rightButton.setText(getString(R.string.comm_cancleall));
		}
		// Sets the plain title; callers follow with setTitle() to add the counter.
		setTitle(getString(R.string.comm_selectphoto));
	}


	/**
	 * 初始化页面
	 */
	private void init() {
		try {
			setSelectButton();
			handler = new Handler();
			gridGallery = (GridView) findViewById(R.id.gridGallery);
			gridGallery.setFastScrollEnabled(true);
			adapter = new KSGalleryAdapter(getApplicationContext(),maxNum);
			// If the action matches neither constant, no click listener is attached and the grid
			// ignores taps.
			if (action.equalsIgnoreCase(Action.ACTION_MULTIPLE_PICK)) {
				// 多选图片
				findViewById(R.id.llBottomContainer).setVisibility(View.VISIBLE);
				gridGallery.setOnItemClickListener(mItemMulClickListener);
				adapter.setMultiplePick(true);

			} else if (action.equalsIgnoreCase(Action.ACTION_PICK)) {
				// 选择一个图片
				findViewById(R.id.llBottomContainer).setVisibility(View.GONE);
				gridGallery.setOnItemClickListener(mItemSingleClickListener);
				adapter.setMultiplePick(false);
			}
			gridGallery.setAdapter(adapter);
			imgNoMedia = (ImageView) findViewById(R.id.imgNoMedia);		
			// The posted Runnable runs on the thread that owns handler, so the query, adapter fill
			// and view updates all happen on the UI thread.
			new Thread() {

				@Override
				public void run() {
					Looper.prepare();
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Fill the adapter first, because setTitle and checkImageStatus both
							// read its contents.
							adapter.addAll(getGalleryPhotos());
							setTitle();
							checkImageStatus();
						}
					});
					Looper.myLooper().quit();
					Looper.loop();
				};
			}.start();

		} catch (Exception e) {
			KSLog.printException("相册初始化出错！", e);
		}

	}

	/**
	 * 选择多张图片监听事件
	 *
	 */
	AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// The adapter toggles the tapped item, then the title counter is recomputed from the
			// new selection.
			adapter.changeSelection(v, position);
            setTitle();
		}
	};


    /**
     * 选择一张图片监听事件
     *
     */
	AdapterView.OnItemClickListener mItemSingleClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			 try{
				 if(!isSelected){
					 isSelected = true;
					 KSGallery item = adapter.getItem(position);
					 // The chosen path is returned under "singlepath".
					 Intent data = new Intent().putExtra("singlepath", item.sdcardPath);
					 setResult(Activity.RESULT_OK, data);
					 finish();
				 }
			 }catch(Exception e){
				 KSLog.printException("选择相册出错!", e);
			 }
		}
	};

	/**
	 * 检测相册中图片数量
	 */
	private void checkImageStatus() {
		// Shows the placeholder image only when the query produced no rows.
		if (adapter.isEmpty()) {
			imgNoMedia.setVisibility(View.VISIBLE);
		} else {
			imgNoMedia.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载相册中图片
	 * 
	 * @return galleryList
	 */
	private ArrayList<KSGallery> getGalleryPhotos() {
		final ArrayList<KSGallery> galleryList = new ArrayList<KSGallery>();
		try {
			// Only the file path is read; _ID is used for ordering.
			String[] columns = { Media.DATA, Media._ID };
			String orderBy = Media._ID;			

			// managedQuery ties the cursor to the activity, so it is not closed here.
			Cursor imagecursor = managedQuery(
					Media.EXTERNAL_CONTENT_URI, columns,
					null,
					null, orderBy);
			if (imagecursor != null && imagecursor.getCount() > 0) {
				while (imagecursor.moveToNext()) {
					KSGallery item = new KSGallery();
					int dataColumnIndex = imagecursor
							.getColumnIndex(Media.DATA);
					item.sdcardPath = imagecursor.getString(dataColumnIndex);
					// Preselects rows the caller already holds, matched by exact path string.
					if(curPaths != null && curPaths.contains(item.sdcardPath))item.isSeleted = true;
					galleryList.add(item);
				}
			}
			KSLog.print("------galleryList:"+galleryList.size());
		} catch (Exception e) {
			KSLog.printException("获取相册数据出错!", e);
		}
		// The query sorts by _ID ascending; reversing puts the highest _ID first. On an exception,
		// rows read so far are still returned.
		Collections.reverse(galleryList);

		return galleryList;
	}

	/**
	 * 图片添加回调
	 *
	 */
	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.llBottomContainer:
			// Paths are returned in the order the adapter's getSelected yields them.
			ArrayList<KSGallery> selected = adapter.getSelected();

			ArrayList<String> allPath = new ArrayList<String>();
			for (KSGallery data : selected) {
				allPath.add(data.sdcardPath);
			}
			Intent data = new Intent().putStringArrayListExtra("allpath",
					allPath);
			setResult(Activity.RESULT_OK, data);
			finish();
			break;

		default:
			break;
		}
	}
	/**
	 * 事件处理
	 *
	 */
	@Override
	public void actionBarClick(View view) {
		switch (view.getId()) {
			case R.id.barItemLeft:
				super.actionBarClick(view);
				break;
			case R.id.barItemRightText: 
				// Toggles between selecting and clearing all items, then refreshes the button
				// label and the counter.
				if (selectStatus == 0) {
					selectStatus = 1;
					adapter.selectAll(true);
				} else {
					selectStatus = 0;
					adapter.selectAll(false);
				}
				setSelectButton();
				setTitle();
				break;
			default:
				break;
		}
	}
}

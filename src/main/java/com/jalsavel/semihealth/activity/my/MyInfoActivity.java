/*
 * Shows the logged-in user's profile (avatar, nickname, gender, birthday, height, weight,
 * signature) and lets each field be edited. Values are read from the user map cached by
 * LocalFileImpl; each change is posted to the server by saveData or doUpload and, only when the
 * reply's statusCode is 8, written back to that cache and redrawn. Each setting row's value
 * TextView keeps the raw value in its tag, and the picker dialogs read that tag to preset
 * themselves. Avatar changes run popup, then camera or album, then crop, then upload, with the
 * steps passing through onActivityResult, onNewIntent and the shared path and cameraFile fields.
 * initView must run before initData, because initData fills TextViews that initView creates.
 */
package com.jalsavel.semihealth.activity.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.AlbumBucketActivity;
import com.jalsavel.semihealth.activity.KSTextActivity;
import com.jalsavel.semihealth.customui.PullScrollView;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity implements PullScrollView.OnTurnListener {

	/**
	 * Bottom sheet offering camera, album or cancel; it is built once in initView and reused on
	 * every avatar tap.
	 */
	private PopupWindows popupWindows;
	private ImageView infoPhoto;// 头像
	private ImageView imageGender;
	private TextView textNickName;
	private TextView textGender;
	private TextView textGrade;
	private TextView textPoint;
	private LinearLayout parent;
	/**
	 * One click handler shared by all setting rows; it is created on first use by addListener and
	 * tells rows apart by their tags.
	 */
	private View.OnClickListener listener;

	private TextView infoNickname; // 昵称
	private TextView infoGender;// 性别
	private TextView infoBirth;// 生日
	private TextView infoHeight;// 身高
	private TextView infoWeight;// 体重
	private TextView infoSignature;// 签名

	/**
	 * Local image file to upload. It is set in onActivityResult just before doUpload, and the
	 * upload success callback reads it again to show the new avatar.
	 */
	private String path;
	/**
	 * Where the camera is asked to write its photo. onActivityResult reads this file, not the
	 * returned intent, for request 300.
	 */
	private File cameraFile;

	/**
	 * Each dialog is kept so a showing one is reused rather than stacked, and so finish can
	 * dismiss it.
	 */
	private AlertDialog dialogPhoto; // 头像修改对话框
	private AlertDialog dialogGender; // 性别修改对话框
	private AlertDialog dialogBirthday; // 生日修改对话框
	private AlertDialog dialogWeight; // 体重修改对话框
	private AlertDialog dialogHeight; // 身高修改对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_myinfo);
		setTitle(getString(R.string.myself_info));
		initView();
		initData();
		// The PullScrollView uses this image as its stretchable header and reports turns to
		// onTurn.
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		PullScrollView scrollView = (PullScrollView) findViewById(R.id.scrollView);
		scrollView.setHeader(imageView);
		scrollView.setOnTurnListener(this);
	}

	@Override
	public void finish() {
		super.finish();
		// Any dialog still showing is dismissed here so it does not outlive the activity's window.
		if(dialogPhoto != null){
			dialogPhoto.dismiss();
		}
		if(dialogGender != null){
			dialogGender.dismiss();
		}
		if(dialogBirthday != null){
			dialogBirthday.dismiss();
		}
		if(dialogWeight != null){
			dialogWeight.dismiss();
		}
		if(dialogHeight != null){
			dialogHeight.dismiss();
		}
	}

	private View.OnClickListener addListener() {
		if (listener == null) {
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every row's tag is the string resource id of its label, set in
					// addSettingLineView from valueId, so the switch can match on those ids.
					int resId = KSStringUtil.getInt(v.getTag());
					switch (resId) {
					case R.string.info_nickname:// 昵称
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("content", KSStringUtil.getString(infoNickname.getText()).trim());
						params.put("fieldName", "nickName");
						params.put("title", getString(R.string.info_nickname));
						// The length limit and tip go to KSTextActivity with the current trimmed
						// value. The edited result comes back through onActivityResult, where the
						// result code is 300.
						params.put("length", 15);
						params.put("tip", "请输入1-15个字符的昵称");
						KSUIUtil.openActivityForResult(context, params, KSTextActivity.class);
						break;
					case R.string.info_gender: {
						showGenderDialog();
						break;
					}
					case R.string.comm_age: {
						showAgeDialog();
						break;
					}
					case R.string.info_height:
						showHeightDialog();
						break;
					case R.string.info_weight:// 体重
						showWeightDialog();
						break;
					case R.string.info_sign:// 个性签名
						Map<String, Object> paramsSign = new HashMap<String, Object>();
						paramsSign.put("content", KSStringUtil.getString(infoSignature.getText()).trim());
						paramsSign.put("fieldName", "signature");
						paramsSign.put("title", getString(R.string.info_sign));
						paramsSign.put("length", 100);
						paramsSign.put("tip", "请输入1-100个字符的签名");
						KSUIUtil.openActivityForResult(context, paramsSign, KSTextActivity.class);
						break;
					}
				}
			};
		}
		return listener;
	}

	private void initView() {
		popupWindows = new PopupWindows(context);
		parent = (LinearLayout) findViewById(R.id.layoutContent);
		// 头像修改
		infoPhoto = (ImageView) findViewById(R.id.info_photo);
		infoPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The popup is anchored to the content root and slides in at the bottom with no
				// offset.
				View parent = getWindow().getDecorView().findViewById(android.R.id.content);
				popupWindows.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			}
		});
		imageGender = (ImageView) findViewById(R.id.imageGender);
		textNickName = (TextView) findViewById(R.id.textName);
		textGender = (TextView) findViewById(R.id.textGender);
		textGrade = (TextView) findViewById(R.id.textGrade);
		textPoint = (TextView) findViewById(R.id.textPoint);
		// If no user is cached, an empty map stands in, so every row shows an empty or default
		// value instead of failing.
		Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
		if(user == null){
			user = new HashMap<String, Object>();
		}
		initTitleInfo(user);
		// All rows go into this one container, which is added to the page only after the last row
		// is built.
		LinearLayout layView = KSUIUtil.newSettingBgView(this);
		HashMap<String, Object> params = null;
		LinearLayout lay = null;
		View[] view = null;
		
		params = new HashMap<String, Object>();
		params.put("valueId", R.string.info_nickname);
		params.put("numTextId", KSStringUtil.getString(user.get("nickName")));
		// view[0] is the clickable row and view[1] is its value TextView, kept in a field so it
		// can be updated after a save.
		view = addSettingLineView(this, layView, params);
		lay = (LinearLayout) view[0];
		infoNickname = (TextView) view[1];
		lay.setOnClickListener(addListener());

		params = new HashMap<String, Object>();
		params.put("valueId", R.string.info_gender);
		params.put("numTextId", KSStringUtil.getString(user.get("gender")));
		view = addSettingLineView(this, layView, params);
		lay = (LinearLayout) view[0];
		infoGender = (TextView) view[1];
		lay.setOnClickListener(addListener());

		params = new HashMap<String, Object>();
		params.put("valueId", R.string.comm_age);
		params.put("numTextId", KSStringUtil.getString(user.get("birthday")));
		view = addSettingLineView(this, layView, params);
		lay = (LinearLayout) view[0];
		infoBirth = (TextView) view[1];
		lay.setOnClickListener(addListener());

		params = new HashMap<String, Object>();
		params.put("valueId", R.string.info_height);
		params.put("numTextId", KSStringUtil.getString(user.get("height")));
		view = addSettingLineView(this, layView, params);
		lay = (LinearLayout) view[0];
		infoHeight = (TextView) view[1];
		lay.setOnClickListener(addListener());

		params = new HashMap<String, Object>();
		params.put("valueId", R.string.info_weight);
		params.put("numTextId", KSStringUtil.getString(user.get("weight")));
		view = addSettingLineView(this, layView, params);
		lay = (LinearLayout) view[0];
		infoWeight = (TextView) view[1];
		lay.setOnClickListener(addListener());

		String sign = KSStringUtil.getString(user.get("signature"));
		if(KSStringUtil.isEmpty(sign)){
			// A missing signature shows a placeholder text. The row tag is not used for the
			// signature, so the placeholder is never sent back as a value.
			sign = "暂无签名~";
		}
		params = new HashMap<String, Object>();
		params.put("valueId", R.string.info_sign);
		params.put("numTextId", sign);
		// true marks the last row, so no separator line is drawn below it.
		view = addSettingLineView(this, layView, params, true);
		lay = (LinearLayout) view[0];
		infoSignature = (TextView) view[1];
		lay.setOnClickListener(addListener());
		parent.addView(layView);
	}

	/**
	 * Redraws the header from a user map. It runs at start-up and again after each successful save
	 * or text edit, so the header stays in step with the cache.
	 */
	private void initTitleInfo(Map<String, Object> user) {
		String iconUrl = KSStringUtil.getImageUrl(user.get("photo"));
		String nickName = KSStringUtil.getString(user.get("nickName"));
		String gender = KSStringUtil.getString(user.get("gender"));
		String age = KSStringUtil.getString(user.get("age"));
		int grade = KSStringUtil.getInt(user.get("userGrade"));
		int pointTotal = KSStringUtil.getInt(user.get("userPoint"));
		int pointUsed = KSStringUtil.getInt(user.get("userPointUsed"));
		String signature = KSStringUtil.getString(user.get("signature"));
		if(KSStringUtil.isEmpty(signature)){
		}
		ImageLoader.getInstance().displayImage(iconUrl, infoPhoto, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
		textNickName.setText(nickName);
		// Gender "1" selects the female icon and label; any other value, including an empty one,
		// selects the male ones.
		if("1".equals(gender)){
			imageGender.setBackgroundResource(R.drawable.myself_woman);
			textGender.setText(getString(R.string.comm_girl) + "  " + age + "岁");
		}else{
			imageGender.setBackgroundResource(R.drawable.myself_man);
			textGender.setText(getString(R.string.comm_boy) + "  " + age + "岁");
		}
		textGrade.setText("lv" + grade);
		// Remaining points are the total minus the used points, for example 120 total and 20 used
		// shows "100积分".
		textPoint.setText((pointTotal - pointUsed) + "积分");
	}

	/**
	 * Fills the gender, birthday, height and weight rows from the cache and sets their tags. An
	 * unset value leaves the tag null so the picker dialogs fall back to their defaults.
	 */
	private void initData() {
		Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
		if(user == null){
			user = new HashMap<String, Object>();
		}
		String gender = KSStringUtil.getString(user.get("gender"));
		String birthday = KSStringUtil.getString(user.get("birthday"));
		int height = KSStringUtil.getInt(user.get("height"));
		// Weight is cached as kilograms times 1000, so a stored 65300 becomes 65.3 here.
		float weight = KSStringUtil.getFloat(user.get("weight")) / 1000f;

		// Only "1" shows girl here; any other value, including empty, shows boy.
		if("1".equals(gender)){
			infoGender.setText(R.string.comm_girl);
		}else{
			infoGender.setText(R.string.comm_boy);
		}
		if(KSStringUtil.isEmpty(birthday)){
			infoBirth.setText("点击设置");
			infoBirth.setTag(null);
		}else{
			infoBirth.setText(birthday);
			infoBirth.setTag(birthday);
		}
		if(height == 0){
			infoHeight.setText("点击设置");
			infoHeight.setTag(null);
		}else{
			infoHeight.setText(height + getString(R.string.comm_cm));
			infoHeight.setTag(height+"");
		}
		// Weight is split at the dot into a whole part and a fraction. For 65.3 that gives w1 65
		// and w2 3, the text "65.3" plus the unit, and the tag "65-3", which is the form
		// showWeightDialog and saveData parse.
		if(weight == 0f){
			infoWeight.setText("点击设置");
			infoWeight.setTag(null);
		}else{
			List<String> ws = KSStringUtil.string2List(weight + "", "\\.");
			int w1 = KSStringUtil.getInt(ws.get(0));
			int w2 = KSStringUtil.getInt(ws.get(1));
			infoWeight.setText(w1 + "."+w2 + getString(R.string.comm_kg));
			infoWeight.setTag(w1+"-"+w2);
		}
	}

	/**
	 * Handles three kinds of results by request code: 300 for a camera photo, 200 for a returned
	 * image, and 400 for a path in "singlepath". Any other request whose result code is 300 is
	 * treated as a finished text edit.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		try {
			if(requestCode == 300){
				// The camera result is taken from cameraFile, because the photo was written to
				// EXTRA_OUTPUT. The method returns here even when the file is missing, so the
				// other branches never see request 300.
				if(cameraFile != null && cameraFile.exists()){
					path = cameraFile.getPath();
					Uri uri = Uri.parse("file://" + path);
					// A media scanner broadcast makes the new photo visible to the gallery before
					// it is passed on to be cropped to 100dp square.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					int size = KSUIUtil.dip2px(context, 100);
					KSUIUtil.cropImage(context, uri, size, size);
				}
				return;
			}
			if(intent != null){
				if(requestCode == 200){
					Bitmap photo = null;
					Uri photoUri = intent.getData();
					if(photoUri != null){
						// The image is first decoded from the returned Uri's path. If that yields
						// nothing, it falls back to a bitmap in the "data" extra. It is then saved
						// as a JPEG at the upload path so doUpload can send a file.
						photo = BitmapFactory.decodeFile(photoUri.getPath());
					}
					if(photo == null){
						Bundle extra = intent.getExtras();
						if(extra != null){
							photo = (Bitmap) extra.get("data");
						}
					}
					path = KSFileUtil.getUploadFilePath();
					KSUIUtil.saveJpeg(photo, path);
					doUpload();
				}else if(requestCode == 400){
					Bundle bundle = intent.getExtras();
					if(bundle != null){
						path = bundle.getString("singlepath");
						doUpload();
					}
				}else if(resultCode == 300){
					Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
					infoNickname.setText(KSStringUtil.getString(user.get("nickName")));
					infoSignature.setText(KSStringUtil.getString(user.get("signature")));
					initTitleInfo(user);
					addUmMob("nickName");
				}
			}
		} catch (Exception e) {
			KSLog.printException(TAG + "===onActivityResult", e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null){
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) intent.getSerializableExtra("data");
			if(data != null){
				@SuppressWarnings("unchecked")
				List<String> list = (List<String>) data.get("list");
				KSLog.print(TAG, "图片选择结果 list:" + list);
				// Only the first chosen path is used. It is cropped to the same 100dp square as a
				// camera photo, and the crop result returns through onActivityResult.
				if(list != null && list.size() != 0){
					Uri uri = Uri.fromFile(new File(list.get(0)));
					int size = KSUIUtil.dip2px(context, 100);
					KSUIUtil.cropImage(context, uri, size, size);
				}
			}
		}
	}

	/**
	 * Posts the image at path as "image0" with the user id. An empty path only shows a toast, and
	 * when notNetwork() returns true nothing is sent.
	 */
	private void doUpload() {
		umOnEvent("myinfo_uploadphoto");
		if(KSStringUtil.isEmpty(path)){
			KSToast.showToast(context, "说好的头像呢~再试一次");
		}else if(!notNetwork()){
			showProgressDialog(context, "上传头像中");
			RequestParams params = new RequestParams();
			params.put("userId", LocalFileImpl.getInstance().getLoginUserId(context));
			try {
				// Adding the file can throw, for example when it does not exist. The progress
				// dialog is closed here, because onFinish will never run without a request.
				params.put("image0", new File(path));
			} catch (Exception e) {
				dialog.dismiss();
				KSToast.showToast(context, "说好的头像呢~再试一次");
				return;
			}
			KSHttp.post("/app/appuser/uploadphoto.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int status, Header[] headers, JSONObject json) {
					super.onSuccess(status, headers, json);
					try {
						Map<String, Object> map = KSJson.toMap(json);
						int code = KSStringUtil.getInt(map.get("statusCode"));
						// statusCode 8 is the only code treated as success. The returned server
						// photo path goes into the cache, while the header shows a round thumbnail
						// of the local file, and the upload file is then deleted.
						if(code == 8){
							umOnEvent("myinfo_uploadphoto_success");
							String iconPaht = KSStringUtil.getString(map.get("result"));
							Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
							user.put("photo", iconPaht);
							LocalFileImpl.getInstance().saveLoginUserInfo(context, user);
							Bitmap bm = KSUIUtil.toRoundBitmap(KSUIUtil.getSmallBitmap(path));
							if(bm != null){
								infoPhoto.setImageBitmap(bm);
							}else{
								infoPhoto.setBackgroundResource(R.drawable.placeholder_pc);
							}
							KSFileUtil.deleteUploadFile();
						}else{
							KSToast.showErrorMessage(MyInfoActivity.this, code);
						}
					} catch (Exception e) {
						KSLog.printException("头像上传出错", e);
					}
				}

				@Override
				public void onFailure(int status, Header[] headers, Throwable e, JSONObject obj) {
					super.onFailure(status, headers, e, obj);
					KSToast.showToast(context, "说好的头像呢~再试一次吧");
				}

				@Override
				public void onFailure(int status, Header[] headers, String string, Throwable e) {
					super.onFailure(status, headers, string, e);
					KSToast.showToast(context, "说好的头像呢~再试一次吧");
				}

				@Override
				public void onFinish() {
					super.onFinish();
					dialog.dismiss();
				}
			});
		}
	}

	private void showGenderDialog() {
		// A new dialog is built only when none exists or the old one is no longer showing. Each
		// reopening therefore re-reads the cached gender; a dialog already on screen is just shown
		// again.
		if(dialogGender == null || !dialogGender.isShowing()){
			View customView = LayoutInflater.from(this).inflate(R.layout.custom_pickergender_dialog, null);
			final RadioGroup radioGroup = (RadioGroup) customView.findViewById(R.id.radioGroup);
			final RadioButton buttonBoy = (RadioButton) customView.findViewById(R.id.buttonBoy);
			final RadioButton buttonGirl = (RadioButton) customView.findViewById(R.id.buttonGirl);

			Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
			if(user == null){
				user = new HashMap<String, Object>();
			}
			String gender = KSStringUtil.getString(user.get("gender"));
			if("1".equals(gender)){
				buttonGirl.setChecked(true);
				buttonGirl.setTextColor(getResources().getColor(R.color.green));
				buttonBoy.setTextColor(getResources().getColor(R.color.comm_3e3e3e));
			}else{
				buttonBoy.setChecked(true);
				buttonBoy.setTextColor(getResources().getColor(R.color.green));
				buttonGirl.setTextColor(getResources().getColor(R.color.comm_3e3e3e));
			}

			// The checked option is shown in green and the other in the normal text colour.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int checkedId) {
					if(checkedId == R.id.buttonBoy){
						buttonBoy.setTextColor(getResources().getColor(R.color.green));
						buttonGirl.setTextColor(getResources().getColor(R.color.comm_3e3e3e));
					}else if(checkedId == R.id.buttonGirl){
						buttonBoy.setTextColor(getResources().getColor(R.color.comm_3e3e3e));
						buttonGirl.setTextColor(getResources().getColor(R.color.green));
					}
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.info_gender);
			builder.setView(customView);
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final String value;
					final String shwoValue;
					// Male is sent as "0" and female as "1", the same codes initView and
					// initTitleInfo read back.
					if(radioGroup.getCheckedRadioButtonId() == R.id.buttonBoy){
						value = "0";
						shwoValue = getString(R.string.comm_boy);
					}else{
						value = "1";
						shwoValue = getString(R.string.comm_girl);
					}

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("fieldName", "gender");
					map.put("content", value);
					map.put("showValue", shwoValue);
					map.put("title", getString(R.string.comm_age));
					saveData(infoGender, map);
				}
			});
			builder.setNegativeButton(R.string.comm_cancle, null);
			dialogGender = builder.create();
		}
		dialogGender.show();
	}

	private void showAgeDialog() {
		// Rebuilt on each reopening, so the pickers start from infoBirth's tag, which initData or
		// the last successful save left in "year-month-day" form.
		if(dialogBirthday == null || !dialogBirthday.isShowing()){
			View customView = LayoutInflater.from(this).inflate(R.layout.custom_pickerage_dialog, null);
			final NumberPicker picker1 = (NumberPicker) customView.findViewById(R.id.picker1);
			final NumberPicker picker2 = (NumberPicker) customView.findViewById(R.id.picker2);
			final NumberPicker picker3 = (NumberPicker) customView.findViewById(R.id.picker3);
			String tagValue = KSStringUtil.getString(infoBirth.getTag());
			int year = KSStringUtil.getInt(KSStringUtil.getCurrentYear());
			if(KSStringUtil.isEmpty(tagValue)){
				// With no birthday set, the pickers start at year 1990, month 1 and day 1. The
				// year ranges from 1920 to the current year, and the day always allows 1 to 31
				// whatever the month.
				initNumberPicker(picker1, 1920, year, 1990);
				initNumberPicker(picker2, 1, 12, 1);
				initNumberPicker(picker3, 1, 31, 1);
			}else{
				List<String> list = KSStringUtil.string2List(tagValue, "-");
				initNumberPicker(picker1, 1920, year, KSStringUtil.getInt(list.get(0)));
				initNumberPicker(picker2, 1, 12, KSStringUtil.getInt(list.get(1)));
				initNumberPicker(picker3, 1, 31, KSStringUtil.getInt(list.get(2)));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.comm_age);
			builder.setView(customView);
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int year = picker1.getValue();
					int month = picker2.getValue();
					int day = picker3.getValue();
					Calendar c = Calendar.getInstance();
					int nYear = c.get(Calendar.YEAR);
					int nMarch = c.get(Calendar.MONTH) + 1;
					int nDay = c.get(Calendar.DAY_OF_MONTH);
					// The chosen date and today are both parsed at midnight, so choosing today is
					// allowed, because after is strict. If stringToDate returns null for the
					// chosen date, the future check is skipped.
					Date date = KSStringUtil.stringToDate(year + "-" + month + "-" + day + " 00:00:00");
					Date nDate = KSStringUtil.stringToDate(nYear + "-" + nMarch + "-" + nDay + " 00:00:00");
					if(date != null && date.after(nDate)){
						KSToast.showToast(context, "未来的日子不可选择");
					}else{
						// The value is built without zero padding, so month 5 stays "5". saveData
						// and the tag keep this same form.
						String value = year + "-" + month + "-" + day;
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("fieldName", "birthday");
						map.put("content", value);
						map.put("showValue", value);
						map.put("title", getString(R.string.comm_age));
						// Age counts the birth year as 1, for example a birth year equal to the
						// current year gives age 1. It is sent with the birthday and computed
						// again the same way when the cache is updated.
						map.put("age", c.get(Calendar.YEAR) - year + 1);
						saveData(infoBirth, map);
					}
				}
			});
			builder.setNegativeButton(R.string.comm_cancle, null);
			dialogBirthday = builder.create();
		}
		dialogBirthday.show();
	}

	private void showHeightDialog() {
		// The picker allows 50 to 250 cm. With no stored height, the default depends on the gender
		// row's current text: 170 when it reads female, 160 otherwise.
		if(dialogHeight == null || !dialogHeight.isShowing()){
			View customView = LayoutInflater.from(this).inflate(R.layout.custom_pickerheight_dialog, null);
			final NumberPicker picker1 = (NumberPicker) customView.findViewById(R.id.picker1);
			Object tagValue = infoHeight.getTag();
			if(tagValue == null){
				if(getString(R.string.comm_girl).equals(infoGender.getText())){
					initNumberPicker(picker1, 50, 250, 170);
				}else{
					initNumberPicker(picker1, 50, 250, 160);
				}
			}else{
				initNumberPicker(picker1, 50, 250, KSStringUtil.getInt(tagValue));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.comm_height);
			builder.setView(customView);
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int height = picker1.getValue();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("fieldName", "height");
					map.put("content", height);
					map.put("showValue", height + getString(R.string.comm_cm));
					map.put("title", getString(R.string.comm_age));
					saveData(infoHeight, map);
				}
			});
			builder.setNegativeButton(R.string.comm_cancle, null);
			dialogHeight = builder.create();
		}
		dialogHeight.show();
	}

	private void showWeightDialog() {
		if(dialogWeight == null || !dialogWeight.isShowing()){
			View customView = LayoutInflater.from(this).inflate(R.layout.custom_pickerweight_dialog, null);
			final NumberPicker picker1 = (NumberPicker) customView.findViewById(R.id.picker1);
			final NumberPicker picker2 = (NumberPicker) customView.findViewById(R.id.picker2);
			Object tagValue = infoWeight.getTag();
			// Two pickers form the weight: whole kilograms from 10 to 200 and one decimal digit
			// from 0 to 9. A stored tag such as "65-3" presets them to 65 and 3.
			if(tagValue == null){
				if(getString(R.string.comm_girl).equals(infoGender.getText())){
					initNumberPicker(picker1, 10, 200, 65);
				}else{
					initNumberPicker(picker1, 10, 200, 50);
				}
				initNumberPicker(picker2, 0, 9, 0);
			}else{
				List<String> list = KSStringUtil.string2List((String)tagValue, "-");
				initNumberPicker(picker1, 10, 200, KSStringUtil.getInt(list.get(0)));
				initNumberPicker(picker2, 0, 9, KSStringUtil.getInt(list.get(1)));
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.comm_weight);
			builder.setView(customView);
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int weight = picker1.getValue();
					int point = picker2.getValue();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("fieldName", "weight");
					// The content keeps the "whole-decimal" form that saveData converts to the
					// cached unit. The display uses a dot, so 65 and 3 show as "65.3" plus the
					// unit.
					map.put("content", weight + "-" + point);
					map.put("showValue", weight + "." + point + getString(R.string.comm_kg));
					map.put("title", getString(R.string.comm_age));
					saveData(infoWeight, map);
				}
			});
			builder.setNegativeButton(R.string.comm_cancle, null);
			dialogWeight = builder.create();
		}
		dialogWeight.show();
	}

	/**
	 * Min and max must be set before setValue, so the value is taken within the new range.
	 */
	private void initNumberPicker(NumberPicker picker, int min, int max, int value) {
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		picker.setFocusable(true);
		picker.setFocusableInTouchMode(true);
	}

	public View[] addSettingLineView(Context context, LinearLayout parent, HashMap<String, Object> params) {
		return addSettingLineView(context, parent, params, false);
	}
	
	/**
	 * Builds one row: label, value text and forward arrow, followed by a separator unless lastLine
	 * is true. It returns the row and the value TextView; the second entry is null when numTextId
	 * resolves to null. A resId tag takes precedence over valueId for click matching.
	 */
	public View[] addSettingLineView(Context context, LinearLayout parent, HashMap<String, Object> params, boolean lastLine){
		LinearLayout linearLayout = KSUIUtil.newLinearLayout(context);
		Integer imgId = KSStringUtil.getInteger(params.get("imgId"));
		Integer resId = KSStringUtil.getInteger(params.get("resId"));
		Integer valueId = KSStringUtil.getInteger(params.get("valueId"));
		String numTextId = KSStringUtil.getString(params.get("numTextId"));

		if(resId != null){
			linearLayout.setTag(resId);
		}else if(valueId != null){
			linearLayout.setTag(valueId);
		}

		TextView numText = null;
		if(valueId != null){
			linearLayout.addView(newValueText(context, valueId));
		}
		if(numTextId != null){
			numText = newTitleNumText(context, numTextId);
			linearLayout.addView(numText);
		}
		linearLayout.addView(KSUIUtil.newGotoIcon(context));
		parent.addView(linearLayout);
		// 最后一行不加分隔线
		if(!lastLine) {
			// Rows without an icon get a separator indented 17, and rows with an icon get one
			// indented 55, which presumably lines it up with the text.
			if(imgId == null) {
				parent.addView(KSUIUtil.newLine(context, 17));
			}else{
				parent.addView(KSUIUtil.newLine(context, 55));
			}
		}
		return new View[] { linearLayout, numText };
	}
	
	public TextView newTitleNumText(Context context, String text) {
		TextView numberView = new TextView(context);
		// Zero width with weight 1 makes the value text fill the space left between the label and
		// the arrow.
		LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		int size = KSUIUtil.dip2px(context, 10);
		numberParams.rightMargin = size;
		numberParams.leftMargin = size;
		numberParams.weight = 1;
		numberView.setLayoutParams(numberParams);
		numberView.setTextSize(16);
		numberView.setTextColor(getResources().getColor(R.color.info_font));
		numberView.setText(text);
		return numberView;
	}
	
	public TextView newValueText(Context context, int resId) {
		TextView titleText = new TextView(context);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = KSUIUtil.dip2px(context, 10);
		titleText.setLayoutParams(textParams);
		titleText.setTextColor(context.getResources().getColor(R.color.myself_title));
		titleText.setTextSize(16);
		// This later call sets the colour, so the label ends up gray rather than the myself_title
		// colour set above.
		titleText.setTextColor(Color.GRAY);
		titleText.setText(context.getString(resId));
		return titleText;
	}
	
	/**
	 * Posts one changed field to the update endpoint. On statusCode 8 it updates the cache, the
	 * row's text and tag, and the header. Nothing is sent when notNetwork() is true or no user is
	 * cached, and in that case no progress dialog opens either.
	 */
	private void saveData(final TextView textView, Map<String, Object> map) {
		if(!notNetwork()){
			final RequestParams params = new RequestParams();
			final Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
			if(user != null){
				final String value = KSStringUtil.getString(map.get("content"));
				final String fieldName = KSStringUtil.getString(map.get("fieldName"));

				params.put("userId", KSStringUtil.getString(user.get("userId")));
				// Weight content "65-3" is sent as 65 * 1000 + 3 * 100 = 65300, the same unit
				// initData divides by 1000. Other fields are sent as given, and only a map
				// carrying "age" adds that field.
				if("weight".equals(fieldName)){
					List<String> weights = KSStringUtil.string2List(value, "-");
					int v1 = KSStringUtil.getInt(weights.get(0));
					int v2 = KSStringUtil.getInt(weights.get(1));
					v1 = v1 * 1000;
					v2 = v2 * 100;
					int weight = v1 + v2;
					params.put(fieldName, KSStringUtil.getString(weight));
				}else{
					params.put(fieldName, value);
					if(map.containsKey("age")){
						params.put("age", ""+map.get("age"));
					}
				}
				
				String tiStr = KSStringUtil.getString(map.get("title"));
				final String showValue = KSStringUtil.getString(map.get("showValue"));
				showProgressDialog(context, tiStr + "保存中");
				KSHttp.post("/app/appuser/update.htm", params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int status, Header[] headers, JSONObject json) {
						super.onSuccess(status, headers, json);
						try {
							Map<String, Object> map = KSJson.toMap(json);
							int code = KSStringUtil.getInt(map.get("statusCode"));
							if(code == 8){
								addUmMob(fieldName);
								KSToast.showToast(MyInfoActivity.this, getString(R.string.success_modify));
								// The cache is re-read inside the callback so the update lands on
								// its latest contents, not on the map read when the request began.
								Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
								if("weight".equals(fieldName)){
									List<String> weights = KSStringUtil.string2List(value, "-");
									int v1 = KSStringUtil.getInt(weights.get(0));
									int v2 = KSStringUtil.getInt(weights.get(1));
									v1 = v1 * 1000;
									v2 = v2 * 100;
									int weight = v1 + v2;
									user.put(fieldName, KSStringUtil.getString(weight));
								}else{
									if("birthday".equals(fieldName)){
										List<String> list = KSStringUtil.string2List(value, "-");
										int newYear = KSStringUtil.getInt(list.get(0));
										// Age is recomputed from the saved birth year with the
										// same plus-one rule as the dialog, keeping the header's
										// age in step with the birthday.
										user.put("age", Calendar.getInstance().get(Calendar.YEAR) - newYear + 1);
										user.put(fieldName, value);
									}else{
										user.put(fieldName, value);
									}
								}
								textView.setText(showValue);
								// The tag gets the raw content, such as "65-3" or "1990-5-1" style
								// text, so the next dialog opens on the saved value.
								textView.setTag(value);
								LocalFileImpl.getInstance().saveLoginUserInfo(context, user);
								initTitleInfo(user);
							}else{
								KSToast.showErrorMessage(MyInfoActivity.this, code);
							}
						}catch (Exception e) {
							KSToast.showErrorMessage(MyInfoActivity.this, getString(R.string.comm_failure));
							KSLog.printException(TAG, e);
						}
					}

					@Override
					public void onFailure(int status, Header[] headers, Throwable e, JSONObject obj) {
						super.onFailure(status, headers, e, obj);
						KSToast.showErrorMessage(MyInfoActivity.this, getString(R.string.comm_failure));
						KSLog.printException(TAG, e);
					}

					@Override
					public void onFailure(int status, Header[] headers, String string, Throwable e) {
						super.onFailure(status, headers, string, e);
						KSToast.showErrorMessage(MyInfoActivity.this, getString(R.string.comm_failure));
						KSLog.printException(TAG, e);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Always closes the progress dialog. Hiding the keyboard is best effort,
						// and any error from it is ignored.
						dialog.dismiss();
						try {
							KSUIUtil.hideKeyboard(MyInfoActivity.this);
						} catch (Exception e) {
						}
					}
				});
			}
		}
	}

	/**
	 * Maps a field name to its analytics event name. Unknown or empty names log nothing.
	 */
	private void addUmMob(String fieldName){
		if(!KSStringUtil.isEmpty(fieldName)){
			if("nickName".equals(fieldName)){
				umOnEvent("myinfo_changenickname");
			}else if("gender".equals(fieldName)){
				umOnEvent("myinfo_changegender");
			}else if("birthday".equals(fieldName)){
				umOnEvent("myinfo_changebirth");
			}else if("height".equals(fieldName)){
				umOnEvent("myinfo_changeheight");
			}else if("weight".equals(fieldName)){
				umOnEvent("myinfo_changeweight");
			}
		}
	}
	
	/**
	 * Bottom popup for choosing the avatar source. Its width fills the screen, and a tap outside
	 * closes it.
	 */
	public class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext) {
			View view = View.inflate(mContext, R.layout.popup_photo, null);
			setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
			setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			setOutsideTouchable(true);
			setContentView(view);
			update();
			Button bt1 = (Button) view.findViewById(R.id.buttonCamera);
			Button bt2 = (Button) view.findViewById(R.id.buttonPhoto);
			Button bt3 = (Button) view.findViewById(R.id.buttonCancle);
			bt1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each camera launch gets a fresh target file, saved in cameraFile so
					// onActivityResult, under request 300, can find the photo.
					cameraFile = new File(KSFileUtil.getCameraPath());
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
					startActivityForResult(intent, 300);
					dismiss();
				}
			});
			bt2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("class", MyInfoActivity.class);
					// The album picker is told to return to this activity and allow one image. Its
					// choice comes back through onNewIntent, not onActivityResult.
					data.put("number", 1);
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

	@Override
	public void doBack() {
		if(popupWindows.isShowing()){
			popupWindows.dismiss();
		}else{
			KSUIUtil.finishActivityForResult(this, null, 300);
		}
	}

	@Override
	public void onTurn() {
		KSLog.print(TAG, "onTurn");
	}
}

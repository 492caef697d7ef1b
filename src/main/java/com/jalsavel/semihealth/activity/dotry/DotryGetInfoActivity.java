/*
 * Collects gender, birth year, height and weight on one form, then opens the analysis screen.
 * initView finds the widgets and initData fills them from the inherited data map; each picker
 * dialog writes a display string into its field and the raw value into the field's tag, and those
 * tags are what later dialogs read back. validate stores gender as app data and, for a user from
 * getUser_2 with no lastHisId, saves and posts that user. doBack either finishes or, after
 * confirmation, closes every activity and clears stored login state.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.login.LoginLoginActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

/**
 * 资料
 * 
 */
public class DotryGetInfoActivity extends BaseActivity{

	/**
	 * Its checked id decides the gender code in validate and the default picker values for height
	 * and weight.
	 */
	private RadioGroup radioGroup;
	private RadioButton buttonBoy;
	private RadioButton buttonGirl;
	/**
	 * Text shows only the year; the tag keeps the full "year-month-day" string that showAgeDialog
	 * parses.
	 */
	private EditText textBirthday;
	private EditText textHeight;
	/**
	 * The tag holds "kilos-tenths", e.g. "65-3" while the text shows "65.3" plus the kg string.
	 */
	private EditText textWeight;
	
	/**
	 * Kept so finish can dismiss them and so a tap while one is showing reuses it instead of
	 * building another.
	 */
	private AlertDialog dialogBirthday;
	private AlertDialog dialogHeight;
	private AlertDialog dialogWeight;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//友盟统计-进入页面
		if (getUser_2() == null) {
			umOnEvent("getinfo_open_try");
		} else if (isHelp()) {
			umOnEvent("getinfo_open_help");
		} else {
			umOnEvent("getinfo_open_reg");
		}
		
		setContentView(R.layout.activity_dotry_getinfo);
		setTitle("填写资料");
		
		// initData writes into the views that initView looks up, so this order is required.
		this.initView();
		this.initData();
		
	}
	
	
	private void initView() {
		TextView textDesc = (TextView)this.findViewById(R.id.textDesc);
		if (this.isHelp()) {
			textDesc.setText(R.string.desc_getinfo_help);
		}
		
		this.radioGroup = (RadioGroup)this.findViewById(R.id.radioGroup);
		this.buttonBoy = (RadioButton)this.findViewById(R.id.buttonBoy);
		this.buttonGirl = (RadioButton)this.findViewById(R.id.buttonGirl);
		this.textBirthday = (EditText)this.findViewById(R.id.textBirthday);
		this.textHeight = (EditText)this.findViewById(R.id.textHeight);
		this.textWeight = (EditText)this.findViewById(R.id.textWeight);
		
		this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		        if (checkedId == R.id.buttonBoy) {
		        	buttonBoy.setTextColor(getResources().getColor(R.color.green));
		        	buttonGirl.setTextColor(getResources().getColor(R.color.comm_3e3e3e));
		        } else if (checkedId == R.id.buttonGirl) {
		        	buttonBoy.setTextColor(getResources().getColor(R.color.comm_3e3e3e));
		        	buttonGirl.setTextColor(getResources().getColor(R.color.green));
		        }
		    }
		});
		
		if (this.getUser_2() != null) {
			this.findViewById(R.id.buttonLogin).setVisibility(View.GONE);
		}
	}
	
	private void initData() {
		// In help mode, or with no data, the form stays empty and only user input fills it.
		if (this.data == null || KSStringUtil.getBoolean(this.data.get("isHelp"))) {
			return;
		}
		
		String gender = KSStringUtil.getString(this.data.get("gender"));
		String birthday = KSStringUtil.getString(this.data.get("birthday"));
		int height = KSStringUtil.getInt(this.data.get("height"));
		// The stored value is divided by 1000, e.g. 65300 becomes 65.3.
		float weight = KSStringUtil.getFloat(this.data.get("weight")) / 1000;
		
		if ("0".equals(gender)) {
			this.buttonBoy.setChecked(true);
		} else if ("1".equals(gender)) {
			this.buttonGirl.setChecked(true);
		}
		if (KSStringUtil.isNotEmpty(birthday)) {
			// Shows only the text before the first dash, e.g. "1990-5-12" shows "1990".
			this.textBirthday.setText(birthday.substring(0, birthday.indexOf("-")));
		} else {
			this.textBirthday.setText("");
		}
		// The full string is kept so the age dialog can reopen at the stored month and day.
		this.textBirthday.setTag(birthday);
		if (height != 0) {
			this.textHeight.setText(height + this.getString(R.string.comm_cm));
			this.textHeight.setTag("" + height);
		}
		if (weight != 0) {
			// Splits the float's decimal text, e.g. 65.3 gives "65" and "3", and a whole value
			// like 65.0 gives "65" and "0".
			List<String> ws = KSStringUtil.string2List("" + weight , "\\.");
			int w1 = KSStringUtil.getInt(ws.get(0));
			int w2 = KSStringUtil.getInt(ws.get(1));
			this.textWeight.setText(w1 + "."+ w2 + this.getString(R.string.comm_kg));
			// Same dash form that showWeightDialog parses and its confirm button writes.
			this.textWeight.setTag(w1 + "-" + w2);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Dialogs still attached to the finishing activity are closed here along with it.
		if (dialogBirthday != null) {
			dialogBirthday.dismiss();
		}
		if (dialogWeight != null) {
			dialogWeight.dismiss();
		}
		if (dialogHeight != null) {
			dialogHeight.dismiss();
		}
	}
	
	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.buttonConfirm:
			// Short-circuit order means notNetwork is only checked once validation has passed and
			// stored the gender.
			if (this.validate() && !notNetwork()) {
				//友盟统计-点击开始解析
				if (getUser_2() == null) {
					umOnEvent("getinfo_clickstart_try");
				} else if (isHelp()) {
					umOnEvent("getinfo_clickstart_help");
				} else {
					umOnEvent("getinfo_clickstart_reg");
				}
				
				openActivity(context, data, DotryAnalyseActivity.class);
			}
			break;
		case R.id.textBirthday:
			this.showAgeDialog();
			break;
		case R.id.textHeight:
			this.showHeightDialog();
			break;
		case R.id.textWeight:
			this.showWeightDialog();
			break;
		case R.id.buttonLogin:
			this.openActivity(context, null, LoginLoginActivity.class);
			break;
		default:
			break;
		}
	}
	
	private boolean validate(){
		int checkId = this.radioGroup.getCheckedRadioButtonId();
		
		StringBuilder sb = new StringBuilder();
		
		// Gender is the only required field; birthday, height and weight may stay empty.
		if (checkId == -1) {
			sb.append("先选择男女哦").append("\n");
		}
		
		if (sb.length() > 0) {
			// Drops the trailing newline, so the single message is shown without a blank line.
			String msg = sb.substring(0, sb.lastIndexOf("\n"));
			KSToast.showToastLong(this.context, msg);
			return false;
		}
		
		// "0" for boy and "1" for anything else, the same codes initData reads back.
		if (checkId == R.id.buttonBoy) {
			this.putAppData("gender", "0");
		} else {
			this.putAppData("gender", "1");
		}
		
		Map<String, Object> user = this.getUser_2();
		
		boolean isHelp = false;
		if (this.data != null) {
			isHelp = KSStringUtil.getBoolean(this.data.get("isHelp"));
		}
		// Help mode returns before the user record is touched.
		if (isHelp) {
			return true;
		}
		
		if (user != null) {
			String lastHisId = KSStringUtil.getString(user.get("lastHisId"));
			// Only a user without lastHisId gets the gender written in, saved locally, and every
			// entry posted as a string parameter; the null callback means the response is not
			// handled here.
			if (KSStringUtil.isEmpty(lastHisId)) {
				user.put("gender", this.getAppData("gender"));
				
				LocalFileImpl.getInstance().saveLoginUserInfo(context, user);
				
				RequestParams params = new RequestParams();
				for (String key : user.keySet()) {
					params.put(key, KSStringUtil.getString(user.get(key)));
				}
				KSHttp.post("/app/appuser/update.htm", params, null);
			}
		}
		
		return true;
	}
	
	private void initNumberPicker(NumberPicker numberPicker,int minValue,int maxValue,int value){
		numberPicker.setMinValue(minValue);
		numberPicker.setMaxValue(maxValue);
		numberPicker.setValue(value);
		numberPicker.setFocusable(true);
		numberPicker.setFocusableInTouchMode(true);
	}	
	
	private void showAgeDialog(){
		// A dismissed dialog is rebuilt, so its pickers start from the field's current tag.
		if (dialogBirthday == null || !dialogBirthday.isShowing()){
			
			final LayoutInflater inflater = LayoutInflater.from(this);
			final View customView = (View)inflater.inflate(
					R.layout.custom_pickerage_dialog, null);

			final NumberPicker picker1 = (NumberPicker)customView.findViewById(R.id.picker1);
			final NumberPicker picker2 = (NumberPicker)customView.findViewById(R.id.picker2);
			final NumberPicker picker3 = (NumberPicker)customView.findViewById(R.id.picker3);
			
			String tagValue = KSStringUtil.getString(textBirthday.getTag());
			RelativeLayout picker2Parent = (RelativeLayout)picker2.getParent();
			RelativeLayout picker3Parent = (RelativeLayout)picker3.getParent();
			// Month and day pickers are hidden but still read on confirm, so they keep the tag's
			// values or 1.
			picker2Parent.setVisibility(View.GONE);
			picker3Parent.setVisibility(View.GONE);
			
			// The year picker's upper bound is the current year.
			int year = KSStringUtil.getInt(KSStringUtil.getCurrentYear());
			if (KSStringUtil.isEmpty(tagValue)) {
				// With no tag the year starts at 1990 within 1920 to the current year.
				initNumberPicker(picker1,1920,year,1990);
				initNumberPicker(picker2,1,12,1);
				initNumberPicker(picker3,1,31,1);
			} else {
				// A tag like "1990-5-12" sets the pickers to 1990, 5 and 12; it must hold three
				// dash-separated parts.
				List<String> list = KSStringUtil.string2List(tagValue, "-");
				initNumberPicker(picker1,1920,year,KSStringUtil.getInt(list.get(0)));
				initNumberPicker(picker2,1,12,KSStringUtil.getInt(list.get(1)));
				initNumberPicker(picker3,1,31,KSStringUtil.getInt(list.get(2)));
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
					
					// Both dates are built at midnight, so choosing today's year with the hidden
					// defaults 1 and 1 is not after today and is accepted.
					Date date = KSStringUtil.stringToDate(year + "-" + month + "-" + day + " 00:00:00");
					Date nDate = KSStringUtil.stringToDate(nYear + "-" + nMarch + "-" + nDay + " 00:00:00");
					
					// A date that fails to parse is null and is accepted like a past date.
					if (date != null && date.after(nDate)) {
						KSToast.showToast(context, "未来的日子不可选择");
					} else {
						String value = year + "-" + month + "-" + day;
						textBirthday.setText("" + year);
						// Text gets just the year while the tag keeps all three parts, matching
						// initData.
						textBirthday.setTag(value);
					}
				}
			});
			builder.setNegativeButton(R.string.comm_cancle, null);
			dialogBirthday = builder.create();
		}
		dialogBirthday.show();
	}
	
	
	private void showHeightDialog(){
		if (dialogHeight == null || !dialogHeight.isShowing()){
			final LayoutInflater inflater = LayoutInflater.from(this);
			final View customView = (View)inflater.inflate(
					R.layout.custom_pickerheight_dialog, null);
			final NumberPicker picker1 = (NumberPicker)customView.findViewById(R.id.picker1);

			Object tagValue = this.textHeight.getTag();
			// With no tag, the default is 170 cm when boy is checked and 160 otherwise, both
			// within 50 to 250.
			if (tagValue == null) {
				if (radioGroup.getCheckedRadioButtonId() == R.id.buttonBoy) {
					initNumberPicker(picker1,50,250,170);	
				} else {
					initNumberPicker(picker1,50,250,160);
				}
			} else {
				// The tag is the plain number string written by initData or the confirm button.
				initNumberPicker(picker1,50,250,KSStringUtil.getInt(tagValue));
			} 
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.comm_height);
			builder.setView(customView);
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int height = picker1.getValue();
					textHeight.setText(height + getString(R.string.comm_cm));
					textHeight.setTag("" + height);
				}
			});
			builder.setNegativeButton(R.string.comm_cancle, null);
			dialogHeight = builder.create();
		}
		dialogHeight.show();
	}
	
	private void showWeightDialog(){
		if (dialogWeight == null || !dialogWeight.isShowing()){
			final LayoutInflater inflater = LayoutInflater.from(this);
			final View customView = (View)inflater.inflate(
					R.layout.custom_pickerweight_dialog, null);

			final NumberPicker picker1 = (NumberPicker)customView.findViewById(R.id.picker1);
			final NumberPicker picker2 = (NumberPicker)customView.findViewById(R.id.picker2);
			
			Object tagValue = this.textWeight.getTag();
			if (tagValue == null) {
				// Without a tag, whole kilos start at 65 for boy or 50 otherwise within 10 to 200,
				// and tenths start at 0 within 0 to 9.
				if (radioGroup.getCheckedRadioButtonId() == R.id.buttonBoy) {
					initNumberPicker(picker1,10,200,65);	
				} else {
					initNumberPicker(picker1,10,200,50);
				}
				initNumberPicker(picker2,0,9,0);
			} else {
				// A tag like "65-3" sets the pickers to 65 and 3.
				List<String> list = KSStringUtil.string2List((String) tagValue, "-");
				initNumberPicker(picker1,10,200,KSStringUtil.getInt(list.get(0)));
				initNumberPicker(picker2,0,9,KSStringUtil.getInt(list.get(1)));
			} 
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.comm_weight);
			builder.setView(customView);
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int weight = picker1.getValue();
					int point = picker2.getValue();
					// Picks 65 and 3 give the text "65.3" plus the kg string and the tag "65-3".
					textWeight.setText(weight + "." + point + getString(R.string.comm_kg));
					textWeight.setTag( weight + "-" + point);
				}
			});
			builder.setNegativeButton(R.string.comm_cancle, null);
			dialogWeight = builder.create();
		}
		dialogWeight.show();
	}
	
	@Override
	public void doBack() {
		//友盟统计-点击返回
		if (getUser_2() == null) {
			// Same three-way event choice as in onCreate, with a missing user checked first.
			umOnEvent("getinfo_clickback_try");
		} else if (isHelp()) {
			umOnEvent("getinfo_clickback_help");
		} else {
			umOnEvent("getinfo_clickback_reg");
		}
		
		// without data, leave without asking
		boolean isLogin = true;
		if (this.data !=null) {
			isLogin = KSStringUtil.getBoolean(this.data.get("isHelp"));
		}
		
		if (isLogin) {
			this.finish();
		} else {
			// Confirming closes all activities through KSActivityManager, blanks loginUid and
			// loginPlatform, and deletes the stored login user and last result.
			AlertDialog.Builder builder = this.newConfirmDialog("确定不体检了吗？");
			builder.setPositiveButton(R.string.comm_confirm, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							KSActivityManager.getInstance().finishAll();
							SharedPrefsSysUtil.putValue(context, "loginUid", "");
							SharedPrefsSysUtil.putValue(context, "loginPlatform", "");
							LocalFileImpl.getInstance().delLoginUserInfo(context);
							LocalFileImpl.getInstance().delLastResult(context);
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
}

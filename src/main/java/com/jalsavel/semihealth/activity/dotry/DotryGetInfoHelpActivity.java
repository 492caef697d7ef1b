/*
 * Collects the gender of the person a test is taken for, then moves on to the analysis screen.
 * onCreate titles the screen from the passed-in data. initView wires the gender radio group, and
 * initData preselects a gender and hides the gender row for exam types 3 and 4. Taps on the
 * birthday, height and weight fields open number-picker dialogs that write the chosen value into
 * the field text and into a tag string, which the next opening reads to restore the picker.
 * Confirm runs validate, which stores the gender in app data and in a local record chosen by exam
 * type, then finishes and opens DotryAnalyseActivity with the same data.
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
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

public class DotryGetInfoHelpActivity extends BaseActivity {
    private RadioGroup radioGroup;
    private RadioButton buttonBoy;
    private RadioButton buttonGirl;
    private EditText textBirthday;
    private EditText textHeight;
    private EditText textWeight;

    /**
     * Kept so each dialog can be dismissed in finish, and so a dialog that is still showing is
     * shown again rather than rebuilt.
     */
    private AlertDialog dialogBirthday;
    private AlertDialog dialogWeight;
    private AlertDialog dialogHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        umOnEvent("getinfo_open_help");
        setContentView(R.layout.activity_dotry_getinfo);
        String title = KSStringUtil.getString(data.get("title"));
        setTitle(title + "资料");
        initView();
        initData();
    }

    private void initView() {
        TextView textDesc = (TextView) findViewById(R.id.textDesc);
        textDesc.setText(R.string.desc_getinfo_help);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        buttonBoy = (RadioButton) findViewById(R.id.buttonBoy);
        buttonGirl = (RadioButton) findViewById(R.id.buttonGirl);
        textBirthday = (EditText) findViewById(R.id.textBirthday);
        textHeight = (EditText) findViewById(R.id.textHeight);
        textWeight = (EditText) findViewById(R.id.textWeight);

        // Colors the checked option green and resets the other to the default text color. It is
        // set before initData runs, so the preselected gender is colored too.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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

        // This screen only proceeds through the confirm button, so the layout's login button is
        // hidden.
        findViewById(R.id.buttonLogin).setVisibility(View.GONE);
    }

    private void initData() {
        if (data != null) {
            int helpType = KSStringUtil.getInt(data.get("examType"));
            // For exam types 3 and 4 the gender row is hidden, so the gender comes only from the
            // "gender" entry preselected below.
            if (helpType == 3 || helpType == 4) {
                findViewById(R.id.layoutGender).setVisibility(View.GONE);
            }
            String gender = KSStringUtil.getString(data.get("gender"));
            // "0" checks the boy button and "1" the girl button; any other value leaves both
            // unchecked, which validate then rejects.
            if ("0".equals(gender)) {
                buttonBoy.setChecked(true);
            } else if ("1".equals(gender)) {
                buttonGirl.setChecked(true);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Dialogs are dismissed as the activity finishes so none stays attached to a window that
        // is going away.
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
        // Routes taps by view id: the three input fields open their picker dialogs and the confirm
        // button proceeds.
        switch (view.getId()) {
            case R.id.textBirthday:
                showAgeDialog();
                break;
            case R.id.textHeight:
                showHeightDialog();
                break;
            case R.id.textWeight:
                showWeightDialog();
                break;
            case R.id.buttonConfirm:
                // Proceeds only when validation passes and notNetwork() returns false; this screen
                // finishes first, and the analysis screen receives the same data map.
                if (validate() && !notNetwork()) {
                    umOnEvent("getinfo_clickstart_help");
                    finish();
                    openActivity(context, data, DotryAnalyseActivity.class);
                }
                break;
        }
    }

    /**
     * Checks only the gender selection. Messages are collected one per line in sb. When sb is
     * empty the gender is saved and true is returned; otherwise the text, minus its final newline,
     * is shown as a long toast and false is returned.
     */
    private boolean validate() {
        boolean vr = false;
        int checkId = radioGroup.getCheckedRadioButtonId();
        StringBuilder sb = new StringBuilder();
        if (checkId == -1) {
            sb.append("先选择男女哦\n");
        }
        if (sb.length() == 0) {
            if (checkId == R.id.buttonBoy) {
                // Any checked id other than the boy button is stored as "1".
                putAppData("gender", "0");
            } else {
                putAppData("gender", "1");
            }

            // The record holds only the gender. Type 2 goes to saveDotryInfoOther, 3 to
            // saveDotryInfoFather and 4 to saveDotryInfoMother; other types save nothing locally
            // but still pass.
            Map<String, Object> user = new HashMap<String, Object>();
            user.put("gender", getAppData("gender"));

            int helpType = KSStringUtil.getInt(data.get("examType"));
            switch (helpType) {
                case 2:
                    LocalFileImpl.getInstance().saveDotryInfoOther(context, user);
                    break;
                case 3://父
                    LocalFileImpl.getInstance().saveDotryInfoFather(context, user);
                    break;
                case 4://母
                    LocalFileImpl.getInstance().saveDotryInfoMother(context, user);
                    break;
            }
            vr = true;
        } else {
            String msg = sb.substring(0, sb.lastIndexOf("\n"));
            KSToast.showToastLong(context, msg);
        }
        return vr;
    }

    /**
     * The range is set before the value, so the value is applied against the new bounds.
     */
    private void initNumberPicker(NumberPicker picker, int min, int max, int value) {
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);
    }

    private void showAgeDialog() {
        // A new dialog is built unless the previous one is still showing, so each fresh opening
        // starts from the latest tag value.
        if (dialogBirthday == null || !dialogBirthday.isShowing()) {
            View customView = LayoutInflater.from(this).inflate(R.layout.custom_pickerage_dialog, null);
            final NumberPicker picker1 = (NumberPicker) customView.findViewById(R.id.picker1);
            final NumberPicker picker2 = (NumberPicker) customView.findViewById(R.id.picker2);
            final NumberPicker picker3 = (NumberPicker) customView.findViewById(R.id.picker3);
            String tagValue = KSStringUtil.getString(textBirthday.getTag());

            // Month and day pickers are hidden, so only the year is chosen. Month and day keep
            // their initial values: 1 and 1, or those parsed from the tag.
            RelativeLayout picker2Parent = (RelativeLayout) picker2.getParent();
            RelativeLayout picker3Parent = (RelativeLayout) picker3.getParent();
            picker2Parent.setVisibility(View.GONE);
            picker3Parent.setVisibility(View.GONE);

            // The year picker spans 1920 to the current year, so a later year cannot be picked.
            int year = KSStringUtil.getInt(KSStringUtil.getCurrentYear());
            // With no stored date, the starting year depends on exam type: 1990 for type 2, and
            // 1967 for types 3 and 4.
            if (KSStringUtil.isEmpty(tagValue)) {
                int helpType = KSStringUtil.getInt(data.get("examType"));
                switch (helpType) {
                    case 2:
                        initNumberPicker(picker1, 1920, year, 1990);
                        break;
                    case 3://父
                        initNumberPicker(picker1, 1920, year, 1967);
                        break;
                    case 4://母
                        initNumberPicker(picker1, 1920, year, 1967);
                        break;
                }
                initNumberPicker(picker2, 1, 12, 1);
                initNumberPicker(picker3, 1, 31, 1);
            } else {
                // The tag has the form year-month-day, e.g. "1985-1-1", and is split on "-" into
                // the three picker values.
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

                    // The chosen date and today are both built as midnight date strings, so the
                    // time of day does not matter. For example, the current year with month 1 and
                    // day 1 is never after today.
                    Calendar c = Calendar.getInstance();
                    int nYear = c.get(Calendar.YEAR);
                    int nMarch = c.get(Calendar.MONTH) + 1;
                    int nDay = c.get(Calendar.DATE);
                    Date date = KSStringUtil.stringToDate(year + "-" + month + "-" + day + " 00:00:00");
                    Date nDate = KSStringUtil.stringToDate(nYear + "-" + nMarch + "-" + nDay + " 00:00:00");

                    // If the chosen date string does not parse, the check is skipped and the value
                    // is accepted.
                    if (date != null && date.after(nDate)) {
                        KSToast.showToast(context, "未来的日子不可选择");
                    } else {
                        // The field shows only the year, while the tag keeps the full date for the
                        // next opening.
                        String value = year + "-" + month + "-" + day;
                        textBirthday.setText(year + "");
                        textBirthday.setTag(value);
                    }
                }
            });
            builder.setNegativeButton(R.string.comm_cancle, null);
            dialogBirthday = builder.create();
        }
        dialogBirthday.show();
    }

    private void showHeightDialog() {
        if (dialogHeight == null || !dialogHeight.isShowing()) {
            View customView = LayoutInflater.from(this).inflate(R.layout.custom_pickerheight_dialog, null);
            final NumberPicker picker1 = (NumberPicker) customView.findViewById(R.id.picker1);

            Object tagValue = textHeight.getTag();
            // With no stored height the picker starts at 170 for the boy button, and at 160
            // otherwise, including when no gender is chosen. The range is 50 to 250.
            if (tagValue == null) {
                int checkId = radioGroup.getCheckedRadioButtonId();
                if (checkId == R.id.buttonBoy) {
                    initNumberPicker(picker1, 50, 250, 170);
                } else {
                    initNumberPicker(picker1, 50, 250, 160);
                }
            } else {
                initNumberPicker(picker1, 50, 250, KSStringUtil.getInt(tagValue));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.comm_height);
            builder.setView(customView);
            builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    int height = picker1.getValue();
                    // The text shows the number with the cm unit string. The tag keeps the bare
                    // number, e.g. "172", which is read back on the next opening.
                    textHeight.setText(height + getString(R.string.comm_cm));
                    textHeight.setTag(height + "");
                }
            });
            builder.setNegativeButton(R.string.comm_cancle, null);
            dialogHeight = builder.create();
        }
        dialogHeight.show();
    }

    private void showWeightDialog() {
        if (dialogWeight == null || !dialogWeight.isShowing()) {
            View customView = LayoutInflater.from(this).inflate(R.layout.custom_pickerweight_dialog, null);
            final NumberPicker picker1 = (NumberPicker) customView.findViewById(R.id.picker1);
            final NumberPicker picker2 = (NumberPicker) customView.findViewById(R.id.picker2);

            Object tagValue = textWeight.getTag();
            // Weight is picked as a whole part from 10 to 200 plus one decimal digit from 0 to 9.
            // It starts at 65.0 for the boy button and at 50.0 otherwise.
            if (tagValue == null) {
                int checkId = radioGroup.getCheckedRadioButtonId();
                if (checkId == R.id.buttonBoy) {
                    initNumberPicker(picker1, 10, 200, 65);
                } else {
                    initNumberPicker(picker1, 10, 200, 50);
                }
                initNumberPicker(picker2, 0, 9, 0);
            } else {
                // The tag has the form whole-digit; e.g. "65-5" restores 65 and 5.
                List<String> list = KSStringUtil.string2List((String) tagValue, "-");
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
                    // A choice of 65 and 5 is shown as "65.5" plus the kg unit string and stored
                    // as "65-5".
                    textWeight.setText(weight + "." + point + getString(R.string.comm_kg));
                    textWeight.setTag(weight + "-" + point);
                }
            });
            builder.setNegativeButton(R.string.comm_cancle, null);
            dialogWeight = builder.create();
        }

        dialogWeight.show();
    }

    @Override
    public void doBack() {
        // Logs the back event, then finishes, which also dismisses any open dialog.
        umOnEvent("getinfo_clickback_help");
        finish();
    }
}

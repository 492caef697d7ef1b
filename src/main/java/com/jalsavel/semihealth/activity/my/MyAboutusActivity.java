/*
 * Builds the about screen: a version label, a website line with tappable links, and rows created
 * in code, one that opens the disclaimer and one that checks for updates. onCreate must call
 * addListener before initContentLine, because each row is handed the listener field when it is
 * built, and a still-null field would give the rows no handler. Each row carries its title string
 * resource id as its tag, and the shared listener switches on that id to decide what a tap does.
 */
package com.jalsavel.semihealth.activity.my;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSWebActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

import java.util.HashMap;
import java.util.Map;

public class MyAboutusActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_aboutus);

		setTitle(getString(R.string.myself_about));

		addListener();

		TextView versionTxv = (TextView) findViewById(R.id.version);
		// The label is the app_version string resource with a "v" prefix.
		versionTxv.setText("v" + getString(R.string.app_version));
		
		TextView siteTxv=(TextView) findViewById(R.id.site);
		// The website string is parsed as HTML, and LinkMovementMethod makes the links in it
		// respond to taps.
		siteTxv.setText(Html.fromHtml(getString(R.string.help_aboutus_website)));
		siteTxv.setMovementMethod(LinkMovementMethod.getInstance());

		initContentLine();
	}

	private void initContentLine() {
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.content);

		addSettingLineView(contentLayout, R.string.help_disclaimer); // 免责声明
		// 检查版本更新
		addSettingLineViewUpdate(contentLayout, R.string.help_checkUpdate);

	}

	/**
	 * 检查版本更新
	 */
	private void addSettingLineViewUpdate(LinearLayout baseLayout, int titleResId) {
		// Unlike the plain rows, this row ends in a status text instead of an arrow, and that text
		// starts as the latest-version string.
		LinearLayout lineLayout = newLinearLayout(this);
		lineLayout.setTag(titleResId);
		lineLayout.setOnClickListener(listener);

		TextView titleTxv = newTitleText(this, titleResId);
		lineLayout.addView(titleTxv);

		TextView newsver = newTitleNumText(this, getResources().getString(R.string.comm_newsversion));
		lineLayout.addView(newsver);

		baseLayout.addView(lineLayout);

		baseLayout.addView(newLine(this));

		// 0 有更新
		// 1 已是最新版本
		int update = setUpdateStatus(context, newsver);
		// A result of 0 turns the label into the comm_new badge with white text, padding and a
		// button background; 1 sets the latest-version text again; any other value keeps the
		// current text.
		if (update == 0) {
			newsver.setText(getResources().getString(R.string.comm_new));
			newsver.setTextColor(getResources().getColor(R.color.white));
			newsver.setPadding(KSUIUtil.dip2px(context, 5), KSUIUtil.dip2px(context, 2),
					KSUIUtil.dip2px(context, 5), KSUIUtil.dip2px(context, 2));
			newsver.setBackgroundResource(R.drawable.selector_logout_normal);
		} else if (update == 1) {
			newsver.setText(getResources().getString(R.string.comm_newsversion));

		}

	}

	/**
	 * This overload always adds a divider after the row.
	 */
	protected void addSettingLineView(LinearLayout baseLayout, int titleResId) {
		addSettingLineView(baseLayout, titleResId, false);
	}

	/**
	 * Passing isNet as true leaves out the divider below the row.
	 */
	protected void addSettingLineView(LinearLayout baseLayout, int titleResId, boolean isNet) {

		LinearLayout lineLayout = newLinearLayout(this);
		lineLayout.setTag(titleResId);
		lineLayout.setOnClickListener(listener);

		TextView titleTxv = newTitleText(this, titleResId);
		lineLayout.addView(titleTxv);

		ImageView gotoImg = newGotoIcon(this);
		lineLayout.addView(gotoImg);

		baseLayout.addView(lineLayout);

		if (!isNet)
			baseLayout.addView(newLine(this));
	}

	/**
	 * Row container: horizontal and vertically centred, with 5 dp padding and at least 50 dp tall;
	 * dip2px converts the dp sizes to pixels.
	 */
	protected LinearLayout newLinearLayout(Context context) {
		LinearLayout linear = new LinearLayout(context);
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linear.setLayoutParams(param);
		linear.setGravity(Gravity.CENTER_VERTICAL);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		int padding = KSUIUtil.dip2px(context, 5);
		linear.setPadding(padding, padding, padding, padding);
		linear.setBackgroundResource(R.drawable.setting_line_bg);
		linear.setMinimumHeight(KSUIUtil.dip2px(context, 50));
		return linear;
	}

	protected TextView newTitleText(Context context, int titleResId) {
		return newTitleText(context, titleResId, 0);
	}

	/**
	 * A zero width with weight 1 lets the title take all the space its siblings leave, which
	 * pushes the status text or arrow to the right edge; a non-zero width still gets weight 1.
	 */
	protected TextView newTitleText(Context context, int titleResId, int width) {
		TextView titleText = new TextView(context);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		param.leftMargin = KSUIUtil.dip2px(context, 10);
		param.weight = 1.0f;
		titleText.setLayoutParams(param);
		titleText.setTextColor(context.getResources().getColor(R.color.listitem_title));
		titleText.setTextSize(16f);
		titleText.setText(getString(titleResId));
		return titleText;
	}

	protected TextView newTitleNumText(Context context, String text) {
		TextView numText = new TextView(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param.rightMargin = KSUIUtil.dip2px(context, 20);
		numText.setLayoutParams(param);
		numText.setTextColor(Color.GRAY);
		numText.setTextSize(12f);
		numText.setText(text);
		return numText;
	}

	/**
	 * Divider one pixel high, inset 15 dp from the left.
	 */
	protected View newLine(Context context) {
		View lineView = new View(context);
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		parms.leftMargin = KSUIUtil.dip2px(context, 15);
		lineView.setLayoutParams(parms);
		lineView.setBackgroundResource(R.drawable.shape_line);
		return lineView;
	}

	protected ImageView newGotoIcon(Context context) {
		ImageView gotoImg = new ImageView(this);
		int imgSize = KSUIUtil.dip2px(context, 12);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(imgSize, imgSize);
		param.rightMargin = KSUIUtil.dip2px(context, 10);
		gotoImg.setLayoutParams(param);
		gotoImg.setImageResource(R.drawable.discover_arrow);
		return gotoImg;
	}

	/**
	 * One listener shared by every row and created by addListener.
	 */
	protected OnClickListener listener;

	protected void addListener() {
		// The null check stops repeated calls from replacing the instance already given to rows.
		if (listener == null) {
			listener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag holds the title resource id set when the row was built, so it also
					// serves as the action key.
					int resId = KSStringUtil.getInt(v.getTag());
					String title = getString(resId);
					KSLog.print("系统设置-点击：" + title);
					switch (resId) {
					case R.string.help_disclaimer:
						openActivity(context, null, MyDisclaimerActivity.class);
						break;
					case R.string.help_checkUpdate:
						// 增加友盟统计点
						umOnEvent("about_update");

						KSLog.print("系统设置-点击 111 ： " + resId);

						// The callback is registered before update starts so that this check's
						// result reaches onUpdateReturned: Yes shows the update dialog, No shows
						// the latest-version toast, and other statuses do nothing.
						UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

							@Override
							public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
								KSLog.print("系统设置-点击 222  ： " + updateStatus);
								switch (updateStatus) {
								case UpdateStatus.Yes: // has update
									UmengUpdateAgent.showUpdateDialog(context, updateInfo);
									break;
								case UpdateStatus.No: // has no update
									KSToast.showToast(context, getString(R.string.comm_newsversion));
									break;
								default:
									break;
								}
							}
						});
						UmengUpdateAgent.update(context);
						break;
					// help_newFeature only shows a not-implemented hint; help_service opens
					// KSWebActivity with the tapped row's title and a fixed page address.
					case R.string.help_newFeature:
						KSToast.showToast(context, getString(R.string.hint_norealize));
						break;
					case R.string.help_service:
						Map<String, Object> dat = new HashMap<String, Object>();
						dat.put("title", title);
						dat.put("url", "http://service.example:83/service.html");
						openActivity(context, dat, KSWebActivity.class);
						break;
					}
				}

			};
		}

	}

}

/*
 * Shows a therapy task item's detail screen and lets the user record today's completion. The
 * screen has a header image, point and day counters, and a swipeable detail/reply pager whose two
 * fragments both get the item's itemId. onCreate builds the views first, then reads the item and
 * the point counters from the inherited data map. resetData sets the button by comparing today's
 * date with lastDate. doTask posts the completion, bumps the local counters, merges the server
 * result into data, redraws, updates the stored user points and sends refresh broadcasts.
 */
package com.jalsavel.semihealth.activity.plan;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.BaseFragmentAdapter;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSDialogMoneyTask;
import com.jalsavel.semihealth.fragment.PlanDetailFragment;
import com.jalsavel.semihealth.fragment.PlanReplyFragment;
import com.jalsavel.semihealth.local.LocalFileImpl;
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
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 任务执行--课程详情
 */
public class PlanDoDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	/* 显示tab:说明、评价 */
	private static final int INDEX_DETAIL = 0;
	/**
	 * Tab indexes double as pager positions; they must match the order of the fragment list built
	 * in initView (detail first, reply second).
	 */
	private static final int INDEX_REPLY = 1;

	private PlanDetailFragment fragmentDetail;
	private PlanReplyFragment fragmentReply;

	private BaseFragmentAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private UnderlinePageIndicator mIndicator;
	private RadioButton tabDetail, tabReply;
	/**
	 * Holds the last selected page; onPageSelected reads it to restore the old tab's colour before
	 * it is overwritten.
	 */
	private int curIndex;
	private ImageView imageView;
	private TextView textPoint, textDays;
	private Button buttonConfirm;

	/**
	 * Seeded once from data in initData; after a successful completion doTask increments them
	 * locally instead of re-reading them.
	 */
	private int addPoint, progressPoint, finishTimes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_do_detail);
		setTitle("任务详情");
		// The right-hand action bar text is prepared but kept hidden; actionBarClick hides it
		// again after use.
		this.setItemRightText("取消");
		this.hideItemRightText();
		// initView must run first: initData passes itemId to the fragments and writes to
		// textPoint, textDays and buttonConfirm.
		initView();
		initData();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		tabDetail = (RadioButton) findViewById(R.id.tabPlanDetail);
		tabReply = (RadioButton) findViewById(R.id.tabPlanReply);
		fragmentDetail = new PlanDetailFragment();
		fragmentReply = new PlanReplyFragment();
		List<BaseFragment> datas = new ArrayList<BaseFragment>();
		datas.add(fragmentDetail);
		datas.add(fragmentReply);
		mPagerAdapter = new BaseFragmentAdapter(getSupportFragmentManager(), datas);
		this.mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		this.mViewPager = (ViewPager) findViewById(R.id.viewPager);
		this.mViewPager.setAdapter(mPagerAdapter);
		this.mIndicator.setViewPager(mViewPager);
		this.mIndicator.setFades(false);
		// The listener goes on the indicator because setViewPager makes the indicator the pager's
		// own change listener, and the indicator forwards events to this one.
		this.mIndicator.setOnPageChangeListener(this);
		this.imageView = (ImageView) this.findViewById(R.id.imageView);
		this.textPoint = (TextView) this.findViewById(R.id.textPoint);
		this.textDays = (TextView) this.findViewById(R.id.textDays);
		this.buttonConfirm = (Button) this.findViewById(R.id.buttonConfirm);
		// The screen opens on the reply tab, and its radio button is highlighted directly.
		curIndex = INDEX_REPLY;
		this.setTabOnSelected(tabReply);
		this.mViewPager.setCurrentItem(curIndex);
	}

	private void initData() {
		// data must contain a "phyItem" map; if it is absent, item is null and reading itemId
		// throws.
		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>) data.get("phyItem");
		// 设置数据
		String itemId = KSStringUtil.getString(item.get("itemId"));
		this.fragmentDetail.setItemId(itemId);
		this.fragmentReply.setItemId(itemId);
		// 显示图片
		String url = KSStringUtil.getString(item.get("itemPic"));
		ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(url), this.imageView, KSUIUtil.getDisplayImageOptions(R.drawable.banner_dotask),
			new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// When the bitmap loads, it is also set as the view's background, and any
					// exception from this is dropped.
					if (null != loadedImage) {
						try {
							ImageView imageView = (ImageView) view;
							imageView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), loadedImage));
						} catch (Exception e) {
						}
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		addPoint = KSStringUtil.getInt(data.get("addPoint"));
		progressPoint = KSStringUtil.getInt(data.get("progressPoint"));
		finishTimes = KSStringUtil.getInt(data.get("finishTimes"));
		this.resetData();
	}

	private void resetData() {
		// Only the first ten characters of a non-empty lastDate are compared with curDate as plain
		// strings, so both must use the same date layout; a non-empty lastDate shorter than ten
		// characters makes substring throw.
		String curDate = KSStringUtil.getDatyStr(new Date());
		String lastDate = KSStringUtil.getString(data.get("lastDate"));
		if (KSStringUtil.isNotEmpty(lastDate)) {
			lastDate = lastDate.substring(0, 10);
		}
		// Same day: the button shows today as done and is disabled, and the running total is
		// shown. Otherwise the button is left as it is and the points still available are shown.
		if (curDate.equals(lastDate)) {
			this.textPoint.setText("已累计积分 " + progressPoint);
			this.buttonConfirm.setText("今日已完成");
			this.buttonConfirm.setEnabled(false);
			this.buttonConfirm.setBackgroundResource(R.drawable.sel_button_blue_circle);
		} else {
			this.textPoint.setText("可获得积分 " + addPoint);
		}
		this.textDays.setText("已完成天数 " + finishTimes);
	}

	public void autoRefresh() {
		// The Handler posts to the calling thread's looper. The visible fragment reloads 150 ms
		// later; unknown indexes post nothing.
		Handler handler = new Handler();
		switch (curIndex) {
		case INDEX_DETAIL:
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fragmentDetail.loadData();
				}
			}, 150);
			break;
		case INDEX_REPLY:
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fragmentReply.loadData();
				}
			}, 150);
			break;
		}
	}

	/**
	 * This only checks and colours the new tab; clearing the previous tab's colour is done in
	 * onPageSelected.
	 */
	private void setTabOnSelected(RadioButton button) {
		if (null != button) {
			button.setChecked(true);
			button.setTextColor(this.getResources().getColor(R.color.tab_textcolor_on));
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Example: moving from detail (0) to reply (1) gives tabDetail tab_textcolor and tabReply
		// tab_textcolor_on, sets curIndex to 1, then reloads fragmentReply after 150 ms.
		RadioButton select = null;
		if (curIndex == INDEX_DETAIL) {
			select = tabDetail;
		} else if (curIndex == INDEX_REPLY) {
			select = tabReply;
		}
		if (null != select) {
			select.setTextColor(getResources().getColor(R.color.tab_textcolor));
		}
		curIndex = arg0;
		if (arg0 == INDEX_DETAIL) {
			select = tabDetail;
		} else if (arg0 == INDEX_REPLY) {
			select = tabReply;
		}
		if (null != select) {
			this.setTabOnSelected(select);
		}
		this.mViewPager.performClick();
		this.autoRefresh();
	}

	@Override
	public void actionBarClick(View button) {
		// For the right-hand text, the reply fragment resets its edit view before the text is
		// hidden again; every id then goes on to the base handler.
		switch (button.getId()) {
		case R.id.barItemRightText:
			// 隐藏右上角的按钮
			this.fragmentReply.initReplayEditView();
			this.hideItemRightText();
			break;
		}
		super.actionBarClick(button);

	}

	public void tabClickHandler(View button) {
		// An unknown view id falls back to 0, the detail page.
		int index = 0;
		int id = button.getId();
		if (id == R.id.tabPlanDetail) {
			index = INDEX_DETAIL;
		} else if (id == R.id.tabPlanReply) {
			index = INDEX_REPLY;
		}
		this.mViewPager.setCurrentItem(index);
		curIndex = index;
	}

	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.buttonConfirm://完成按钮
			this.doTask();
			break;
		}
	}

	/* 任务执行 */
	private void doTask() {
		if (this.notNetwork()) {
			return;
		}
		this.umOnEvent("plan_doplan");
		String taskId = KSStringUtil.getString(data.get("taskId"));
		RequestParams params = new RequestParams();
		params.put("taskId", taskId);
		// canChallenge chooses which of the two completion endpoints receives the taskId.
		String path = KSStringUtil.getBoolean(data.get("canChallenge")) ? "/liliao/finishOneTime.htm" : "/liliao/finishOneTimeNotChallenge.htm";
		KSHttp.post(path, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("理疗中心==任务执行object:" + response);
					Map<String, Object> result = KSJson.toMap(response);
					int statusCode0 = KSStringUtil.getInt(result.get("statusCode"));
					// Only statusCode 8 takes the success path. Any other code shows the server's
					// msg, or a message looked up from the code when msg is empty.
					if (statusCode0 == 8) {
						@SuppressWarnings("unchecked")
						Map<String, Object> result0 = (Map<String, Object>) result.get("result");
						if (null != result0) {
							// Example: finishTimes 4, progressPoint 30 and addPoint 10 become 5
							// and 40 before the server result is merged.
							finishTimes++;
							progressPoint += addPoint;
							// phyItem is removed from the result so the merge keeps the existing
							// item map that is read just below.
							result0.remove("phyItem");
							data.putAll(result0);
							// days is the server's finishTimes after the merge; the dialog's last
							// argument is true only when the local count differs from it.
							int days = KSStringUtil.getInt(data.get("finishTimes"));
							resetData();
							@SuppressWarnings("unchecked")
							Map<String, Object> item = (Map<String, Object>) data.get("phyItem");
							int basePoint = KSStringUtil.getInt(item.get("basePoint"));
							new KSDialogMoneyTask(context, basePoint, finishTimes, addPoint, finishTimes != days).show();
							// 更新本地保存的用户积分
							Map<String, Object> userInfo = LocalFileImpl.getInstance().getLoginUserInfo(context);
							int userPoint = KSStringUtil.getInt(userInfo.get("userPoint"));
							userInfo.put("userPoint", (userPoint + addPoint));
							LocalFileImpl.getInstance().saveLoginUserInfo(context, userInfo);
							KSUIUtil.sendBroadcast(context, "myself_refresh", null);

						}
					} else {
						String msg = KSStringUtil.getString(result.get("msg"));
						if (KSStringUtil.isEmpty(msg)) {
							KSToast.showErrorMessage(context, statusCode0);
						} else {
							KSToast.showToast(context, msg);
						}
					}
				} catch (Exception e) {
					KSLog.printException("理疗中心==任务执行出错", e);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after success or failure, so the "plan_refreshindex" broadcast
				// goes out for every request that was sent.
				KSUIUtil.sendBroadcast(context, "plan_refreshindex", null);
			}
		});
	}
}

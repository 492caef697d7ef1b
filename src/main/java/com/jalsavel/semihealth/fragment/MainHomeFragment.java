/*
 * Drives the home or result screen for a health check, showing the last saved or passed-in result
 * as an animated arc, four summary cards and a tip line. The host calls setResultData and setHelp
 * before onActivityCreated, which runs initView and then initData. initView binds the views, wires
 * the clicks for one of three hosts (guest result, help result or main screen) and fills the card
 * labels. initData picks a result, sets the tip and button, and derives the arc target in
 * initProgressData. startProgress then lowers the arc one step per timer tick until it reaches
 * that target.
 */
package com.jalsavel.semihealth.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.discover.DiscoverFamilyActivity;
import com.jalsavel.semihealth.activity.discover.DiscoverSeekTestActivity;
import com.jalsavel.semihealth.activity.discover.DiscoverSemangTestActivity;
import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.activity.dotry.DotryGetInfoActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultHelpActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryAgeResultActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryHanreResultActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryRobotActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryTizhiResultOneActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryXueyeResultActivity;
import com.jalsavel.semihealth.activity.login.LoginLoginActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class MainHomeFragment extends BaseFragment
{
	private TextView barTitle;
	private ImageView layoutImage;
	private TextView textTip;
	private ArcProgress progressArc;
	private TextView textPoint;
	private Button buttonDotry;
	private LinearLayout layoutBottom;
	private TextView textCount;
	/**
	 * Result passed in by the host; when null, initData and showLoginDialog fall back to the last
	 * result saved by LocalFileImpl.
	 */
	private Map<String, Object> resultData;
	private ScrollView scrollView;
	/**
	 * First holds the absolute result value read in initData, then is overwritten by
	 * initProgressData with the arc target, so getHuanjing returns the mapped value once that has
	 * run.
	 */
	private int huanjing;

	/**
	 * Chooses help mode: the DotryResultHelpActivity host casts, the hidden bottom layout, a fixed
	 * title and a button that returns to the caller.
	 */
	private boolean isHelp;
	/**
	 * The only running arc animation; startProgress and onDestroyView cancel it so two tasks never
	 * drive the arc at once.
	 */
	private TimerTask progressTask;


	public MainHomeFragment() {
		this.resId = R.layout.fragment_main_home;
	}

	/**
	 * Must be called before onActivityCreated, since initData reads this map and in help mode
	 * requires it to hold examType.
	 */
	public void setResultData(Map<String, Object> resultData) {
		this.resultData = resultData;
	}

	/**
	 * Must be set before onActivityCreated because initView and initData both branch on it.
	 */
	public void setHelp(boolean isHelp) {
		this.isHelp = isHelp;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run first: initData writes to textTip, buttonDotry and progressArc, which
		// only initView assigns.
		this.initView();
		this.initData();
	}

	/**
	 * Shows a dialog that cannot be dismissed by touch or back; the positive button stores the
	 * user's gender in app data before opening the analysis screen, and cancel only closes it.
	 */
	public void newVersionDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle("重磅推出体质检测2.0版本");
		builder.setMessage("最新“扫描体质”替换之前“扫描五脏”舌象算法，APP并正式更名为“健康说”。快快检测下您的体质吧！");
		builder.setPositiveButton("立即体检", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseActivity activity = (BaseActivity)getActivity();
				activity.putAppData("gender",getUser().get("gender"));
				KSUIUtil.openActivity(activity,null,DotryAnalyseActivity.class);
			}
		});
		builder.setNegativeButton(R.string.comm_cancle,null);
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
		// Without a user the host is taken to be DotryResultActivity, and in help mode
		// DotryResultHelpActivity; the casts in these listeners fail if the fragment sits in
		// another activity.
		if(getUser() == null) {
			getView().findViewById(R.id.barItemLeft).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					DotryResultActivity activity = (DotryResultActivity) getActivity();
					activity.doBack();
				}
			});
			getView().findViewById(R.id.barItemRight).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					DotryResultActivity activity = (DotryResultActivity) getActivity();
					activity.doShare();
				}
			});
		} else if(isHelp) {
			getView().findViewById(R.id.barItemLeft).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					DotryResultHelpActivity activity = (DotryResultHelpActivity) getActivity();
					activity.doBack();
				}
			});
			getView().findViewById(R.id.barItemRight).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					DotryResultHelpActivity activity = (DotryResultHelpActivity) getActivity();
					activity.doShare();
				}
			});
		} else {
			// On the main screen there is nothing to go back to, so only the share button stays
			// active.
			getView().findViewById(R.id.barItemLeft).setVisibility(View.GONE);
			getView().findViewById(R.id.barItemRight).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity activity = (MainActivity) getActivity();
					activity.doShare();
				}
			});
		}

		barTitle = (TextView) getView().findViewById(R.id.barTitle);
		layoutImage = (ImageView) getView().findViewById(R.id.layoutImage);
		textTip = (TextView) getView().findViewById(R.id.textTip);
		progressArc = (ArcProgress) getView().findViewById(R.id.progressArc);
		textPoint = (TextView) getView().findViewById(R.id.textPoint);
		buttonDotry = (Button) getView().findViewById(R.id.buttonDotry);
		textCount = (TextView) getView().findViewById(R.id.textCount);
		layoutBottom = (LinearLayout) getView().findViewById(R.id.layoutBottom);

			if(isHelp) {
				layoutBottom.setVisibility(View.GONE);
			}


		// Each of the first four cards follows the same path: ask a guest to log in; otherwise
		// load that card's last saved result, opening its result screen if one exists, or else
		// start a new analysis with typeId 1 to 4 after saving the gender.
		getView().findViewById(R.id.layoutComm1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (getUser() == null) {
					showLoginDialog();
				} else {
					Map<String, Object> result = LocalFileImpl.getInstance().getLastResultHanre(getActivity());
					if (result == null) {

						umOnEvent("v2_main_testhanre");
						BaseActivity activity = (BaseActivity) getActivity();
						activity.putAppData("gender", getUser().get("gender"));
						Map data = new HashMap();
						data.put("typeId", 1);
						KSUIUtil.openActivity(activity, data, DotryAnalyseActivity.class);
					} else {
						KSUIUtil.openActivity(getActivity(), result, DotryHanreResultActivity.class);
					}
				}
			}
		});
		getView().findViewById(R.id.layoutComm2).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (getUser() == null) {
					showLoginDialog();
				} else {
					Map<String, Object> result = LocalFileImpl.getInstance().getLastResultXueye(getActivity());
					if (result == null) {

						umOnEvent("v2_main_testxueye");
						BaseActivity activity = (BaseActivity) getActivity();
						activity.putAppData("gender", getUser().get("gender"));
						Map data = new HashMap();
						data.put("typeId", 2);
						KSUIUtil.openActivity(activity, data, DotryAnalyseActivity.class);
					} else {
						KSUIUtil.openActivity(getActivity(), result, DotryXueyeResultActivity.class);
					}
				}
			}
		});
		getView().findViewById(R.id.layoutComm3).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (getUser() == null) {
					showLoginDialog();
				} else {
					Map<String, Object> result = LocalFileImpl.getInstance().getLastResultTizhi(getActivity());
					if (result == null) {

						umOnEvent("v2_main_testtizhi");
						BaseActivity activity = (BaseActivity) getActivity();
						activity.putAppData("gender", getUser().get("gender"));
						Map data = new HashMap();
						data.put("typeId", 3);
						KSUIUtil.openActivity(activity, data, DotryAnalyseActivity.class);
					} else {
						KSUIUtil.openActivity(getActivity(), result, DotryTizhiResultOneActivity.class);
					}
				}
			}
		});
		getView().findViewById(R.id.layoutComm4).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (getUser() == null) {
					showLoginDialog();
				} else {
					Map<String, Object> result = LocalFileImpl.getInstance().getLastResultAge(getActivity());
					if (result == null) {

						umOnEvent("v2_main_testtizhi");
						BaseActivity activity = (BaseActivity) getActivity();
						activity.putAppData("gender", getUser().get("gender"));
						Map data = new HashMap();
						data.put("typeId", 4);
						KSUIUtil.openActivity(activity, data, DotryAnalyseActivity.class);
					} else {
						KSUIUtil.openActivity(getActivity(), result, DotryAgeResultActivity.class);
					}
				}
			}
		});
		// This card and the first and third "other" entries open without a login check; the second
		// "other" entry requires a user.
		getView().findViewById(R.id.layoutComm5).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				KSUIUtil.openActivity(getActivity(),null,DotryRobotActivity.class);
			}
		});
		getView().findViewById(R.id.layoutOther1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KSUIUtil.openActivity(getActivity(),null, DiscoverSeekTestActivity.class);
			}
		});
		getView().findViewById(R.id.layoutOther2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getUser() == null) {
					showLoginDialog();
				} else {
					//家庭体检
					KSUIUtil.openActivity(getActivity(),null,DiscoverFamilyActivity.class);
				}
			}
		});
		getView().findViewById(R.id.layoutOther3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KSUIUtil.openActivity(getActivity(),null,DiscoverSemangTestActivity.class);
			}
		});

		progressArc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A guest starts a new analysis and the host activity is finished, so going back
				// does not return to this guest result; a logged-in user keeps this screen under
				// the analysis.
				if(getUser() == null) {
					umOnEvent("v2_main_clicktest_try");
					KSUIUtil.openActivity(getActivity(),null, DotryAnalyseActivity.class);
					getActivity().finish();
				} else {
					umOnEvent("v2_main_clicktest_myself");
					BaseActivity activity = (BaseActivity) getActivity();
					activity.putAppData("gender",getUser().get("gender"));
					KSUIUtil.openActivity(activity,null,DotryAnalyseActivity.class);
				}
			}
		});

		// Card labels depend only on saved results, so they are filled here and do not change with
		// resultData.
		this.setTextCommDesc();

		// Starting state for the animation: green background, full arc and an unknown label, which
		// startProgress then lowers toward the target.
		this.layoutImage.setBackgroundResource(R.drawable.home_bg_green);
		this.textCount.setText("体检人次：" + 0);
		progressArc.setProgress(100);
		this.textPoint.setText("?");
	}

	/**
	 * Reads the last four saved result types and writes one label per card, showing a question
	 * mark when that type has never been saved.
	 */
	public void setTextCommDesc() {
		Map<String, Object> result1 = LocalFileImpl.getInstance().getLastResultHanre(getActivity());
		Map<String, Object> result2 = LocalFileImpl.getInstance().getLastResultXueye(getActivity());
		Map<String, Object> result3 = LocalFileImpl.getInstance().getLastResultTizhi(getActivity());
		Map<String, Object> result4 = LocalFileImpl.getInstance().getLastResultAge(getActivity());
		TextView text1 = (TextView) getView().findViewById(R.id.textComm1);
		TextView text2 = (TextView) getView().findViewById(R.id.textComm2);
		TextView text3 = (TextView) getView().findViewById(R.id.textComm3);
		TextView text4 = (TextView) getView().findViewById(R.id.textComm4);

		if (result1 == null) {
			text1.setText("?");
		} else {
			// Ranges are half-open except the top one, so 0.45 falls in [0.3, 0.6) and gets the
			// fourth label; values outside [-1, 1] match no branch and leave the text as it was.
			float hanre = KSStringUtil.getFloat(result1.get("hanre"));
			if (-1 <= hanre && hanre < -0.6) {
				text1.setText("寒性");
			} else if (-0.6 <= hanre && hanre < -0.3) {
				text1.setText("偏寒");
			} else if (-0.3 <= hanre && hanre < 0.3) {
				text1.setText("平和");
			} else if (0.3 <= hanre && hanre < 0.6) {
				text1.setText("偏热");
			} else if (0.6 <= hanre && hanre <= 1) {
				text1.setText("热性");
			}
		}

		if (result2 == null) {
			text2.setText("?");
		} else {
			float yutong = KSStringUtil.getFloat(result2.get("yutong"));
			// Three bands, [0, 0.5), [0.5, 0.75) and [0.75, 1]; 0.6 selects the middle label, and
			// negative or above-1 values leave the text untouched.
			if (0 <= yutong && yutong < 0.5) {
				text2.setText("畅通");
			} else if (0.5 <= yutong && yutong < 0.75) {
				text2.setText("受阻");
			} else if (0.75 <= yutong && yutong <= 1) {
				text2.setText("瘀阻");
			}
		}

		if (result3 == null) {
			text3.setText("?");
		} else {
			// The code is matched exactly; an unmatched, empty or missing code falls through to
			// the same label as TA.
			String code = KSStringUtil.getString(result3.get("viewResultCode"));
			if("TA".equals(code)){
				text3.setText("平和");
			}
			else if("TB".equals(code)){
				text3.setText("阳虚");
			}
			else if("TC".equals(code)){
				text3.setText("阴虚");
			}
			else if("TD".equals(code)){
				text3.setText("气虚");
			}
			else if("TE".equals(code)){
				text3.setText("痰湿");
			}
			else if("TF".equals(code)){
				text3.setText("湿热");
			}
			else if("TG".equals(code)){
				text3.setText("瘀血");
			}
			else if("TH".equals(code)){
				text3.setText("气郁");
			}
			else if("TI".equals(code)){
				text3.setText("特禀");
			}
			else if("TJ".equals(code)){
				text3.setText("寒瘀");
			}
			else if("TK".equals(code)){
				text3.setText("寒湿");
			}
			else if("TL".equals(code)){
				text3.setText("痰瘀");
			}
			else if("TM".equals(code)){
				text3.setText("痰瘀");
			}
			else{
				text3.setText("平和");
			}
		}

		if (result4 == null) {
			text4.setText("?");
		} else {
			// The stored score is shown with a fixed suffix, so a score of 35 displays as 35
			// followed by that suffix.
			int score = KSStringUtil.getInt(result4.get("score"));
			text4.setText(score+"岁");
		}
	}

	/**
	 * The result is captured when the dialog opens so its hisId can be sent to the login screen as
	 * lastHisId along with isTry true.
	 */
	private void showLoginDialog() {
		final Map<String, Object> result;
		if (resultData == null) {
			result = LocalFileImpl.getInstance().getLastResult(getActivity());
		} else {
			result = resultData;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.comm_kstip);
		builder.setMessage("您尚未登录，是否立即登录？");
		builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Runs before the login screen opens, passing DotryGetInfoActivity to the activity
				// manager's finishAll.
				KSActivityManager.getInstance().finishAll(DotryGetInfoActivity.class);
				Map<String, Object> obj = new HashMap<String, Object>();
				obj.put("lastHisId", KSStringUtil.getString(result.get("hisId")));
				obj.put("isTry",true);
				KSUIUtil.openActivity(getActivity(), obj, LoginLoginActivity.class);

			}
		});
		builder.setNegativeButton(R.string.comm_cancle, null);
		builder.create().show();
	}

	/**
	 * 初始化参数
	 */
	private void initData() {
		Map<String, Object> result;
		// An explicit result from the host wins over the stored last result.
		if (resultData == null) {
			result = LocalFileImpl.getInstance().getLastResult(getActivity());
		} else {
			result = resultData;
		}
		KSLog.print("叮咛体检==最后一次体检结果result:" + result);
		if (this.getUser() == null) {
			this.textTip.setText("欢迎试用叮咛体检");
			this.buttonDotry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					umOnEvent("v2_main_clicktest_try");
					KSUIUtil.openActivity(getActivity(),null,DotryAnalyseActivity.class);
					getActivity().finish();
				}
			});
			// The absolute value is stored first because initProgressData reads this field as its
			// input when the score rule does not apply.
			this.huanjing = Math.abs(KSStringUtil.getInt(result.get("huanjing")));
			this.initProgressData(result);
		} else {
			if(isHelp) {
				this.barTitle.setText("关爱家人");
				// Only examType 2, 3 and 4 set a tip; any other value leaves the tip text from the
				// layout.
				int helpType = KSStringUtil.getInt(resultData.get("examType"));
				switch (helpType) {
					case 2:
						this.textTip.setText("我的亲友体检结果");
						break;
					case 3:
						this.textTip.setText("我的爸爸体检结果");
						break;
					case 4:
						this.textTip.setText("我的妈妈体检结果");
						break;
				}
				this.buttonDotry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In help mode the button closes this screen and returns to the caller
						// with the code 100, rather than starting a test.
						KSUIUtil.finishActivityForResult(getActivity(),null,100);
					}
				});
				this.huanjing = Math.abs(KSStringUtil.getInt(result.get("huanjing")));
				this.initProgressData(result);
			} else {
				// A logged-in user with no saved result keeps the initial full arc and question
				// mark, since neither the tip nor the animation is set.
				if (result != null) {
					String tip = getTipString(result);
					this.textTip.setText(tip);
				}
				this.buttonDotry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						umOnEvent("v2_main_clicktest_myself");
						BaseActivity activity = (BaseActivity) getActivity();
						activity.putAppData("gender",getUser().get("gender"));
						KSUIUtil.openActivity(activity,null,DotryAnalyseActivity.class);
					}
				});
				if (result != null) {
					this.huanjing = Math.abs(KSStringUtil.getInt(result.get("huanjing")));
					this.initProgressData(result);
				}
			}
		}
		// Runs for every mode, after the animation has been scheduled.
		this.setExamCount();
	}

	/**
	 * A positive count in app data wins and is written back into the saved last result, so it
	 * survives later launches; otherwise the count saved earlier is shown. With no saved result
	 * the label keeps its previous value.
	 */
	public void setExamCount() {
		Map<String, Object> result = LocalFileImpl.getInstance().getLastResult(getActivity());
		if (result != null) {
			int count = KSStringUtil.getInt(((BaseActivity) getActivity()).getAppData("examcount"));
			if (count > 0) {
				this.textCount.setText("体检人次：" + count);
				result.put("examcount", count);
				LocalFileImpl.getInstance().saveLastResult(getActivity(),result);
			} else {
				count = KSStringUtil.getInt(result.get("examcount"));
				this.textCount.setText("体检人次：" + count);
			}
		}
	}

	/**
	 * 更新progress数据
	 *
	 * @param result
	 */
	private void initProgressData(Map<String, Object> result) {
		// A positive score together with a Map under dietaryAdvice is used as the arc target
		// directly; otherwise the stored value is mapped band by band.
		int score = KSStringUtil.getInt(result.get("score"));
		Object obj = result.get("dietaryAdvice");
		KSLog.print("叮咛体检==最后一次体检结果advice:" + obj);
		if(score>0&&obj!=null&&obj instanceof Map){
			huanjing = score;
		}
		else{
			//将环境值换算为进度
			if(huanjing>=80){//40+（100-score）
				// Examples: 90 gives 50, 80 gives 60, and any value above 100 gives a target below
				// 40.
				huanjing = 1*(100-huanjing)+40;
			}
			else if (huanjing >= 55) {//60+（80-score）*0.4
				// 60 gives 60 + round(8.0) = 68 and 55 gives 70.
				huanjing = 60+((int) Math.round((80-huanjing)*0.4));
			} else if (huanjing >= 45) {//100-|score-50|*4
				// The peak is at 50, which gives 100; 45 gives 100 - 20 = 80.
				huanjing = 100-Math.abs((huanjing - 50)*4);
			}
			else if(huanjing >= 20){//75+（score-20）*0.2
				// 30 gives 75 + round(2.0) = 77; 20 gives 75.
				huanjing = 75+((int) Math.round((huanjing-20)*0.2));
			}
			else{//70+score*0.25
				// Values below 20 land between 70 and 75; 10 gives 70 + round(2.5) = 73, since
				// Math.round rounds halves up.
				huanjing = 70+((int) Math.round((huanjing+0)*0.25));
			}
		}
		//启动进度条动画
		this.startProgress(progressArc, huanjing);
	}

	/**
	 * The arc only falls: from 100 toward a target of 73 it takes about 27 ticks, roughly 2.7
	 * seconds after the 500 ms delay. A target at or above the current value is applied on the
	 * first tick.
	 */
	private void startProgress(final ArcProgress arcProgress, final int result) {
		//启动进度条动画
		if (progressTask != null) {
			progressTask.cancel();
		}
		progressTask = new TimerTask() {
			public void run() {
				// The timer thread may fire after the fragment has left its activity, so ticks
				// without an activity do nothing.
				if (MainHomeFragment.this.getActivity() != null) {
					MainHomeFragment.this.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							int progress = arcProgress.getProgress();
							// Once reached, the label is chosen by band: 80 and up, 75 to 79, 70
							// to 74, 60 to 69, 40 to 59; a target below 40 keeps the question
							// mark.
							if (progress <= result) {
								arcProgress.setProgress(result);
								if(result >= 80){
									textPoint.setText("正常");
								}
								else if(result >= 75){
									textPoint.setText("偏少");
								}
								else if(result >= 70){
									textPoint.setText("很少");
								}
								else if(result >= 60){
									textPoint.setText("偏多");
								}
								else if(result >= 40){
									textPoint.setText("很多");
								}
								// Resolves to the enclosing TimerTask's cancel, since Runnable has
								// no such method, which stops further ticks.
								cancel();
								// The flag is cleared before the share is posted, so the share
								// screen opens once per flag set; the Handler is created on the UI
								// thread and posts there.
								if(SharedPrefsSysUtil.getValue(getActivity(),"isScan",false)) {
									SharedPrefsSysUtil.putValue(getActivity(),"isScan",false);
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											//进度条动画完毕后打开分享界面
											if(getActivity() instanceof MainActivity) {
												MainActivity activity = (MainActivity) getActivity();
												activity.doShare();
											} else if(getActivity() instanceof DotryResultActivity) {
												DotryResultActivity activity = (DotryResultActivity) getActivity();
												activity.doShare();
											} else if(getActivity() instanceof DotryResultHelpActivity) {
												DotryResultHelpActivity activity = (DotryResultHelpActivity) getActivity();
												activity.doShare();
											}
										}
									},500);
								}
							} else {
								// The step is clamped so the arc lands exactly on the target
								// instead of going one below it.
								if (--progress <= result) {
									progress = result;
								}
								arcProgress.setProgress(progress);
								textPoint.setText("?");
								// Crossing 79 and 69 on the way down switches the background to
								// orange, then red, with a short fade; a target above 79 keeps it
								// green.
								if(progress == 79) {//橙色警报
									AlphaAnimation anim = new AlphaAnimation(0.8f,1.0f);
									anim.setDuration(500);
									anim.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
											layoutImage.setBackgroundResource(R.drawable.home_bg_orange);
										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}

										@Override
										public void onAnimationEnd(Animation animation) {
										}
									});
									layoutImage.startAnimation(anim);
								} else if(progress == 69) {//红色警报

									AlphaAnimation anim = new AlphaAnimation(0.8f,1.0f);
									anim.setDuration(500);
									anim.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
											layoutImage.setBackgroundResource(R.drawable.home_bg_red);
										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}

										@Override
										public void onAnimationEnd(Animation animation) {

										}
									});
									layoutImage.startAnimation(anim);

								}
							}
						}
					});
				}
			}
		};
		// Runs on the timer returned by KSStringUtil.getTimer, starting after 500 ms and repeating
		// every 100 ms until the task cancels itself.
		KSStringUtil.getTimer().schedule(progressTask, 500, 100);
	}

	/**
	 * 获取提示文字
	 *
	 * @param result
	 * @return
	 */
	private String getTipString(Map<String, Object> result) {
		String tip;
		// When nextHisTime is empty or already reached, the tip counts days since the result's
		// addTime; otherwise it names the date of the next check.
		String nextHisTime = KSStringUtil.getString(this.getUser().get("nextHisTime"));
		// The comparison is a plain string comparison, so it orders times correctly only when both
		// strings use the same fixed-width, date-first format.
		String nowTime = KSStringUtil.getDatyStr(new Date()) + " 00:00:00";
		if (KSStringUtil.isEmpty(nextHisTime) || (!KSStringUtil.isEmpty(nextHisTime) && nowTime.compareTo(nextHisTime) >= 0)) {
			String addTime = KSStringUtil.getString(result.get("addTime"));
			// 0 days gives the today text, 1 the yesterday text, and any other value, such as 5,
			// is put into the reminder sentence.
			int days = KSStringUtil.daysBetween(KSStringUtil.stringToDateShort(addTime), new Date());
			switch (days) {
				case 0:
					tip = "今天体检结果";
					break;
				case 1:
					tip = "昨天体检结果";
					break;
				default:
					tip = "您有" + days + "天未体检了，小叮建议您立即体检";
					break;
			}
		} else {
			String alertTime = KSStringUtil.getDateStr(KSStringUtil.stringToDate(nextHisTime), "MM月dd号");
			tip = "小叮建议您" + alertTime + "再次进行体检！";
		}
		return tip;
	}

	public void reloadData() {
		// Resets the background, arc and label to their starting state so the animation replays
		// from full for the reloaded result.
		this.layoutImage.setBackgroundResource(R.drawable.home_bg_green);
		progressArc.setProgress(100);
		this.textPoint.setText("?");
		this.initData();
	}

	@Override
	public void onDestroyView() {
		// Stops the ticks before the views go away so the task no longer updates detached views.
		if (progressTask != null) {
			progressTask.cancel();
		}
		super.onDestroyView();
	}

	public ScrollView getScrollView() {
		return scrollView;
	}

	public int getHuanjing() {
		return huanjing;
	}
}

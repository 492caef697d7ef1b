/*
 * Shows a health-check result screen: a score arc, advice texts, a check count and buttons that
 * start new checks. When the activity is created, initView wires the title-bar buttons for one of
 * three modes: no logged-in user, help mode (isHelp), or the logged-in user viewing their own
 * result. initData then loads a result map and derives the huanjing value from it.
 * initProgressData turns that map into a displayed score and advice texts, and startProgress
 * counts the arc down from 100 to the score, switching the background colour along the way.
 * setResultData and setHelp only affect the first load if they are called before
 * onActivityCreated; reloadData replays the whole load later.
 */
package com.jalsavel.semihealth.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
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
import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.activity.dotry.DotryGetInfoActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultHelpActivity;
import com.jalsavel.semihealth.activity.login.LoginLoginActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class MainHomeFragment2 extends BaseFragment {

    private ScrollView scrollView;
    /**
     * Result map supplied by the host. When it is null, initData and showLoginDialog fall back to
     * the last result saved through LocalFileImpl. Help mode reads examType from this field
     * directly, so that mode needs it set.
     */
    private Map<String, Object> resultData;
    private TextView barTitle;
    private ImageView layoutImage;
    private TextView textTip;
    private ArcProgress progressArc;
    private TextView textPoint;
    private Button buttonDotry;
    private TextView textCount;
    private ImageView imageView;
    private TextView textTitle;
    private TextView textAlert;
    private TextView textDo;
    private TextView textAvoid;
    /**
     * Must be set through setHelp before onActivityCreated. initView reads it to choose the
     * title-bar actions and to hide layoutBottom, and initData reads it to pick the help branch.
     */
    private boolean isHelp;//是否是提的帮助体检 (不是登录用户查看自己)
    /**
     * Starts as the absolute huanjing value of the result. initProgressData then overwrites it
     * with the displayed score, so the icon choice in initData and getHuanjing both see the score
     * rather than the raw value.
     */
    private int huanjing;
    /**
     * Countdown task currently scheduled. It is kept so that a new startProgress call cancels the
     * earlier task, which stops two tasks from lowering the same arc.
     */
    private TimerTask progressTask;

    private LinearLayout layoutBottom;//底部布局

    /**
     * All views looked up in initView come from the fragment_main_home layout named here.
     */
    public MainHomeFragment2() {
        resId = R.layout.fragment_main_home;
    }

    /**
     * Read only by initData and showLoginDialog. A call made after the first load shows on screen
     * only after reloadData.
     */
    public void setResultData(Map<String, Object> resultData) {
        this.resultData = resultData;
    }

    public void setHelp(boolean isHelp) {
        this.isHelp = isHelp;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initView must run first, because initData writes into the views it looks up and replaces
        // the click listeners it may already have set.
        super.onActivityCreated(savedInstanceState);
        // 初始化
        initView();
        initData();
    }

    /**
     * Shows a dialog that can't be dismissed by touching outside it or by the back key. Its
     * positive button stores the user's gender in app data and opens DotryAnalyseActivity with no
     * extra data. Because it calls getUser().get, it expects a logged-in user.
     */
    public void newVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("重磅推出体质检测2.0版本");
        builder.setMessage("最新“扫描体质”替换之前“扫描五脏”舌象算法，APP并正式更名为“健康说”。快快检测下您的体质吧！");
        builder.setPositiveButton("立即体检", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity activity = (BaseActivity) getActivity();
                activity.putAppData("gender", getUser().get("gender"));
                KSUIUtil.openActivity(activity, null, DotryAnalyseActivity.class);
            }
        });
        builder.setNegativeButton(R.string.comm_cancle, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * The casts in the title-bar handlers assume the host type for each mode: DotryResultActivity
     * with no user, DotryResultHelpActivity in help mode, and otherwise MainActivity, where the
     * left bar button is hidden. A different host would fail with a ClassCastException on click.
     */
    private void initView() {
        //初始化ScrollView
        scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
        // A missing user is checked before isHelp, so help mode only applies to logged-in users.
        if (getUser() == null) {
            getView().findViewById(R.id.barItemLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DotryResultActivity activity = (DotryResultActivity) getActivity();
                    activity.doBack();
                }
            });
            getView().findViewById(R.id.barItemRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DotryResultActivity activity = (DotryResultActivity) getActivity();
                    activity.doShare();
                }
            });
        } else if (isHelp) {
            getView().findViewById(R.id.barItemLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DotryResultHelpActivity activity = (DotryResultHelpActivity) getActivity();
                    activity.doBack();
                }
            });
            getView().findViewById(R.id.barItemRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DotryResultHelpActivity activity = (DotryResultHelpActivity) getActivity();
                    activity.doShare();
                }
            });
        } else {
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
        imageView = (ImageView) getView().findViewById(R.id.imageView);
        textTitle = (TextView) getView().findViewById(R.id.textTitle);
        textAlert = (TextView) getView().findViewById(R.id.textAlert);
        textDo = (TextView) getView().findViewById(R.id.textDo);
        textAvoid = (TextView) getView().findViewById(R.id.textAvoid);

        layoutBottom = (LinearLayout) getView().findViewById(R.id.layoutBottom);
        if (isHelp) {
            layoutBottom.setVisibility(View.GONE);
        }

        // Each of the four test buttons shows the login prompt when there is no user. With a user,
        // it stores the gender in app data and opens DotryAnalyseActivity with typeId 1 to 4
        // matching the button number.
        getView().findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUser() == null) {
                    showLoginDialog();
                } else {
                    umOnEvent("v2_main_testhanre");
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.putAppData("gender", getUser().get("gender"));
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("typeId", 1);
                    KSUIUtil.openActivity(activity, data, DotryAnalyseActivity.class);
                }
            }
        });
        getView().findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUser() == null) {
                    showLoginDialog();
                } else {
                    umOnEvent("v2_main_testxueye");
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.putAppData("gender", getUser().get("gender"));
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("typeId", 2);
                    KSUIUtil.openActivity(activity, data, DotryAnalyseActivity.class);
                }
            }
        });
        getView().findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUser() == null) {
                    showLoginDialog();
                } else {
                    umOnEvent("v2_main_testtizhi");
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.putAppData("gender", getUser().get("gender"));
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("typeId", 3);
                    KSUIUtil.openActivity(activity, data, DotryAnalyseActivity.class);
                }
            }
        });
        getView().findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUser() == null) {
                    showLoginDialog();
                } else {
                    umOnEvent("v2_main_testtizhi");
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.putAppData("gender", getUser().get("gender"));
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("typeId", 4);
                    KSUIUtil.openActivity(activity, data, DotryAnalyseActivity.class);
                }
            }
        });

        // A tap on the arc starts a check. Without a user it opens the analysis screen and also
        // finishes the current activity. With a user it stores the gender first and keeps the
        // current activity open.
        progressArc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUser() == null) {
                    //未登录用户
                    umOnEvent("v2_main_clicktest_try");
                    KSUIUtil.openActivity(getActivity(), null, DotryAnalyseActivity.class);
                    getActivity().finish();
                } else {
                    umOnEvent("v2_main_clicktest_myself");
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.putAppData("gender", getUser().get("gender"));
                    KSUIUtil.openActivity(activity, null, DotryAnalyseActivity.class);
                }
            }
        });

        // The arc starts at 100 with the green background because startProgress only counts
        // downward and changes the colour only when it passes 79 and 74. The count shows 0 until
        // setExamCount fills it in.
        layoutImage.setBackgroundResource(R.drawable.home_bg_green);//初始化为100分的颜色
        textCount.setText("体检人次：0");
        progressArc.setProgress(100);
        textPoint.setText("100");
    }

    //弹框提示登录
    private void showLoginDialog() {
        // The result is captured once, when the dialog is built, so the hisId passed to login is
        // from the result shown at that moment.
        Map<String, Object> resultTemp = null;
        if (resultData == null) {
            resultTemp = LocalFileImpl.getInstance().getLastResult(getActivity());
        } else {
            resultTemp = resultData;
        }
        final Map<String, Object> result = resultTemp;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.comm_kstip);
        builder.setMessage("您尚未登录，是否立即登录？");
        builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm, DotryGetInfoActivity is passed to KSActivityManager.finishAll.
                // LoginLoginActivity then opens with the previous result's hisId as lastHisId and
                // isTry set to true.
                KSActivityManager.getInstance().finishAll(DotryGetInfoActivity.class);
                Map<String, Object> obj = new HashMap<String, Object>();
                obj.put("lastHisId", KSStringUtil.getString(result.get("hisId")));
                obj.put("isTry", true);
                KSUIUtil.openActivity(getActivity(), obj, LoginLoginActivity.class);
            }
        });
        builder.setNegativeButton(R.string.comm_cancle, null);
        builder.create().show();
    }

    /**
     * Loads the result and fills the screen. It chooses the tip text and the buttonDotry action by
     * mode, derives huanjing, fills the progress area and advice, picks the icon and title colour
     * from the resulting score, and refreshes the check count. The result map must not be null,
     * since every branch calls result.get.
     */
    private void initData() {
        Map<String, Object> result = null;
        if (resultData == null) {
            result = LocalFileImpl.getInstance().getLastResult(getActivity());
        } else {
            result = resultData;
        }

        KSLog.print("叮咛体检==最后一次体检结果result:"+result);

        if (getUser() == null) {
            //未登录用户
            textTip.setText("欢迎试用叮咛体检");
            buttonDotry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    umOnEvent("v2_main_clicktest_try");
                    KSUIUtil.openActivity(getActivity(), null, DotryAnalyseActivity.class);
                    getActivity().finish();
                }
            });

            // Math.abs makes a negative stored value count by its size, so -30 is treated as 30.
            huanjing = Math.abs(KSStringUtil.getInt(result.get("huanjing")));
            initProgressData(result);
        } else if (isHelp) {
            barTitle.setText("关爱家人");
            // Read from resultData rather than result. Types 0 and 1, and any value not listed,
            // leave the tip text as it is in the layout.
            int helpType = KSStringUtil.getInt(resultData.get("examType"));
            switch (helpType) {
                case 0:
                case 1:
                    break;
                case 2:
                    textTip.setText("我的亲友体检结果");
                    break;
                case 3:
                    textTip.setText("我的爸爸体检结果");
                    break;
                case 4:
                    textTip.setText("我的妈妈体检结果");
                    break;
            }
            buttonDotry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In help mode the button does not start a check. It finishes the host
                    // activity through KSUIUtil.finishActivityForResult with code 100.
                    KSUIUtil.finishActivityForResult(getActivity(), null, 100);
                }
            });

            huanjing = Math.abs(KSStringUtil.getInt(result.get("huanjing")));
            initProgressData(result);
        } else {
            //登录用户
            final String tip = getTipString(result);
            textTip.setText(tip);
            buttonDotry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    umOnEvent("v2_main_clicktest_myself");
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.putAppData("gender", getUser().get("gender"));
                    KSUIUtil.openActivity(activity, null, DotryAnalyseActivity.class);
                }
            });
            huanjing = Math.abs(KSStringUtil.getInt(result.get("huanjing")));
            initProgressData(result);
        }

        // At this point huanjing already holds the displayed score from initProgressData. A score
        // of 80 or more shows the green icon and a blue title, 75 to 79 the orange icon, and lower
        // scores the red icon. These match the arc background, which turns orange when the arc
        // passes 79 and red when it passes 74.
        if (huanjing >= 80) {
            imageView.setImageResource(R.drawable.home_dabai_green);
            textTitle.setText("身体棒棒的");
            textTitle.setTextColor(getResources().getColor(R.color.result_blue));
            Drawable drawable = getResources().getDrawable(R.drawable.home_alert_blue);
            /// 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textTitle.setCompoundDrawables(drawable, null, null, null);
        } else if (huanjing >= 75) {
            imageView.setImageResource(R.drawable.home_dabai_orange);
            textTitle.setText("身体容易引起");
            textTitle.setTextColor(getResources().getColor(R.color.result_red));
            Drawable drawable = getResources().getDrawable(R.drawable.home_alert_red);
            /// 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textTitle.setCompoundDrawables(drawable, null, null, null);
        } else {
            imageView.setImageResource(R.drawable.home_dabai_red);
            textTitle.setText("身体容易引起");
            textTitle.setTextColor(getResources().getColor(R.color.result_red));
            Drawable drawable = getResources().getDrawable(R.drawable.home_alert_red);
            /// 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textTitle.setCompoundDrawables(drawable, null, null, null);
        }

        setExamCount();
    }

    /**
     * A positive examcount in the activity's app data is shown and written into the saved last
     * result. Otherwise the count stored there earlier is shown. Both paths call get or put on the
     * map returned by getLastResult, so a saved result must exist. It is public, so the host can
     * call it again to refresh the count.
     */
    public void setExamCount() {
        Map<String, Object> result = LocalFileImpl.getInstance().getLastResult(getActivity());
        int count = KSStringUtil.getInt(((BaseActivity) getActivity()).getAppData("examcount"));
        if (count > 0) {
            textCount.setText("体检人次：" + count);
            result.put("examcount", count);
            LocalFileImpl.getInstance().saveLastResult(getActivity(), result);
        } else {
            count = KSStringUtil.getInt(LocalFileImpl.getInstance().getLastResult(getActivity()).get("examcount"));
            textCount.setText("体检人次：" + count);
        }
    }

    /**
     * There are two paths. When score is positive and dietaryAdvice is a Map, the score is used as
     * is and the yinqi, yi and ji entries fill the advice texts. Otherwise huanjing is mapped onto
     * a score band with fixed texts. Either way the final score goes to startProgress.
     */
    private void initProgressData(Map<String, Object> result) {
        int score = KSStringUtil.getInt(result.get("score"));
        Object obj = result.get("dietaryAdvice");
        KSLog.print("叮咛体检==最后一次体检结果advice:"+obj);
        if (score > 0 && obj != null && obj instanceof Map) {
            Map<String, Object> advice = (Map<String, Object>) obj;
            huanjing = score;
            String yinqi = KSStringUtil.getString(advice.get("yinqi"));
            // The yi and ji entries are iterated without a null check, so advice maps that reach
            // this path need both lists.
            List<String> yi = (List<String>) advice.get("yi");
            List<String> ji = (List<String>) advice.get("ji");

            // Numbers the items and puts a newline between them but not after the last one. For
            // example, ["a","b"] becomes "1.a\n2.b", and an empty list leaves an empty string.
            int i = 1;
            String yiStr = "";
            String jiStr = "";
            for (String s : yi) {
                if (i == yi.size()) {
                    yiStr += (i + "." + s);
                } else {
                    yiStr += (i + "." + s + "\n");
                }
                i++;
            }
            i = 1;
            for (String s : ji) {
                if (i == ji.size()) {
                    jiStr += (i + "." + s);
                } else {
                    jiStr += (i + "." + s + "\n");
                }
                i++;
            }

            textAlert.setText(yinqi);
            textDo.setText(yiStr);
            textAvoid.setText(jiStr);
        } else {
            //没有分数和饮食建议时，按huanjing值换算分数并显示对应的建议
            if (huanjing >= 80) {
                // From 80 to 100 the score falls as huanjing rises: 80 becomes 60 and 100 becomes
                // 40, so the band is 40 to 60.
                huanjing = 40 + ((100 - huanjing) * 1);
                textAlert.setText("易肌肉松弛，皮肤出油，汗多，困倦，懒动，嗜睡，头晕心慌，容易引起容易肠胃功能失调、内分泌失调，便秘或便溏，有的人容易长痘，甚至头面、后背等多部分都是痘痘。");
                textDo.setText("1.多用茯苓、陈皮等泡茶喝，多吃白萝卜。\n2.适度的有汗运动，或者适度汗蒸。\n3.吃些香蕉、多喝温水，去排便，保持大便通畅。");
                textAvoid.setText("1.不要坐太久，起来多活动活动。\n2.吃饭不要太快，要细嚼慢咽。");
            } else if (huanjing >= 55) {
                // From 55 to 79: 79 becomes 60 + round(0.4) = 60, and 55 becomes 60 + 10 = 70, so
                // the band is 60 to 70.
                huanjing = 60 + (int) Math.round((80 - huanjing) * 0.4);
                textAlert.setText("肉食偏多或过饱，久坐懒动，易嗜睡，皮肤油腻，口中有黏腻感，喉咙有痰，容易引起肠胃功能失调、内分泌失调，消化功能不足，排便不畅或大便不成形，肚腹多肥圆，易长痘等。");
                textDo.setText("1.喝温开水，或喝茶。\n2.饮食宜健脾利湿为主，例如：白萝卜、葱、蒜、橘子等。\n3.保护胃肠，每餐只吃七八分饱。");
                textAvoid.setText("1.肥甘厚腻，甜食、油腻。\n2.暴饮暴食。\n3.久坐，熬夜。");
            } else if (huanjing >= 45) {
                // From 45 to 54 the score peaks at 50: 50 becomes 100, 45 becomes 80, and 54
                // becomes 84.
                huanjing = 100 - 4 * Math.abs(huanjing - 50);
                textAlert.setText("一般不易疲劳，精力充沛，睡眠、食欲好，大小便正常。有的人易闷闷不乐、情绪低沉，常有胸闷，经常无缘无故的叹气，易失眠。或者容易过敏。");
                textDo.setText("1.喝玫瑰花茶，或玫瑰花汁饮品。\n2.多吃五谷杂粮、蔬菜水果。\n3.听舒缓的轻音乐。");
                textAvoid.setText("1.情绪激烈，过于敏感。\n2.独自待在家里，不与人沟通。");
            } else if (huanjing >= 20) {
                // From 20 to 44: 20 becomes 75, and 44 becomes 75 + round(4.8) = 80.
                huanjing = 75 + (int) Math.round((huanjing - 20) * 0.2);
                textAlert.setText("容易出现疲劳、乏力或烦热、胃肠消化能力差、易感冒、抗病能力差等情况。");
                textDo.setText("1.喝枸杞红枣茶，或喝参茶。\n2.宜多吃容易消化的食物，如粥油、蔬菜粥等。\n3.定时定量、少吃零食。");
                textAvoid.setText("1.剧烈运动、挥汗如雨。\n2.冰冷寒凉或未熟食品。");
            } else {
                // Below 20: 0 becomes 70, and 19 becomes 70 + round(4.75) = 75.
                huanjing = 70 + (int) Math.round((huanjing + 0) * 0.25);
                textAlert.setText("容易出现手脚心发热、脸上冒火、口渴、喉咙干、皮肤干燥、眼睛干涩、性情急躁等情况。");
                textDo.setText("1.来一杯龙井茶，或喝麦冬茶。\n2.宜吃清蒸、焖、煮、炖的食物。\n3.太晚了，早点休息吧，保障充足的睡眠很重要哦。");
                textAvoid.setText("1.房事过度。\n2.辛辣、油炸、煎炒的食品。");
            }
        }
        startProgress(progressArc, huanjing);
    }

    /**
     * Animates the arc down from its current value to result. After a 500 ms delay it runs every
     * 100 ms on the UI thread and lowers the arc by one per tick. From 100 to a score of 60 that
     * is 40 ticks, about 4.5 s in all. A tick that finds no activity cancels the task, and a new
     * countdown cancels the previous one.
     */
    private void startProgress(final ArcProgress arcProgress, final int result) {
        if (progressTask != null) {
            progressTask.cancel();
        }
        progressTask = new TimerTask() {

            @Override
            public void run() {
                // run executes on the timer thread, so all view work is posted to the UI thread. A
                // null activity means the fragment is detached, and the task stops.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Once the arc is at or below the target, the arc and text are pinned
                            // to the result. The cancel() here belongs to the enclosing TimerTask,
                            // because the Runnable has no method of that name, so the countdown
                            // ends.
                            int progress = arcProgress.getProgress();
                            if (progress <= result) {
                                arcProgress.setProgress(result);
                                textPoint.setText(result + "");
                                cancel();
                                //如果是新扫描的     分享
                                boolean isScan = SharedPrefsSysUtil.getValue(getActivity(), "isScan", false);
                                // The isScan preference is cleared before sharing so the share
                                // runs once per new scan. The Handler is created inside
                                // runOnUiThread, so the delayed doShare also runs on the UI
                                // thread, on whichever of the three host types is attached.
                                if (isScan) {
                                    SharedPrefsSysUtil.putValue(getActivity(), "isScan", false);
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() instanceof MainActivity) {
                                                MainActivity activity = (MainActivity) getActivity();
                                                activity.doShare();
                                            } else if (getActivity() instanceof DotryResultActivity) {
                                                DotryResultActivity activity = (DotryResultActivity) getActivity();
                                                activity.doShare();
                                            } else if (getActivity() instanceof DotryResultHelpActivity) {
                                                DotryResultHelpActivity activity = (DotryResultHelpActivity) getActivity();
                                                activity.doShare();
                                            }
                                        }
                                    }, 500);
                                }
                            } else {
                                // Lowers the arc by one and clamps it so it never drops below the
                                // result.
                                progress--;
                                if (progress <= result) {
                                    progress = result;
                                }
                                arcProgress.setProgress(progress);
                                textPoint.setText(progress + "");
                                // The background changes only when the countdown lands exactly on
                                // 79 or 74, so it relies on the arc starting above these values.
                                // For example, a score of 76 passes 79 and ends orange, stopping
                                // before 74. The new background is set when a 500 ms fade from 0.8
                                // to full opacity starts.
                                if (progress == 79) {
                                    AlphaAnimation anim = new AlphaAnimation(0.8f, 1.0f);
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
                                } else if (progress == 74) {
                                    AlphaAnimation anim = new AlphaAnimation(0.8f, 1.0f);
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
                } else {
                    cancel();
                }
            }
        };
        // Uses the timer returned by KSStringUtil.getTimer rather than one owned by this fragment,
        // so cancelling the task is the only way this fragment stops it.
        KSStringUtil.getTimer().schedule(progressTask, 500, 100);
    }

    /**
     * 获取文字提示
     */
    private String getTipString(Map<String, Object> result) {
        String tip;
        // nextHisTime is compared as a string with today's date plus " 00:00:00". This orders
        // correctly only when both strings share the same fixed-width date-time layout.
        String nextHisTime = KSStringUtil.getString(getUser().get("nextHisTime"));
        String nowTime = KSStringUtil.getDatyStr(new Date()) + " 00:00:00";
        // If the next suggested check is still in the future, the tip names its month and day.
        // Otherwise it counts the days since the result's addTime: 0 gives today's text, 1 gives
        // yesterday's, and anything else gives the number of days.
        if (!KSStringUtil.isEmpty(nextHisTime) && nowTime.compareTo(nextHisTime) < 0) {
            String alertTime = KSStringUtil.getDateStr(KSStringUtil.stringToDate(nextHisTime), "MM月dd号");
            tip = "小叮建议您" + alertTime + "再次进行体检！";
        } else {
            String addTime = KSStringUtil.getString(result.get("addTime"));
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
            }
        }
        return tip;
    }

    /**
     * 重置进度并重新加载数据
     */
    public void reloadData() {
        // Restores the same starting state as initView. Without the green background and an arc at
        // 100, the colour changes at 79 and 74 and the countdown would not replay.
        layoutImage.setBackgroundResource(R.drawable.home_bg_green);//初始化为100分的颜色
        progressArc.setProgress(100);
        textPoint.setText("100");

        initData();
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    /**
     * Returns the displayed score computed by initProgressData, not the raw huanjing value from
     * the result.
     */
    public int getHuanjing() {
        return huanjing;
    }
}

/*
 * Shows a health-check result screen: an arc gauge that counts down from 100 to a score, advice
 * texts for the score's band, an exam count, an analysis summary and buttons that open the
 * analysis, diagnosis, plan and login screens. onActivityCreated runs initView, which binds the
 * controls, wires the bar and buttons and resets the gauge to 100. It then runs initData, which
 * picks the result map (the injected resultData, else the locally stored last result), fills the
 * texts and calls initProgressData to remap the raw huanjing value and start the timer-driven
 * countdown. The huanjing field is shared state: it first holds the raw value and is then
 * overwritten with the displayed score, which initData's color bands and getHuanjing read. Callers
 * set resultData and the help flag before the view is created, and reloadData repeats the reset
 * and load later.
 */
package com.jalsavel.semihealth.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.activity.dotry.DotryDiagnosisActivity;
import com.jalsavel.semihealth.activity.dotry.DotryGetInfoActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultAnalyseActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultHelpActivity;
import com.jalsavel.semihealth.activity.login.LoginLoginActivity;
import com.jalsavel.semihealth.activity.plan.PlanCureListActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;

public class MainHomeFragment1 extends BaseFragment{

    /**
     * When non-null, this map replaces the locally stored last result as the data source in both
     * initData and initBottomData. In help mode initData also reads examType from it directly, so
     * help mode needs it set.
     */
    private Map<String,Object> resultData;
    private ArcProgress progressArc;
    private TextView textAlert,textPoint,textCount,textTip,textAvoid,textDo,barTitle,textTitle,textDesc,textPercent;
    private ImageView layoutImage,imageView;
    private Button buttonDotry,buttonConfirm;
    private ScrollView scrollView;
    /**
     * Holds the raw huanjing value read from the result until initProgressData replaces it with
     * the displayed score; for raw values 0..100 the displayed score falls in 40..100.
     */
    private int huanjing;
    /**
     * Selects help mode, which changes the bar wiring, the tip text and the test button's action,
     * and hides the bottom result panels. initView reads it, so it must be set before
     * onActivityCreated.
     */
    private boolean isHelp;

    public void setResultData(Map<String,Object> resultData) {
        this.resultData = resultData;
    }

    public void setHelp(boolean isHelp) {
        this.isHelp = isHelp;
    }

    public MainHomeFragment1() {
        // initView looks up every control by id, so all of those ids must exist in the layout
        // assigned here.
        this.resId = R.layout.fragment_main_home;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first, because initData writes to the TextView and ArcProgress fields
        // that initView assigns. The countdown also starts from the value 100 that initView sets.
        this.initView();
        this.initData();
    }

    /*
    * 新版本提示信息*/
    public void newVersionDialog(){
        // The dialog cannot be dismissed by the back key or an outside touch, only by its two
        // buttons. The confirm path reads gender from getUser() with no null check, so it expects
        // a signed-in user.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("重磅推出体质检测2.0版本");
        builder.setMessage("最新“扫描体质”替换之前“扫描五脏”舌象算法，APP并正式更名为“健康说”。快快检测下您的体质吧！");
        builder.setPositiveButton("立即体检", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Gender is handed to the analysis screen through the activity's app data, while
                // the extras map passed to openActivity is null.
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

    //视图控件
    private void initView(){

        scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
        // The listener returns false for every action, so the ScrollView still receives and
        // handles the touch itself.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int scrollY=v.getScrollY();
                        int height=v.getHeight();
                        int scrollViewMeasuredHeight=scrollView.getChildAt(0).getMeasuredHeight();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });

        // Each of the three buttons stores gender when a user is signed in, then opens the
        // analysis screen with a typeId of 1, 2 or 3 in the extras.
        getView().findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = (BaseActivity) getActivity();
                if (getUser() != null) {
                    activity.putAppData("gender", getUser().get("gender"));
                }
                Map<String,Object> data = new HashMap<>();
                data.put("typeId",1);
                KSUIUtil.openActivity(activity, data, DotryAnalyseActivity.class);
            }
        });

        getView().findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = (BaseActivity) getActivity();
                if (getUser() != null) {
                    activity.putAppData("gender", getUser().get("gender"));
                }

                Map<String,Object> data = new HashMap<>();
                data.put("typeId",2);
                KSUIUtil.openActivity(activity, data, DotryAnalyseActivity.class);
            }
        });

        getView().findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = (BaseActivity) getActivity();
                if (getUser() != null) {
                    activity.putAppData("gender", getUser().get("gender"));
                }

                Map<String,Object> data = new HashMap<>();
                data.put("typeId",3);
                KSUIUtil.openActivity(activity, data, DotryAnalyseActivity.class);
            }
        });

        //用户未登录，操作栏
        if (getUser() == null) {
            // The bar buttons cast the host activity to a concrete type. The fragment must
            // therefore be hosted by DotryResultActivity when nobody is signed in, by
            // DotryResultHelpActivity in help mode and by MainActivity otherwise; any other host
            // throws ClassCastException on click.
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
        }
        // 用户登录，操作栏
        else {
            if (isHelp) {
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
                // A signed-in user's own screen has no back action, so the left bar item is hidden
                // and only sharing stays.
                getView().findViewById(R.id.barItemLeft).setVisibility(View.GONE);
                getView().findViewById(R.id.barItemRight).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.doShare();
                    }
                });
            }
        }

        //其他信息控件获取
        this.barTitle = (TextView) getView().findViewById(R.id.barTitle);
        layoutImage = (ImageView) getView().findViewById(R.id.layoutImage);
        this.textTip = (TextView) getView().findViewById(R.id.textTip);
        this.progressArc = (ArcProgress) getView().findViewById(R.id.progressArc);
        this.textPoint = (TextView) getView().findViewById(R.id.textPoint);
        this.buttonDotry = (Button) getView().findViewById(R.id.buttonDotry);

        this.textCount = (TextView) getView().findViewById(R.id.textCount);
        imageView = (ImageView) getView().findViewById(R.id.imageView);
        this.textTitle = (TextView) getView().findViewById(R.id.textTitle);
        this.textAlert =  (TextView) getView().findViewById(R.id.textAlert);
        this.textDo =  (TextView) getView().findViewById(R.id.textDo);
        this.textAvoid =  (TextView) getView().findViewById(R.id.textAvoid);
        this.textDesc =  (TextView) getView().findViewById(R.id.textDesc);
        this.textPercent = (TextView) getView().findViewById(R.id.textPercent);

        //底部确认按钮点击
        buttonConfirm = (Button) getView().findViewById(R.id.buttonConfirm);
        // Logs a different event name for trial users and signed-in users, then opens the
        // diagnosis screen through the for-result variant of openActivity.
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUser()==null) {
                    umOnEvent("v2_main_clickpart_try");
                } else {
                    umOnEvent("v2_main_clickpart_myself");
                }
                KSUIUtil.openActivityForResult(getActivity(), null, DotryDiagnosisActivity.class);
            }
        });
        //设置显示默认值
        layoutImage.setBackgroundResource(R.drawable.home_bg_green);
        // These defaults are where the animation starts: startProgress counts the gauge down from
        // 100 and swaps the background away from green as it passes 89 and 74.
        this.textCount.setText("体检人次：0");
        this.progressArc.setProgress(100);
        this.textPoint.setText("100");
    }
    //加载数据
    private void initData() {

        Map<String,Object> result = null;
        // Injected resultData takes precedence over the stored last result. Every branch below
        // calls result.get directly, so a map is expected here.
        if (resultData == null) {
            result = LocalFileImpl.getInstance().getLastResult(getActivity());
        }else {
            result = resultData;
        }
        KSLog.print("叮咛体检==最后一次体检结果result:" + result);

        //用户未登录
        if (getUser() == null) {
            this.textTip.setText("欢迎试用叮咛体检");
            // In trial mode the test button logs an event, opens the analysis screen and finishes
            // the current activity.
            this.buttonDotry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    umOnEvent("v2_main_clicktest_try");
                    KSUIUtil.openActivity(getActivity(), null, DotryAnalyseActivity.class);
                    getActivity().finish();
                }
            });
            // Math.abs makes the raw value non-negative before banding, so a stored -60 is treated
            // as 60.
            huanjing = Math.abs(KSStringUtil.getInt(result.get("huanjing")));
            this.initProgressData(false);
        }
        //关爱家人
        else if (isHelp) {
            this.barTitle.setText("关爱家人");
            // examType is read from resultData, not from result, so help mode requires resultData.
            // Values other than 2, 3 and 4 leave textTip at whatever text the layout gives it.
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
                    // In help mode the test button closes the host through
                    // KSUIUtil.finishActivityForResult, passing the value 100.
                    KSUIUtil.finishActivityForResult(getActivity(), null, 100);
                }
            });
            huanjing = Math.abs(KSStringUtil.getInt(result.get("huanjing")));
            this.initProgressData(false);
        }
        //正常登录
        else {


            boolean oldVersion = false;
            String tip;

            if (oldVersion) {
                tip = "小叮建议您马上进行体检！";
            } else {
                // getTipString dereferences getUser() and the user's nextHisTime, so it is reached
                // only in this signed-in branch.
                tip = this.getTipString(result);
            }

            this.textTip.setText(tip);
            // The signed-in test button stores gender and opens the analysis screen, but unlike
            // the trial path it does not finish the current activity.
            this.buttonDotry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    umOnEvent("v2_main_clicktest_myself");
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.putAppData("gender", getUser().get("gender"));
                    KSUIUtil.openActivity(activity, null, DotryAnalyseActivity.class);
                }
            });



            if (oldVersion) {
                huanjing = 0;
            } else {
                huanjing = Math.abs(KSStringUtil.getInt(result.get("huanjing")));
            }
            this.initProgressData(oldVersion);

        }
        // These bands test the displayed score that initProgressData has just written into
        // huanjing, not the raw value. A raw 50 becomes 100, which is green. A raw 60 becomes 60 +
        // round(20 * 0.4) = 68, which gets the red picture and title.
        if (huanjing >= 90) {
            imageView.setImageResource(R.drawable.home_dabai_green);
            textTitle.setText("身体棒棒的");
            textTitle.setTextColor(getResources().getColor(R.color.result_blue));
            Drawable drawable = getResources().getDrawable(R.drawable.home_alert_blue);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textTitle.setCompoundDrawables(drawable, null, null, null);
        }
        else if (huanjing >= 75) {
            imageView.setImageResource(R.drawable.home_dabai_orange);
            textTitle.setText("身体容易引起");
            textTitle.setTextColor(getResources().getColor(R.color.result_red));
            Drawable drawable = getResources().getDrawable(R.drawable.home_alert_red);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textTitle.setCompoundDrawables(drawable, null, null, null);
        }
        else {
            imageView.setImageResource(R.drawable.home_dabai_red);
            textTitle.setText("身体容易引起");
            textTitle.setTextColor(getResources().getColor(R.color.result_red));
            Drawable drawable = getResources().getDrawable(R.drawable.home_alert_red);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textTitle.setCompoundDrawables(drawable, null, null, null);
        }


        // setExamCount and initBottomData fetch their own data again rather than using the local
        // result chosen above.
        this.setExamCount();

        this.initBottomData();

        //底部数字提示
        int max = 30;
        int min = 20;
        final Random random = new Random();
        int s = random.nextInt(max)%(max-min+1) + min;
        String text = "提示：有"+s+"%的用户检测出与你相同的分数，同时也参与了调理计划，调理前需问诊哦~";
        ForegroundColorSpan builder_colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.result_blue));
        SpannableStringBuilder builder= new SpannableStringBuilder(text);
        // Indices 4 to 7 (end exclusive) cover the number and percent sign that follow the
        // four-character prefix. This holds only because s always has two digits in the range
        // 20..30.
        builder.setSpan(builder_colorSpan, 4, 7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textPercent.setText(builder);

    }

    //体检人次
    public void setExamCount(){
        // The count prefers the activity's "examcount" app data. A positive value is shown and
        // saved into the stored last result, so later loads without app data still find it.
        // Otherwise the count saved earlier in that stored result is shown.
        Map<String,Object> result = LocalFileImpl.getInstance().getLastResult(getActivity());
        int count = KSStringUtil.getInt(((BaseActivity) getActivity()).getAppData("examcount"));
        if (count > 0){
            this.textCount.setText("体检人次："+count);
            result.put("examcount",count);
            LocalFileImpl.getInstance().saveLastResult(getActivity(), result);
        }else {
            count = KSStringUtil.getInt(LocalFileImpl.getInstance().getLastResult(getActivity()).get("examcount"));
            this.textCount.setText("体检人次："+count);
        }

    }

    //底部分析结果
    public void initBottomData() {

        // Help mode hides both bottom panels, so neither the analysis summary nor the plan buttons
        // appear for a relative's result.
        if (isHelp) {
            getView().findViewById(R.id.layout1).setVisibility(View.GONE);
            getView().findViewById(R.id.layout2).setVisibility(View.GONE);
        }
        else {

            boolean oldVersion = false;
            if (oldVersion) {
                textDesc.setText("");
                getView().findViewById(R.id.layout1).setVisibility(View.GONE);
                getView().findViewById(R.id.layout2).setVisibility(View.GONE);
            } else {

                Map<String,Object> result = null;

                // Uses the same source selection as initData, so the top and bottom sections
                // describe the same result map.
                if (resultData == null) {
                    result = LocalFileImpl.getInstance().getLastResult(getActivity());
                }
                else {
                    result = resultData;
                }

                // A final copy is needed so the login dialog's click listener below can capture
                // the map and read its hisId.
                final Map<String,Object> result2 = result;

                String viewResult = KSStringUtil.getString(result.get("viewResult"));

                // layout1 is shown when the result has no viewResult text. Otherwise layout2 shows
                // that text together with the analysis and plan buttons.
                if (KSStringUtil.isEmpty(viewResult)) {
                    getView().findViewById(R.id.layout1).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.layout2).setVisibility(View.GONE);
                }
                else {
                    getView().findViewById(R.id.layout1).setVisibility(View.GONE);
                    getView().findViewById(R.id.layout2).setVisibility(View.VISIBLE);

                    TextView textResult = (TextView) getView().findViewById(R.id.textResult);
                    textResult.setText("通过深度分析，得出您属于：" + viewResult);

                    getView().findViewById(R.id.buttonResult).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (getUser() == null) {
                                umOnEvent("v2_main_clickanalyse_try");
                            }else {
                                umOnEvent("v2_main_clickanalyse_myself");
                            }
                            KSUIUtil.openActivity(getActivity(), null, DotryResultAnalyseActivity.class);
                        }

                    });
                    getView().findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Adding a plan needs a signed-in user. A trial user is asked to log
                            // in, and on confirm the login screen receives the trial's hisId as
                            // lastHisId with isTry = true. A signed-in user goes straight to the
                            // plan list with a slide-up transition.
                            if (getUser() == null) {
                                umOnEvent("v2_main_clickplan_try");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.comm_kstip);
                                builder.setMessage("您尚未登录，是否立即登录？");
                                builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        KSActivityManager.getInstance().finishAll(DotryGetInfoActivity.class);
                                        Map<String, Object> obj = new HashMap<String, Object>();

                                        obj.put("lastHisId", KSStringUtil.getString(result2.get("hisId")));
                                        obj.put("isTry", true);
                                        KSUIUtil.openActivity(getActivity(), obj, LoginLoginActivity.class);
                                    }
                                });
                                builder.setNegativeButton(R.string.comm_cancle, null);
                                builder.create().show();
                            }else {
                                umOnEvent("v2_main_clickplan_myself");
                                KSUIUtil.openActivity(getActivity(), null, PlanCureListActivity.class, R.anim.push_up_in, R.anim.hold);
                            }

                        }

                    });
                }
            }
        }
    }
    //筛查图形
    private void initProgressData(boolean oldVersion){

        // Each branch picks the advice texts for one raw band and remaps huanjing onto the
        // displayed score scale. When oldVersion is true, the score is forced to 100 and the texts
        // get placeholders.
        if (oldVersion) {
            huanjing = 100;
            textAlert.setText("还没体检");
            textDo.setText("还没体检");
            textAvoid.setText("还没体检");
        } else if (huanjing >= 80) {

            // Raw 80..100 maps linearly downward to 60..40; for example, raw 90 gives 40 + 10 =
            // 50.
            huanjing = 40 + (100 - huanjing) * 1;

            textAlert.setText("易肌肉松弛，皮肤出油，汗多，困倦，懒动，嗜睡，头晕心慌，容易引起容易肠胃功能失调、内分泌失调，便秘或便溏，有的人容易长痘，甚至头面、后背等多部分都是痘痘。");
            textDo.setText("1.多用茯苓、陈皮等泡茶喝，多吃白萝卜。\n2.适度的有汗运动，或者适度汗蒸。\n3.吃些香蕉、多喝温水，去排便，保持大便通畅。");
            textAvoid.setText("1.不要坐太久，起来多活动活动。\n2.吃饭不要太快，要细嚼慢咽。");

        } else if (huanjing >= 55) {

            // Raw 55..79 maps to 70..60 in steps of 0.4. Raw 55 gives 60 + round(25 * 0.4) = 70,
            // and raw 79 gives 60 + round(0.4) = 60. Math.round on a double returns a long, hence
            // the cast.
            huanjing = 60 + (int) Math.round((80 - huanjing) * 0.4);

            textAlert.setText("肉食偏多或过饱，久坐懒动，易嗜睡，皮肤油腻，口中有黏腻感，喉咙有痰，容易引起肠胃功能失调、内分泌失调，消化功能不足，排便不畅或大便不成形，肚腹多肥圆，易长痘等。");
            textDo.setText("1.喝温开水，或喝茶。\n2.饮食宜健脾利湿为主，例如：白萝卜、葱、蒜、橘子等。\n3.保护胃肠，每餐只吃七八分饱。");
            textAvoid.setText("1.肥甘厚腻，甜食、油腻。\n2.暴饮暴食。\n3.久坐，熬夜。");

        } else if (huanjing >= 45) {

            // Raw 45..54 peaks at raw 50: raw 50 gives 100, raw 45 gives 100 - 20 = 80, and raw 54
            // gives 84.
            huanjing = 100 - (Math.abs(huanjing-50)*4);
            textAlert.setText("一般不易疲劳，精力充沛，睡眠、食欲好，大小便正常。有的人易闷闷不乐、情绪低沉，常有胸闷，经常无缘无故的叹气，易失眠。或者容易过敏。");
            textDo.setText("1.喝玫瑰花茶，或玫瑰花汁饮品。\n2.多吃五谷杂粮、蔬菜水果。\n3.听舒缓的轻音乐。");
            textAvoid.setText("1.情绪激烈，过于敏感。\n2.独自待在家里，不与人沟通。");

        } else if (huanjing >= 20) {

            // Raw 20..44 maps to 75..80; for example, raw 44 gives 75 + round(4.8) = 80.
            huanjing = 75 + (int) Math.round((huanjing - 20) * 0.2);

            textAlert.setText("容易出现疲劳、乏力或烦热、胃肠消化能力差、易感冒、抗病能力差等情况。");
            textDo.setText("1.喝枸杞红枣茶，或喝参茶。\n2.宜多吃容易消化的食物，如粥油、蔬菜粥等。\n3.定时定量、少吃零食。");
            textAvoid.setText("1.剧烈运动、挥汗如雨。\n2.冰冷寒凉或未熟食品。");

        } else {

            // Raw values below 20 map to 70..75: raw 0 gives 70, and raw 19 gives 70 + round(4.75)
            // = 75.
            huanjing = 70 + (int) Math.round((huanjing+0) * 0.25);

            textAlert.setText("容易出现手脚心发热、脸上冒火、口渴、喉咙干、皮肤干燥、眼睛干涩、性情急躁等情况。");
            textDo.setText("1.来一杯龙井茶，或喝麦冬茶。\n2.宜吃清蒸、焖、煮、炖的食物。\n3.太晚了，早点休息吧，保障充足的睡眠很重要哦。");
            textAvoid.setText("1.房事过度。\n2.辛辣、油炸、煎炒的食品。");

        }
        // 开始动画
        startProgress(progressArc,huanjing);

    }

    // 圆形进度条动画
    private void startProgress(final ArcProgress arcProgress,final int count) {
        // The task runs on KSStringUtil's timer, first after 500 ms and then every 100 ms. Each
        // tick hops to the UI thread, because views may only change there. Each tick lowers the
        // gauge by one, so going from 100 to 70 takes 30 ticks, about 3.5 s counting the first
        // delay.
        KSStringUtil.getTimer().schedule(new TimerTask() {

            @Override
            public void run() {

                // Once the fragment is detached, getActivity() returns null and the task cancels
                // itself, so no further ticks run.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int x = arcProgress.getProgress();
                            // When the gauge reaches the target, or starts at or below it, the
                            // final value is written and the task stops. The Runnable has no
                            // cancel method of its own, so cancel() resolves to the enclosing
                            // TimerTask.
                            if (x <= count) {
                                arcProgress.setProgress(count);
                                textPoint.setText(count+"");
                                cancel();
                                //结束刷新，判断当前页是否是扫描刷新，方便自动分享截屏。
                                if (SharedPrefsSysUtil.getValue(getActivity(),"isScan",false)){
                                    SharedPrefsSysUtil.putValue(getActivity(),"isScan",false);
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (getActivity() instanceof MainActivity){
                                                MainActivity activity = (MainActivity) getActivity();
                                                activity.doShare();
                                            }else if (getActivity() instanceof DotryResultActivity){
                                                DotryResultActivity activity = (DotryResultActivity) getActivity();
                                                activity.doShare();
                                            }
                                            else if (getActivity() instanceof DotryResultHelpActivity){
                                                DotryResultHelpActivity activity = (DotryResultHelpActivity) getActivity();
                                                activity.doShare();
                                            }
                                        }
                                    }, 500);

                                }



                            }
                            else {
                                // Steps down by one and clamps at count, so the gauge never drops
                                // below the target.
                                x = x-1;
                                x = x <= count ? count : x;
                                arcProgress.setProgress(x);
                                textPoint.setText(x+"");
                                // The thresholds 89 and 74 match the 90 and 75 bands in initData.
                                // The background swap to orange, then red, happens in
                                // onAnimationStart of a 500 ms alpha fade from 0.8 to 1.0. Since
                                // the countdown visits each value once, each swap fires at most
                                // once per run.
                                if (x == 89) {
                                    AlphaAnimation anim= new AlphaAnimation(0.8f, 1.0f);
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
                                }
                                else if (x == 74) {
                                    AlphaAnimation anim= new AlphaAnimation(0.8f, 1.0f);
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
        }, 500, 100);

    }

    //提示语判断
    private String getTipString(Map<String,Object> result) {
        // 下次体检时间未到时提示该日期，否则显示未体检天数
        String nextHisTime = KSStringUtil.getString(getUser().get("nextHisTime"));
        // nextHisTime is compared with today's date plus " 00:00:00" as plain text, so the order
        // is correct only when nextHisTime has the same fixed-width layout as getDatyStr's output.
        // A future next-check time gives a tip naming its month and day. Otherwise the days since
        // the result's addTime choose the wording.
        String nowTime = KSStringUtil.getDatyStr(new Date()) + " 00:00:00";
        String alertTime;
        String tip;
        //设置下次体检时间
        if(!KSStringUtil.isEmpty(nextHisTime) && nowTime.compareTo(nextHisTime) < 0) {
            alertTime = KSStringUtil.getDateStr(KSStringUtil.stringToDate(nextHisTime), "MM月dd号");
            tip = "小叮建议您" + alertTime + "再次进行体检！";
        }
        // 未体检天数
        else {
            String addTime = KSStringUtil.getString(result.get("addTime"));//报告生成时间
            int days = KSStringUtil.daysBetween(KSStringUtil.stringToDateShort(addTime),new Date());
            // Zero and one day get their own wording. An addTime three days back falls to default
            // and gives the generic tip with 3.
            switch (days) {
                case 0:
                    tip = "今天体检结果";
                    break;
                case 1:
                    tip = "昨天体检结果";
                    break;
                default:
                    tip = "您有" + days +"天未体检了，小叮建议您立即体检";
                    break;
            }
        }
        return tip;
    }

    /**
     * Restores the green background and the gauge value of 100 that startProgress counts down
     * from, then reruns initData. initData re-wires the test button, recomputes huanjing from the
     * result and starts a new countdown.
     */
    public void reloadData(){
        layoutImage.setBackgroundResource(R.drawable.home_bg_green);
        progressArc.setProgress(100);
        textPoint.setText("100");
        initData();
    }

    public ScrollView getScrollView(){
        return scrollView;
    }

    /**
     * After initData has run, this returns the displayed score written by initProgressData rather
     * than the raw value stored in the result.
     */
    public int getHuanjing(){
        return huanjing;
    }

}

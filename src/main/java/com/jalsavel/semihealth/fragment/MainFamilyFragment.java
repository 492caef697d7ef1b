/*
 * Lets the user pick a family member (mother, father or friend) to run a tongue exam for, or to
 * reopen that member's last result. Selection state lives in curPosition and is redrawn by
 * doSelected. doSelected animates the old and new choices and sizes the buttons by whether
 * LocalFileImpl holds a cached result. On start, initData selects the mother and asks the server
 * for each type's latest history id. getLastResult then fetches any result not yet cached, saves
 * it locally and redraws the selection so the result button appears. Screen positions (mother 1,
 * father 2, friend 3) differ from the exam types sent onward (friend 2, father 3, mother 4).
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.activity.dotry.DotryGetInfoHelpActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultHelpActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 家人健康
 * 
 * 
 */
public class MainFamilyFragment extends BaseFragment {

    /**
     * These are screen positions, not exam types: the father is position 2 but exam type 3. doTry,
     * the result button and doSelected each repeat this mapping.
     */
    private static final int POSITION_FATHER = 2; // 父亲
    private static final int POSITION_MOTHER = 1; // 母亲
    private static final int POSITION_OTHER = 3; // 亲友
    
    private FrameLayout layoutFather, layoutMother,layoutOther;

    private Button buttonDotry;
    private Button buttonResult; // 看结果按钮
    
    /**
     * Starts at 0, which matches no position.
     */
    private int curPosition; // 当前选中编号

    public MainFamilyFragment() {
        this.resId = R.layout.fragment_main_family;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.tab_family);

        initView();
        initData();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        getView().findViewById(R.id.barItemLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        
        layoutFather = (FrameLayout) getView().findViewById(R.id.layoutFather);
        layoutMother = (FrameLayout) getView().findViewById(R.id.layoutMother);
        layoutOther = (FrameLayout) getView().findViewById(R.id.layoutOther);
        buttonDotry = (Button) getView().findViewById(R.id.buttonDotry);
        buttonResult = (Button) getView().findViewById(R.id.buttonResult);
        
        // 选中哪一个
        View.OnClickListener typeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each layout selects its own position. The chosen layout is enlarged and the
                // previous one shrunk.
                switch (v.getId()) {
                case R.id.layoutFather:
                    doSelected(POSITION_FATHER);
                    break;
                case R.id.layoutOther:
                    doSelected(POSITION_OTHER);
                    break;
                case R.id.layoutMother:
                    doSelected(POSITION_MOTHER);
                    break;
                }
            }
        };
        layoutFather.setOnClickListener(typeClickListener);
        layoutMother.setOnClickListener(typeClickListener);
        layoutOther.setOnClickListener(typeClickListener);

        // 开始检查
        buttonDotry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doTry();
            }
        });
        
        // 查看上次的检查结果
        buttonResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The defaults are an empty map and exam type 2. Each case replaces both with the
                // member's exam type and the cached result from LocalFileImpl, which is null when
                // nothing is cached.
                Map<String,Object> lastResult = new HashMap<String,Object>();
                int helpType = 2;
                switch (curPosition) {
                    case POSITION_FATHER:
                        helpType = 3;
                        lastResult = LocalFileImpl.getInstance().getLastResultFather(getActivity());
                        break;
                    case POSITION_MOTHER:
                        helpType = 4;
                        lastResult = LocalFileImpl.getInstance().getLastResultMother(getActivity());
                        break;
                    case POSITION_OTHER:
                        helpType = 2;
                        lastResult = LocalFileImpl.getInstance().getLastResultOther(getActivity());
                        break;
                }
                // A null cache means there is nothing to show, so nothing opens. Otherwise the map
                // gets isHelp and examType before being opened with openActivityForResult.
                if (lastResult != null) {
                    lastResult.put("isHelp", true);
                    lastResult.put("examType", helpType);
                    KSUIUtil.openActivityForResult(getActivity(), lastResult, DotryResultHelpActivity.class);
                }
            }
        });
    }

    /**
     * 开始尝试检查
     */
    public void doTry() {
        // The cast assumes the host activity is a BaseActivity, which putAppData needs.
        BaseActivity activity = ((BaseActivity) getActivity());
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("isHelp", true);
        
        // Father and mother get a fixed gender ("0" and "1") stored both in the extras and in app
        // data, then go straight to DotryAnalyseActivity. A friend gets no gender here and goes to
        // DotryGetInfoHelpActivity instead. A curPosition matching no case opens nothing.
        switch (curPosition) {
            case POSITION_FATHER: {
                map.put("title", getString(R.string.comm_father));
                map.put("gender", "0");
                map.put("examType", 3);
                activity.putAppData("gender", "0");
                KSUIUtil.openActivity(activity, map, DotryAnalyseActivity.class);
                break;
            }
            case POSITION_MOTHER: {
                map.put("title", getString(R.string.comm_mother));
                map.put("gender", "1");
                map.put("examType", 4);
                activity.putAppData("gender", "1");
                KSUIUtil.openActivity(activity, map, DotryAnalyseActivity.class);
                break;
            }
            case POSITION_OTHER: {
                map.put("title", getString(R.string.comm_friend));
                map.put("examType", 2);
                KSUIUtil.openActivity(getActivity(), map, DotryGetInfoHelpActivity.class);
                break;
            }
        }
        
    }

    /**
     * 加载数据, 显示上次用户重要信息
     */
    private void initData() {
        // Position 1 is the mother, so she is selected before any network reply arrives.
        doSelected(1);
        
        RequestParams params = new RequestParams();
        params.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));

        // Asks for this user's latest exam history ids. The reply is acted on only when its
        // statusCode field is 8.
        KSHttp.post("/tongue/querylastexamhis.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Map<String, Object> map = KSJson.toMap(response);
                    KSLog.print("最后一次的体检历史 map:" + map);
                    int retcode = KSStringUtil.getInt(map.get("statusCode"));
                    if (retcode == 8) {
                        // result maps tongue_exam_type3, 4 and 2 to history ids for father, mother
                        // and friend. Each id is handed to getLastResult with the matching exam
                        // type. Any exception here, such as a missing result map, is caught and
                        // dropped, leaving the current selection unchanged.
                        Map<String, Object> result = (Map<String, Object>) map.get("result");
                        
                        String father = "tongue_exam_type3";
                        String fatherHisId = KSStringUtil.getString(result.get(father));
                        getLastResult(3, fatherHisId);
                        
                        String mother = "tongue_exam_type4";
                        String motherHisId = KSStringUtil.getString(result.get(mother));
                        getLastResult(4, motherHisId);
                        
                        String other = "tongue_exam_type2";
                        String otherHisId = KSStringUtil.getString(result.get(other));
                        getLastResult(2, otherHisId);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * @param type 2:亲友 3：父亲 4：母亲
     * @param hisId
     */
    private void getLastResult(final int type, String hisId) {
        // An empty id means no exam of this type exists, so no request is made.
        if(KSStringUtil.isEmpty(hisId)){
            return;
        }
        // 本地已有缓存则不再请求
        boolean isNeed = false;
        
        // Example: type 3 with a cached father result sets isNeed to false and returns; with no
        // cache, the history is fetched below. Any type other than 3 or 4 is treated as the friend
        // slot.
        if (type == 3) {
            isNeed = LocalFileImpl.getInstance().getLastResultFather(getActivity()) == null;
        } else if (type == 4) {
            isNeed = LocalFileImpl.getInstance().getLastResultMother(getActivity()) == null;
        } else {
            isNeed = LocalFileImpl.getInstance().getLastResultOther(getActivity()) == null;
        }
        if(!isNeed){
            return;
        }
        
        RequestParams params = new RequestParams();
        params.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));
        params.put("hid", hisId);

        // Loads the full record for hid. With statusCode 8, the result map is saved under the slot
        // chosen by type.
        KSHttp.post("/tongue/loadtonguehis.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Map<String, Object> map = KSJson.toMap(response);
                    int retcode = KSStringUtil.getInt(map.get("statusCode"));
                    if (retcode == 8) {
                        Map<String, Object> result = (Map<String, Object>) map.get("result");
                        if (type == 3) {
                            LocalFileImpl.getInstance().saveLastResultFather(getActivity(), result);
                        } else if (type == 4) {
                            LocalFileImpl.getInstance().saveLastResultMother(getActivity(), result);
                        } else {
                            LocalFileImpl.getInstance().saveLastResultOther(getActivity(), result);
                        }
                        // Redraws the current selection so changeButton sees the newly saved
                        // result and shows the result button, even when the saved type is not the
                        // selected one.
                        doSelected(curPosition);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 选择了那一个角色
     * @param position
     */
    private void doSelected(int position) {
        // Both animations scale around the view's center over 700 ms. setFillAfter keeps the final
        // scale, so the selected layout stays at 1.2 until it is shrunk.
        ScaleAnimation scaleBig = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleBig.setDuration(700);
        scaleBig.setFillAfter(true);
        
        ScaleAnimation scaleSmall = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleSmall.setDuration(700);
        scaleSmall.setFillAfter(true);

        // 缩小, 恢复原来的背景
        switch (curPosition) {
            // Shrinks whatever was selected before and clears its background when the animation
            // starts. On the first call curPosition is 0, so no case runs and nothing shrinks.
            case POSITION_FATHER:
                scaleSmall.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        layoutFather.setBackgroundColor(getResources().getColor(R.color.transparency));
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                layoutFather.startAnimation(scaleSmall);
                break;
            case POSITION_OTHER:
                scaleSmall.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        layoutOther.setBackgroundColor(getResources().getColor(R.color.transparency));
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                layoutOther.startAnimation(scaleSmall);
                break;
            case POSITION_MOTHER:
                scaleSmall.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        layoutMother.setBackgroundColor(getResources().getColor(R.color.transparency));
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                layoutMother.startAnimation(scaleSmall);
                break;
        }
        // curPosition is updated between the two switches: the first must see the old position,
        // while the result button and doTry read the new one.
        curPosition = position;
        
        // 放大,展示背景, 且设置检查的按钮是否显示查看上次的结果
        Map<String,Object> lastResult = null;
        // Example: tapping the father layout sets the button text, reads the father cache, lets
        // changeButton size the buttons, then grows the layout on a green circle.
        switch (position) {
            case POSITION_FATHER:
                buttonDotry.setText("为爸爸体检");
                // 显示上次的检查结果
                lastResult = LocalFileImpl.getInstance().getLastResultFather(getActivity());
                changeButton(lastResult);
                
                layoutFather.setBackgroundResource(R.drawable.shape_circle_green);
                layoutFather.startAnimation(scaleBig);
                break;
            case POSITION_OTHER:
                buttonDotry.setText("为亲友体检");
                // 显示上次的检查结果
                lastResult = LocalFileImpl.getInstance().getLastResultOther(getActivity());
                changeButton(lastResult);
                
                layoutOther.setBackgroundResource(R.drawable.shape_circle_green);
                layoutOther.startAnimation(scaleBig);
                break;
            case POSITION_MOTHER:
                buttonDotry.setText("为妈妈体检");
                // 显示上次的检查结果
                lastResult = LocalFileImpl.getInstance().getLastResultMother(getActivity());
                changeButton(lastResult);
                
                layoutMother.setBackgroundResource(R.drawable.shape_circle_green);
                layoutMother.startAnimation(scaleBig);
                break;
        }
    }

    /**
     * 改变按钮的展示
     * @param lastResult
     */
    private void changeButton(Map<String,Object> lastResult){
        // With no cached result, the exam button widens to 200 dp and the result button is
        // removed. With a result, it narrows to 130 dp to leave room for the result button. New
        // LinearLayout.LayoutParams are used, so buttonDotry is expected to sit in a LinearLayout.
        if (lastResult == null) {
            buttonDotry.setLayoutParams(new LinearLayout.LayoutParams(KSUIUtil.dip2px(getActivity(), 200), LinearLayout.LayoutParams.WRAP_CONTENT));
            buttonResult.setVisibility(View.GONE);
        } else {
            buttonDotry.setLayoutParams(new LinearLayout.LayoutParams(KSUIUtil.dip2px(getActivity(), 130), LinearLayout.LayoutParams.WRAP_CONTENT));
            buttonResult.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 帮助他人填写数据后的回调
     */
    public void helpSuccess() {
        // Rerunning doSelected for the current position rereads the cache, so a result saved by
        // the help flow turns on the result button.
        doSelected(curPosition);
    }
}

/*
 * Shows the most recently stored result as advice: it loads the last saved report from local
 * storage, marks it as opened from this screen, and hosts it in a ResultAdviceFragment placed in
 * the content container.
 */
package com.jalsavel.semihealth.activity.my;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.fragment.ResultAdviceFragment;
import com.jalsavel.semihealth.local.LocalFileImpl;

import java.util.Map;

/**
 * <b>功能描述</b> 我的饮食建议 <br>
 */
public class MyDietActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_diet);
        setTitle(getString(R.string.myself_diet));

        initView();
    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        // A fragment already in the container, such as one the system restored after recreation,
        // is removed first so that only one advice fragment is shown.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
        if(fragment != null){
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        ResultAdviceFragment resultFragment = new ResultAdviceFragment();

        Map<String, Object> report = LocalFileImpl.getInstance().getLastResult(context);
        // The two marker entries are added only when a saved report exists; a null report is still
        // handed to the fragment.
        if(report!=null){
            report.put("hiddenHealthDB", "hiddenHealthDB");
            report.put("isFromMy", true);
        }
        resultFragment.setData(report);
        getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, resultFragment).commitAllowingStateLoss();
    }


}

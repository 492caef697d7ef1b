/*
 * A banner page whose whole view opens the behaviour-plan screen when tapped. It carries no data
 * of its own.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.View;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.habit.DotryHabitActivity;
import com.jalsavel.semihealth.util.KSUIUtil;

import java.util.Map;

public class BannerPlanFragment extends BaseFragment{


    public BannerPlanFragment(){
        // Layout id stored in resId for BaseFragment to inflate.
        resId = R.layout.fragment_banner_plan;
    }

    /**
     * Accepts data so callers can treat it like other banners, but stores nothing.
     */
    public void setData(Map<String, Object> data) {

    }

    public void resetData(Map<String, Object> data) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is available by now because the view was created before onActivityCreated.
        initView();
        initData();
    }

    private void initView() {
        //广告位点击
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击查看行为计划
                KSUIUtil.openActivity(getActivity(), null, DotryHabitActivity.class);
            }
        });
    }

    private void initData() {

    }
}

/*
 * Shows the discover menu, where six entry views each open an activity through one shared click
 * handler, and three red-dot image views can be shown or hidden. initView wires the entries and
 * hides all three dots. The public showAlertView methods let other code turn a dot on later.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.discover.DiscoverCircleActivity;
import com.jalsavel.semihealth.activity.discover.DiscoverFamilyActivity;
import com.jalsavel.semihealth.activity.discover.DiscoverReadActivity;
import com.jalsavel.semihealth.activity.discover.DiscoverSeekTestActivity;
import com.jalsavel.semihealth.activity.discover.DiscoverSemangTestActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskDoctorListActivity;
import com.jalsavel.semihealth.util.KSUIUtil;

/**
 * 发现的主页面
 * 
 * 
 */
public class MainDiscoverFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Assigned in initView. The showAlertView methods dereference these fields, so those methods
     * must not be called before onActivityCreated has run.
     */
    private ImageView alertCircle, alertRead,alertOnlineask;// 是否显示提醒的红色圆点

    public MainDiscoverFragment() {
        this.resId = R.layout.fragment_main_discover;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.tab_discover));

        initView();
        initData();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // All six entries share this fragment as their listener, and onClick tells them apart by
        // view id.
        getView().findViewById(R.id.discoverFamily).setOnClickListener(this);
        getView().findViewById(R.id.discoverCircle).setOnClickListener(this);
        getView().findViewById(R.id.discoverRead).setOnClickListener(this);
        getView().findViewById(R.id.discoverTest).setOnClickListener(this);
        getView().findViewById(R.id.discoverSemang).setOnClickListener(this);
        getView().findViewById(R.id.discoverOnlineAsk).setOnClickListener(this);
        
        alertCircle = (ImageView) getView().findViewById(R.id.alertCircle);
        alertRead = (ImageView) getView().findViewById(R.id.alertRead);
        alertOnlineask = (ImageView) getView().findViewById(R.id.alertOnlineask);
        // Every dot starts hidden.
        showAlertViewCircle(false);
        showAlertViewRead(false);
        showAlertViewOnlineask(false);
    }

    /**
     * 加载数据
     */
    private void initData() {
    }

    /**
     * 是否显示圈子的红色圆点图标
     * 
     * @param isShow
     */
    public void showAlertViewCircle(boolean isShow) {
        // false uses GONE rather than INVISIBLE, so a hidden dot takes no layout space; the same
        // holds for the other two dot methods.
        if (isShow) {
            alertCircle.setVisibility(View.VISIBLE);
        } else {
            alertCircle.setVisibility(View.GONE);
        }
    }

    /**
     * 是否显示阅读的红色圆点图标
     * 
     * @param isShow
     */
    public void showAlertViewRead(boolean isShow) {
        if (isShow) {
            alertRead.setVisibility(View.VISIBLE);
        } else {
            alertRead.setVisibility(View.GONE);
        }
    }
    
    /**
     * 是否显示在线咨询的红色圆点图标
     * 
     * @param isShow
     */
    public void showAlertViewOnlineask(boolean isShow) {
        if (isShow) {
        	alertOnlineask.setVisibility(View.VISIBLE);
        } else {
        	alertOnlineask.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case opens its activity with no extra data, and an id not listed here is ignored.
        switch (v.getId()) {
        case R.id.discoverFamily: // 家人健康
            KSUIUtil.openActivity(getActivity(), null, DiscoverFamilyActivity.class);
            break;
        case R.id.discoverCircle: // 朋友圈
            KSUIUtil.openActivity(getActivity(), null, DiscoverCircleActivity.class);
            break;
        case R.id.discoverRead: // 体质阅读
            KSUIUtil.openActivity(getActivity(), null, DiscoverReadActivity.class);
            break;
        case R.id.discoverTest: // 体质测试
            KSUIUtil.openActivity(getActivity(), null, DiscoverSeekTestActivity.class);
            break;
        case R.id.discoverSemang: // 气血主题测试
            // Only this entry calls umOnEvent, with the key v2_discover_semang, before opening its
            // screen.
            umOnEvent("v2_discover_semang");
            KSUIUtil.openActivity(getActivity(), null, DiscoverSemangTestActivity.class);
            break;
        case R.id.discoverOnlineAsk://在线咨询
            KSUIUtil.openActivity(getActivity(), null, OnlineAskDoctorListActivity.class);
            break;
        }
    }
}

/*
 * Hosts two tabs, plan detail and replies, as fragments in a ViewPager with an underline indicator
 * and two radio buttons that mirror the current page. Both fragments receive the itemId from the
 * launch data. A page change recolours the tabs and, through autoRefresh, reloads the page now
 * shown after a short delay. Tab clicks move the pager. The hidden right bar text, when clicked,
 * calls the reply fragment's initReplayEditView and is hidden again.
 */
package com.jalsavel.semihealth.activity.plan;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.BaseFragmentAdapter;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.fragment.PlanDetailFragment;
import com.jalsavel.semihealth.fragment.PlanReplyFragment;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * tab切换
 */
public class PlanDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * These indexes follow the order in which the fragments are added to the adapter list.
     */
    private static final int INDEX_DETAIL = 0x00;
    private static final int INDEX_REPLY = 0x01;

    private PlanDetailFragment fragmentDetail;
    private PlanReplyFragment fragmentReply;

    private ViewPager mViewPager;
    private BaseFragmentAdapter mPagerAdapter;
    private UnderlinePageIndicator mIndicator;

    private int curIndex;//0详情 1回复

    private RadioButton tabDetail,tabReply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_detail);
        setTitle("调理详情");
        setItemRightText("取消");
        hideItemRightText();

        initView();

        initData();
    }

    private void initView(){
        tabDetail = (RadioButton)findViewById(R.id.tabPlanDetail);
        tabReply = (RadioButton)findViewById(R.id.tabPlanReply);

        fragmentDetail = new PlanDetailFragment();
        fragmentReply = new PlanReplyFragment();

        List<BaseFragment> datas = new ArrayList<BaseFragment>();
        datas.add(fragmentDetail);
        datas.add(fragmentReply);

        mPagerAdapter = new BaseFragmentAdapter(getSupportFragmentManager(), datas);

        mIndicator = (UnderlinePageIndicator)findViewById(R.id.indicator);

        mViewPager = (ViewPager)findViewById(R.id.viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setFades(false);//指示条不自动淡出
        // The listener is set on the indicator after setViewPager instead of directly on the
        // pager.
        mIndicator.setOnPageChangeListener(this);

        curIndex = 0;
        setTabOnSelected(tabDetail);
        mViewPager.setCurrentItem(curIndex);
    }

    private void initData(){
        // Expects launch data with an itemId, as PlanCureListActivity passes when a grid item is
        // opened.
        String itemId = KSStringUtil.getString(data.get("itemId"));
        fragmentDetail.setItemId(itemId);
        fragmentReply.setItemId(itemId);
    }

    /**
     * 延迟刷新当前页的数据
     */
    public void autoRefresh() {
        // The Handler uses the calling thread's looper, so loadData runs there 150 ms later; any
        // curIndex other than 0 or 1 schedules nothing.
        Handler handler = new Handler();

        switch (curIndex)
        {
            case INDEX_DETAIL:
                handler.postDelayed(new Runnable() {
                    public void run() {
                        fragmentDetail.loadData();
                    }
                }, 150);
                break;
            case INDEX_REPLY:
                handler.postDelayed(new Runnable() {
                    public void run() {
                        fragmentReply.loadData();
                    }
                }, 150);
                break;
        }
    }

    /**
     * Only applies the selected colour; onPageSelected resets the previous tab, since colours are
     * not reset automatically.
     */
    private void setTabOnSelected(RadioButton button){
        if(button != null){
            button.setChecked(true);
            button.setTextColor(getResources().getColor(R.color.tab_textcolor_on));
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
        RadioButton select = null;
        // The old curIndex must be read before it is overwritten, otherwise the new tab would be
        // reset instead of the old one. Example: going from 0 to 1 resets tabDetail, sets curIndex
        // to 1, and selects tabReply.
        if(curIndex == INDEX_DETAIL){
            select = tabDetail;
        }else if(curIndex == INDEX_REPLY){
            select = tabReply;
        }
        if(select != null){
            select.setTextColor(getResources().getColor(R.color.tab_textcolor));
        }

        curIndex = arg0;

        if(arg0 == INDEX_DETAIL){
            select = tabDetail;
        }else if(arg0 == INDEX_REPLY){
            select = tabReply;
        }

        if(select != null){
            setTabOnSelected(select);
        }
        mViewPager.performClick();
        // Runs after curIndex is updated, so the newly selected page is the one reloaded.
        autoRefresh();
    }

    @Override
    public void actionBarClick(View view) {
        switch (view.getId()){
            case R.id.barItemRightText:
                fragmentReply.initReplayEditView();
                hideItemRightText();
                break;
        }
        // The base handler runs for every bar click, after the right-text case.
        super.actionBarClick(view);
    }

    public void tabClickHandler(View view) {
        int checkedId = view.getId();

        // An unknown id falls back to the detail page.
        int viewId = 0;
        if (checkedId == R.id.tabPlanDetail) {
            viewId = INDEX_DETAIL;
        }else if (checkedId == R.id.tabPlanReply) {
            viewId = INDEX_REPLY;
        }
        // ViewPager calls onPageSelected only when the page actually changes, so clicking the
        // current tab neither recolours nor reloads.
        mViewPager.setCurrentItem(viewId);
        curIndex = viewId;
    }

}

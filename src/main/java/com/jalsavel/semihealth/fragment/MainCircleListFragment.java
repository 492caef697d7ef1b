/*
 * Hosts a circle's topic screen: a title bar, three radio-button tabs, and a ViewPager whose
 * adapter holds a single CircleMainNewTopicFragment. setCircleData must run before
 * onActivityCreated. The title is set from circleName, and initView copies circleId into the child
 * fragment. Tab clicks and page changes both update curIndex. Page changes arrive in
 * onPageSelected through the underline indicator, which recolors the tabs and then calls
 * autoRefresh. The public refresh methods (autoRefresh, topicPublishSuccess, topicDeleteSuccess,
 * notifyDataSetChanged, refreshTopicInfo) all forward their work to that one child fragment.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.BaseFragmentAdapter;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.circle.CircleTopicPublishActivity;
import com.jalsavel.semihealth.activity.circle.CircleUserinfoMyActivity;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 圈子的主页面Fragment：热门，最新，排行榜
 * 
 */
public class MainCircleListFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private RadioButton tabHotTopic, tabNewTopic, tabRankings;
    private ViewPager mViewPager;
    private UnderlinePageIndicator mIndicator;
    private BaseFragmentAdapter mPagerAdapter;

    /**
     * Index of the tab last shown. onPageSelected reads it to uncolor the old tab before
     * overwriting it, so it must always match the highlighted tab.
     */
    private int curIndex; // 当前页卡编号
    /**
     * Tab positions used by onPageSelected. They match the indices the tab click listener passes
     * to the pager.
     */
    private static final int INDEX_HOT = 0;
    private static final int INDEX_NEW = 1;
    private static final int INDEX_RANK = 2;

    private String circleId;
    private String circleName;

    // 需要缓冲的页
    private CircleMainNewTopicFragment fragmentNewTopic;
    /**
     * Read by autoRefresh to decide whether to call doHttpQueryWithme before refreshing the
     * new-topic page.
     */
    private boolean hasLoad; // 是否加载过汇信息
    public MainCircleListFragment() {
        this.resId = R.layout.fragment_main_circle_list;
    }

    /**
     * The child fragment receives circleId only once, in initView. Calls made after the view is
     * set up therefore reach only the title-less publish button path, not the child.
     */
    public void setCircleData(String circleId,String circleName) {
        this.circleId = circleId;
        this.circleName = circleName;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(this.circleName);

        // initView must come first, because initData schedules autoRefresh, and autoRefresh uses
        // the fragmentNewTopic that initView creates.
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
        getView().findViewById(R.id.barItemInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KSUIUtil.openActivity(getActivity(), null, CircleUserinfoMyActivity.class);
            }
        });
        getView().findViewById(R.id.barItemRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // circleId is read at click time and passed to the publish screen under the key
                // ciId.
                Map<String, Object> obj = new HashMap<String, Object>();
                obj.put("ciId", circleId);
                KSUIUtil.openActivity(getActivity(), obj, CircleTopicPublishActivity.class, R.anim.push_up_in, R.anim.hold);
            }
        });
        showAlertView(false);
        // 实例化RadioButton标签
        tabHotTopic = (RadioButton) getView().findViewById(R.id.tabHotTopic);
        tabNewTopic = (RadioButton) getView().findViewById(R.id.tabNewTopic);
        tabRankings = (RadioButton) getView().findViewById(R.id.tabRankings);
        // Maps the tapped tab to pager index 0, 1 or 2; an unknown id falls back to 0. curIndex is
        // written after setCurrentItem. If the pager fires onPageSelected during that call, the
        // old tab is therefore uncolored before curIndex changes.
        View.OnClickListener tabClickLitener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置默认TAB，从第一个开始
                int index = 0;
                switch (v.getId()) {
                case R.id.tabHotTopic:
                    index = 0;
                    break;
                case R.id.tabNewTopic:
                    index = 1;
                    break;
                case R.id.tabRankings:
                    index = 2;
                    break;
                }

                mViewPager.setCurrentItem(index);
                curIndex = index;
            }
        };
        tabHotTopic.setOnClickListener(tabClickLitener);
        tabNewTopic.setOnClickListener(tabClickLitener);
        tabRankings.setOnClickListener(tabClickLitener);

        // 页面切换初始化
        fragmentNewTopic = new CircleMainNewTopicFragment();
        fragmentNewTopic.setCircleId(this.circleId);
        List<BaseFragment> datas = new ArrayList<BaseFragment>();
        datas.add(fragmentNewTopic);
        // The pager is built with only the new-topic fragment, and all three tabs drive this one
        // adapter.
        mPagerAdapter = new BaseFragmentAdapter(this.getChildFragmentManager(), datas);

        mIndicator = (UnderlinePageIndicator) this.getView().findViewById(R.id.indicator);
        mViewPager = (ViewPager) this.getView().findViewById(R.id.viewPager);
        mViewPager.setAdapter(mPagerAdapter);
		// The page listener is set on the indicator rather than on the pager, because setViewPager
		// attaches the indicator to the pager's page changes.
		mIndicator.setViewPager(mViewPager);
		mIndicator.setFades(false);// 滑动页面显示与不显示
		mIndicator.setOnPageChangeListener(this);

		// Opens on the new-topic tab. curIndex is set to 1 and that tab is checked before the
		// pager moves, so onPageSelected finds the right old tab to reset.
		curIndex = 1;
		setTabOnSelected(tabNewTopic);
		mViewPager.setCurrentItem(curIndex);
    }

    /**
     * 加载数据，先加载默认的页，这里初始化第一页的Fragment信息
     */
    private void initData() {
    	doHttpQueryWithme();
        // The Handler is created on the main thread running onActivityCreated, so autoRefresh runs
        // there one second later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				autoRefresh();
			}
        }, 1000);
    }

    /**
     * 重新加载数据
     */
    public void reloadData() {
    	doHttpQueryWithme();
    }

    /**
     * 个人中心信息查询
     */
    private void doHttpQueryWithme() {
    }

    /**
     * 是否显示关注你的红色圆点图标
     * 
     * @param isShow
     */
    public void showAlertView(boolean isShow) {
    }

    /**
     * 自动刷新页面
     */
    public void autoRefresh() {
        // Only index 1 has a case, so on any other tab autoRefresh does nothing. The child refresh
        // is delayed 150 ms after the call.
        Handler handler = new Handler();
        switch (curIndex) {
        case 1:{
        	if(!hasLoad){
	        	doHttpQueryWithme();
        	}
            handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fragmentNewTopic.autoRefresh();
				}
            }, 150);
            break;
        }
        }
    }

    /**
     * 帖子发表成功
     */
    public void topicPublishSuccess() {
        // The list reloads at once. The pager switch to index 1 and the curIndex update follow 500
        // ms later, posted to the pager's UI queue.
        fragmentNewTopic.autoReload();
        mViewPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				mViewPager.setCurrentItem(1);
				curIndex = 1;
			}
        }, 500);
    }

    /**
     * 刷新界面的adapter，主题展开
     */
    public void notifyDataSetChanged() {
    	fragmentNewTopic.notifyDataSetChanged();
    }

    /**
     * 帖子删除成功
     */
    public void topicDeleteSuccess() {
    	fragmentNewTopic.autoReload();
    }

    /**
     * 刷新帖子信息, 点赞成功，刷新个人的点赞列表或个人中心的点赞列表
     * @param topicInfo
     */
    public void refreshTopicInfo(Map<String, Object> topicInfo) {
        // A null map is dropped instead of being passed to the child.
        if (topicInfo != null) {
            fragmentNewTopic.refreshTopicInfo(topicInfo);
        }
    }

    /**
     * UI 设置被选中状态
     * 
     * @param obj
     */
    private void setTabOnSelected(RadioButton obj) {
        // Only checks and colors the new tab. onPageSelected resets the old tab's color before
        // calling this.
        if (obj != null) {
            obj.setChecked(true);
            obj.setTextColor(getResources().getColor(R.color.tab_textcolor_on));
        }
    }

    /**
     * 页面滑动状态改变
     * 
     * @param state
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 页面滑动，进入某页面触发
     * 
     * @param position
     * @param positionOffset
     * @param positionOffsetPixels
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * 页面选择
     * 
     * @param position
     */
    @Override
    public void onPageSelected(int position) {
        // 先还原原来的位置
        RadioButton select = null;
        // curIndex still holds the previous page here, so this returns the old tab to the normal
        // text color. A value outside 0..2 leaves select null, and no reset is done.
        if (curIndex == INDEX_HOT) { // 热门
            select = tabHotTopic;
        } else if (curIndex == INDEX_NEW) { // 最新
            select = tabNewTopic;
        } else if (curIndex == INDEX_RANK) { // 排行
            select = tabRankings;
        }

        if (select != null) {
            select.setTextColor(getResources().getColor(R.color.tab_textcolor));
        }

        // Example: swiping from index 1 to 0 recolors tabNewTopic to tab_textcolor, sets curIndex
        // to 0 and checks tabHotTopic.
        curIndex = position;
        if (position == INDEX_HOT) { // 热门
            select = tabHotTopic;
        } else if (position == INDEX_NEW) { // 最新
            select = tabNewTopic;
        } else if (position == INDEX_RANK) { // 排行
            select = tabRankings;
        }
        
        if (select != null) {
            setTabOnSelected(select);
        }
        
        // autoRefresh runs after curIndex is updated, so it acts only when the newly selected page
        // is index 1.
        mViewPager.performClick();
        
        autoRefresh();
    }
}

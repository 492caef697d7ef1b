/*
 * Full-screen pager over image paths, with optional deletion. onCreate reads "content", "curIndex"
 * and "isDelete" from the data map inherited from BaseActivity, starts the current page's download
 * and, with more than one image, each newly selected page's download. In delete mode a tap toggles
 * the top bar and a button removes the current page; closing then sends the remaining list, with
 * "isDel", to the activity in "class", while view mode closes with a "circle_adapternotify"
 * broadcast.
 */
package com.jalsavel.semihealth.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.adapter.KSShowPhotoFragment;
import com.jalsavel.semihealth.adapter.KSShowPhotoFragmentAdapter;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片的浏览
 */
public class KSShowPhotoActivity extends BaseActivity {

    private ViewPager viewPager;
    private PageIndicator mIndicator;
    private KSShowPhotoFragmentAdapter mAdapter;
    private List<String> datas;
    private boolean isDelete;// 是否可删除

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KSUIUtil.hideStatusBar(this);
        setContentView(R.layout.viewpager_showphoto);
        datas = (List<String>) data.get("content");
        final int curIndex = KSStringUtil.getInt(data.get("curIndex"));
        mAdapter = new KSShowPhotoFragmentAdapter(getSupportFragmentManager(), datas);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(mAdapter);
        viewPager.setCurrentItem(curIndex);
        // Posted to the pager's queue, so the first download runs after onCreate has returned.
        viewPager.post(new Runnable() {

            @Override
            public void run() {
                KSShowPhotoFragment fragment = mAdapter.getItem(curIndex);
                fragment.downLoad();
            }
        });
        //仅有一张图无需显示指示器
        if (datas.size() > 1) {
            mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
            mIndicator.setViewPager(viewPager);
            // The listener is set on the indicator, which follows the pager after setViewPager;
            // with a single image only the initial download runs.
            mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    KSShowPhotoFragment fragment = mAdapter.getItem(position);
                    fragment.downLoad();
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

            });
        }
        isDelete = KSStringUtil.getBoolean(data.get("isDelete"));
        if (isDelete) {
            // Flipped once here, so delete mode starts with the top bar in the opposite state to
            // its layout.
            checkStatusBar();
            ImageButton buttonLeft = (ImageButton) findViewById(R.id.buttonLeft);
            ImageButton buttonRight = (ImageButton) findViewById(R.id.buttonRight);
            buttonLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClose();
                }
            });
            buttonRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KSLog.print("删除图片");
                    // Removes the page being viewed; when no pages are left the screen closes
                    // through doClose.
                    int index = viewPager.getCurrentItem();
                    mAdapter.removeItem(index);
                    if (mAdapter.getCount() == 0) {
                        doClose();
                    }
                }
            });
        }
    }

    /*
     * 照片点击的触发
     */
    public void onPhotoTap() {
        if (isDelete) {
            checkStatusBar();
        } else {
            doClose();
        }
    }

    public boolean isDelete() {
        return isDelete;
    }

    private void checkStatusBar() {
        RelativeLayout layoutTop = (RelativeLayout) findViewById(R.id.layoutTop);
        checkViewVisibility(layoutTop);
    }

    /**
     * Toggles between VISIBLE and GONE; INVISIBLE counts as hidden and becomes VISIBLE.
     */
    private void checkViewVisibility(View view) {
        int visible = view.getVisibility();
        if (visible == View.VISIBLE) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void doBack() {
        RelativeLayout layoutTop = (RelativeLayout) findViewById(R.id.layoutTop);
        if (layoutTop.getVisibility() == View.VISIBLE) {
            layoutTop.setVisibility(View.GONE);
        } else {
            doClose();
        }
    }

    /**
     * Reads "class" from this.data because the local map named data below shadows the field.
     */
    private void doClose() {
        if (isDelete) {
            // 把删除后的图片列表传回目标页面
            Class<?> targetClass = (Class<?>) this.data.get("class");
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("list", datas);
            data.put("isDel", true);
            KSUIUtil.openActivityForClear(context, data, targetClass);
        } else {
            // View mode returns nothing to the caller; the broadcast carries no extra data.
            KSUIUtil.sendBroadcast(context, "circle_adapternotify", null);
        }
        // Calls the base doBack, skipping this class's top-bar check.
        super.doBack();
    }
}

/*
 * Builds a reading screen with an auto-rotating banner pager on top and a four-tab pager of list
 * fragments below, and shows a "New" badge on any tab whose server time is newer than its cached
 * list. onActivityCreated builds all views before initData sends the request. The response
 * compares each type's server time with its local cache, sets "newRead"+typeId flags in the
 * activity's app data, and checkAlertMsg turns those flags into badges. Tab clicks and page swipes
 * share curIndex, which picks the child list to refresh. startTimer and stopTimer run the banner
 * through a timer task that posts to a main-thread Handler.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.BaseFragmentAdapter;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.BadgeView;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 发现-健康说
 */
public class MainReadFragment extends BaseFragment implements ViewPager.OnPageChangeListener{

	/**
	 * Page positions in the tab pager; they must match the order in which initView adds fragments
	 * to datas.
	 */
	private static final int INDEX_REPORT = 0;
	private static final int INDEX_KNOWLEDGE = 1;
	private static final int INDEX_EAT = 2;
	private static final int INDEX_TOPIC_WOMAN = 3;
	
	private ViewPager viewPagerBanner;
	
	private RadioButton tabReport, tabKnowledge, tabEat,tabTopicWoman;
	/**
	 * Badges for the four tabs, in the same order as the INDEX constants.
	 */
	private BadgeView badgeView1, badgeView2, badgeView3, badgeView4;
	
	private BaseFragmentAdapter mPagerAdapter;
	private UnderlinePageIndicator mIndicator;
    private ViewPager mViewPager;
    /**
     * Selected tab page. onPageSelected reads it as the previous page before overwriting it, and
     * autoRefresh and modifyReadInfo use it to pick the child fragment.
     */
    private int curIndex;
    /**
     * Index 3 holds a ReadTopicListFragment and the rest hold ReadCommListFragment; the casts in
     * autoRefresh and modifyReadInfo rely on this layout.
     */
    private List<BaseFragment> datas;
	
	public MainReadFragment() {
		resId = R.layout.fragment_main_read;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first, because the response handler started by initData calls
        // checkAlertMsg, which needs the badge views.
        initView();                          
        initData();
    }
    
    private void initView() {
    	viewPagerBanner = (ViewPager) getView().findViewById(R.id.viewPagerBanner);
    	CirclePageIndicator indicatorBanner = (CirclePageIndicator)getView().findViewById(R.id.indicatorBanner);
    	
    	List<BaseFragment> datasBanner = new ArrayList<BaseFragment>();
        datasBanner.add(new BannerReadFragment(R.drawable.banner_read4));
        datasBanner.add(new BannerReadFragment(R.drawable.banner_read3));
        datasBanner.add(new BannerReadFragment(R.drawable.banner_read1));
        datasBanner.add(new BannerReadFragment(R.drawable.banner_read2));
        // Banner pages go through the activity's fragment manager, while the tab pages below use
        // the child fragment manager.
        BaseFragmentAdapter adapter = new BaseFragmentAdapter(getActivity().getSupportFragmentManager(), datasBanner);
        viewPagerBanner.setAdapter(adapter);                                                                                               
        indicatorBanner.setViewPager(viewPagerBanner);    
        
        
		tabReport = (RadioButton) getView().findViewById(R.id.tabHealthReport);
		tabKnowledge = (RadioButton) getView().findViewById(R.id.tabHealthKnowledge);
		tabEat = (RadioButton) getView().findViewById(R.id.tabHealthEat);
		tabTopicWoman = (RadioButton) getView().findViewById(R.id.tabHealthTopicWoman);
		
		badgeView1 = new BadgeView(getActivity(), tabReport);
		badgeView2 = new BadgeView(getActivity(), tabKnowledge);
		badgeView3 = new BadgeView(getActivity(), tabEat);
		badgeView4 = new BadgeView(getActivity(), tabTopicWoman);
		setBadgeView(badgeView1);
		setBadgeView(badgeView2);
		setBadgeView(badgeView3);
		setBadgeView(badgeView4);
		
		// Applies flags already stored in app data, so badges appear before the network check
		// returns.
		checkAlertMsg();
		
		View.OnClickListener tabClickLitener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An id that matches no tab falls back to page 0.
				int position = 0;
				int id = v.getId();
				if ( id == R.id.tabHealthReport ) {
					position = INDEX_REPORT;
				} else if ( id == R.id.tabHealthKnowledge ) {
					position = INDEX_KNOWLEDGE;
				} else if ( id == R.id.tabHealthEat ) {
					position = INDEX_EAT;
				} else if ( id == R.id.tabHealthTopicWoman ) {
					position = INDEX_TOPIC_WOMAN;
				}
				mViewPager.setCurrentItem(position);
				curIndex = position;
			}
		};
		
		tabReport.setOnClickListener(tabClickLitener);
		tabKnowledge.setOnClickListener(tabClickLitener);
		tabEat.setOnClickListener(tabClickLitener);
		tabTopicWoman.setOnClickListener(tabClickLitener);
		
		datas = new ArrayList<BaseFragment>();
        // The constructor arguments are the type ids also used by checkReadAlertMsg and the
        // "newRead" keys.
        datas.add(new ReadCommListFragment(-1));
        datas.add(new ReadCommListFragment(10));
        datas.add(new ReadCommListFragment(13));
        datas.add(new ReadTopicListFragment(11));
        
		mPagerAdapter = new BaseFragmentAdapter(getChildFragmentManager(), datas);
		mIndicator = (UnderlinePageIndicator) getView().findViewById(R.id.indicator);
		
		mViewPager = (ViewPager) getView().findViewById(R.id.viewPager);
		mViewPager.setAdapter(mPagerAdapter);
		
		mIndicator.setViewPager(mViewPager);
        mIndicator.setFades(false);
        // Page changes reach this fragment through the indicator, which setViewPager registers
        // with the pager.
        mIndicator.setOnPageChangeListener(this);
        
        curIndex = 0;
        setTabOnSelected(tabReport);
        mViewPager.setCurrentItem(curIndex);
	}
	
	private void setBadgeView(BadgeView badgeView) {
		badgeView.setBadgePosition(2);
		badgeView.setTextSize(10);
		badgeView.setText("New");
	}
	
	private void initData() {
		// Only a statusCode of 8 is acted on. Any other code, or an exception while parsing,
		// leaves the badges as they were.
		KSHttp.post("/tongue/read/getLastRecordReadTime.htm", null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Map<String, Object> map = KSJson.toMap(response);
					KSLog.print("发现[健康说] - 获取消息提醒 map:"+map);
					if ( KSStringUtil.getInt(map.get("statusCode")) == 8 ) {
						Map<String, Object> result = (Map<String, Object>)map.get("result");
						
						// Each call may set one flag, and checkAlertMsg then applies all four at
						// once.
						checkReadAlertMsg( -1, result);
						checkReadAlertMsg( 10, result);
						checkReadAlertMsg( 13, result);
						checkReadAlertMsg( 11, result);
						
						checkAlertMsg();
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Raises the alert only when this type already has a non-empty cached list and the server time
	 * sorts after the cached time. The comparison is on strings, so for example "20" beats "19".
	 * It matches real time order only when both strings share the same fixed-width format.
	 */
	private void checkReadAlertMsg(int typeId, Map<String, Object> map) {
		Map<String, Object> cache = LocalFileImpl.getInstance().getReadList(getActivity(), typeId);
		List<Map<String, Object>> cacheList = (List<Map<String, Object>>)cache.get("cacheList");
		if ( cacheList != null && cacheList.size() > 0 ) {
			String cacheTime = KSStringUtil.getString(cache.get("cacheTime")); 
			// The result map is keyed by the type id as text, such as "-1" or "10".
			String checkTime = KSStringUtil.getString(map.get(""+typeId)); 
			KSLog.print("发现[健康说] - 获取消息提醒 typeId:"+typeId);
			KSLog.print("发现[健康说] - 获取消息提醒 cacheTime:"+cacheTime);
			KSLog.print("发现[健康说] - 获取消息提醒 checkTime:"+checkTime);
			
			if ( checkTime.compareTo(cacheTime) > 0 ) {
				MainActivity activity = (MainActivity)getActivity();
				activity.showAlertView(true,R.string.tab_read);
				// Only ever sets the flag to true here; it also marks the read tab in the main
				// activity.
				activity.putAppData("newRead"+typeId, true);
			}
		}
	}
	
	public void checkAlertMsg() {
		BaseActivity activity = (BaseActivity)getActivity();						
		// The key is built as "newRead-1", matching the key checkReadAlertMsg writes for type -1.
		boolean typeReport = KSStringUtil.getBoolean(activity.getAppData("newRead"+-1));
		boolean typeKnowledge = KSStringUtil.getBoolean(activity.getAppData("newRead"+10));
		boolean typeEat = KSStringUtil.getBoolean(activity.getAppData("newRead"+13));
		boolean typeTopicWoman = KSStringUtil.getBoolean(activity.getAppData("newRead"+11));
		
		if ( typeReport ) {
			badgeView1.show();
		} else {
			badgeView1.hide();
		}
		
		if ( typeKnowledge ) {
			badgeView2.show();
		} else {
			badgeView2.hide();
		}
		
		if ( typeEat ) {
			badgeView3.show();
		} else {
			badgeView3.hide();
		}
		
		if ( typeTopicWoman ) {
			badgeView4.show();
		} else {
			badgeView4.hide();
		}
	}
	
	public void autoRefresh() {
    	// curIndex is read when the runnable fires after 150 ms, not when it is posted, so a page
    	// change in between decides which child refreshes.
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				// Index 3 is the topic list; this cast must match the order in datas.
				if ( curIndex == 3 ) {
					((ReadTopicListFragment)datas.get(curIndex)).autoRefresh();
				} else {
					((ReadCommListFragment)datas.get(curIndex)).autoRefresh();
				}
			}}, 150);
    }
	
	private void setTabOnSelected(RadioButton button) {
    	// A null button is ignored.
    	if ( button != null ) {
    		button.setChecked(true);
    		button.setTextColor(getResources().getColor(R.color.tab_textcolor_on));
    	}
    }
	
	
	public void modifyReadInfo(Map<String, Object> obj) {
		// The topic list gets a full refresh, while a common list updates the given item.
		if ( curIndex == 3 ) {
			((ReadTopicListFragment)datas.get(curIndex)).autoRefresh();
		} else {
			((ReadCommListFragment)datas.get(curIndex)).modifyReadInfo(obj);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Resets the text colour of the previous tab first, because curIndex is overwritten with the
	 * new position partway through. The new tab is then marked, and the child's refresh is
	 * scheduled on every selection.
	 */
	@Override
	public void onPageSelected(int position) {
		RadioButton select = null;
		if ( curIndex == 0 ) {
			select = tabReport;
		} else if ( curIndex == 1 ) {
	    	select = tabKnowledge;
	    } else if ( curIndex == 2 ) {
	    	select = tabEat;
	    } else if ( curIndex == 3 ) {
	    	select = tabTopicWoman;
	    }
		if ( select != null ) {
			select.setTextColor(getResources().getColor(R.color.tab_textcolor));
		}
		
		curIndex = position;
		if ( position == 0 ) {
	    	select = tabReport;
	    } else if ( position == 1 ) {
	    	select = tabKnowledge;
	    } else if ( position == 2 ) {
	    	select = tabEat;
	    } else if ( position == 3 ) {
	    	select = tabTopicWoman;
	    }
		if ( select != null ) {
	    	setTabOnSelected(select);
	    }
		mViewPager.performClick();
		autoRefresh();
	}
	
	// Advances the banner to the next page, wrapping back to the first one
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// This runs on the main thread, so the pager can be changed safely. With four banners,
			// item 3 wraps to 0 and any other item moves up by one.
			int curItem = viewPagerBanner.getCurrentItem();
			if (curItem == viewPagerBanner.getAdapter().getCount() - 1) {
				curItem = 0;
			} else {
				curItem = curItem + 1;
			}
			viewPagerBanner.setCurrentItem(curItem);
			// Returning false lets the Handler's own handleMessage also run.
			return false;
		}
	});
	
	/**
	 * A null task means the banner is not rotating; startTimer and stopTimer create and clear it.
	 */
	private TimerTask task;
	
	public void startTimer() {
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					// Once the activity is finishing, the task cancels itself but still sends this
					// one last message.
					if (getActivity().isFinishing()) {
						this.cancel();
					}
					handler.sendEmptyMessage(0);
				}
			};

			// First advance comes after 4 seconds, then every 4 seconds. Calling startTimer again
			// while a task exists does nothing.
			KSStringUtil.getTimer().schedule(task, 4000, 4000);
		}
	}
	public void stopTimer() {
		if (task != null) {
			task.cancel();
			// Clearing the field lets a later startTimer schedule a fresh task.
			task = null;
		}
	}
}

/*
 * Shows the plan tab as a list: a date banner in row 0 followed by swipeable plan rows built from
 * a fixed in-memory list. The adapter offsets every data index by one for the banner. Each plan
 * row is wrapped in a SlideView whose hidden delete area removes that entry. onSlide keeps at most
 * one row opened by a swipe at a time. Tapping the banner opens a year/month/day picker dialog;
 * confirming it goes through setTextDate, which updates curDate and curMap and redraws the banner.
 */
package com.jalsavel.semihealth.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.plan.PlanDoDetailActivity;
import com.jalsavel.semihealth.activity.plan.PlanMoreActivity;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.customui.listview.SlideListView;
import com.jalsavel.semihealth.customui.listview.SlideView;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

/**
 * 主页菜单-计划
 */
public class MainPlanFragmentSlide extends BaseFragment implements AdapterView.OnItemClickListener,SlideView.OnSlideListener {

	/**
	 * slideView is the row currently opened by a swipe, which is shrunk when another row slides.
	 */
	private SlideListView listView;
	private SlideAdapter adapter;
	private List<SlideItem> datas;
	private SlideView slideView;
	
	/**
	 * curDate holds the dash-separated date string that selectDate splits into year, month and
	 * day; curMap holds the banner's formatted date and weekday text.
	 */
	private String curDate;
	private Map<String,Object> curMap;
	private AlertDialog dialogBirthday;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.tab_plan));
		initView();
		initData();
	}
	
	public MainPlanFragmentSlide() {
		super();
		resId=R.layout.fragment_main_plan;
	}


	private void initView() {
		final ImageButton imageButton=(ImageButton) getView().findViewById(R.id.imageButton);
		listView = (SlideListView) getView().findViewById(R.id.listView);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KSUIUtil.openActivity(getActivity(), null, PlanMoreActivity.class);
			}
		});
	}

	
	/**
	 * curMap and adapter must exist before setTextDate runs, since it writes into the map and
	 * notifies the adapter.
	 */
	private void initData() {
		curMap=new HashMap<String, Object>();
		datas = new ArrayList<SlideItem>();
		datas.add(newData("如何治疗颈椎","您有5天没有执行了"));
		datas.add(newData("如何治疗失眠","您有3天没有执行了"));
		datas.add(newData("音乐治疗法","您已经坚持了10天"));
		datas.add(newData("如何治疗胃胀","您已经坚持了20天"));
		datas.add(newData("吃花菜","您已经坚持了5天"));
		datas.add(newData("吃白菜","您有2天没有执行了"));
		datas.add(newData("萝卜排骨汤","您已经坚持了4天"));
		datas.add(newData("莲花茶","您有6天没有执行了"));
		datas.add(newData("特质饮品","您已经坚持了7天"));
		adapter = new SlideAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		setTextDate(KSStringUtil.getDatyStr(new Date()));
	}
	
	private SlideItem newData(String title,String desc) {
		return new SlideItem(title,desc);
	}
	
	
	/**
	 * Re-formats the parsed date and stores it in curDate, so the picker's next opening starts
	 * from the chosen date; notifying the adapter redraws the banner from curMap.
	 */
	public void setTextDate(String tag) {
		Date date=KSStringUtil.stringToDateShort(tag);
		curDate = KSStringUtil.getDatyStr(date);
		String dateStr=KSStringUtil.getDateStr(date,"yyyy.MM.dd");
		String weekOfDate=KSStringUtil.getWeekOfDate(date);
		curMap.put("date", dateStr);
		curMap.put("week", weekOfDate);
		adapter.notifyDataSetChanged();
	}


	/**
	 * Row 0 is the banner, so the count is one more than datas and data rows map to datas[position
	 * - 1]. getItem(0) would index -1, which is why onItemClick skips position 0.
	 */
	private class SlideAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size()+1;
		}

		@Override
		public SlideItem getItem(int position) {
			return datas.get(position-1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Two view types keep the banner and slide rows in separate recycle pools, so a
		 * convertView is always of the type being bound and the SlideView cast below holds.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return position==0?0:1;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			SlideView slideView=null;
			int curType = getItemViewType(position);
			
			if(curType==0){
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_plan_banner, parent,false);
				}
				LinearLayout layoutCircle=(LinearLayout) KSViewHolder.get(convertView, R.id.layoutCircle);
				TextView textDate=(TextView) KSViewHolder.get(convertView, R.id.textDate);
				TextView textWeek=(TextView) KSViewHolder.get(convertView, R.id.textWeek);
				layoutCircle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectDate();
					}
				});
				textDate.setText(KSStringUtil.getString(curMap.get("date")));
				textWeek.setText(KSStringUtil.getString(curMap.get("week")));
				return convertView;
			}else{
				// Plan rows are wrapped in a SlideView, with the ViewHolder stored as its tag for
				// reuse.
				slideView = (SlideView) convertView;
				if (slideView == null) {
					View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_plan_main, null);
					
					slideView = new SlideView(getActivity());
					slideView.setContentView(itemView);
	
					holder = new ViewHolder(slideView);
					slideView.setOnSlideListener(MainPlanFragmentSlide.this);
					slideView.setTag(holder);
				} else {
					holder = (ViewHolder) slideView.getTag();
				}
				SlideItem item = getItem(position);
				// Collapses the reused row, so a recycled view that was swiped open does not show
				// up open on another item.
				item.slideView = slideView;
				item.slideView.shrink();
	
				holder.title.setText(item.title);
				
				// The listener is reattached on every bind, so it captures the position this view
				// is currently showing.
				holder.deleteHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// row 0 is the banner, so list rows are offset by one
						datas.remove(position - 1);
						adapter.notifyDataSetChanged();
					}
				});
				return slideView;
			}
		}
	}

	private static class ViewHolder {
		public TextView title;
		public ViewGroup deleteHolder;

		ViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.textTitle);
			deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
		}
	}

	/**
	 * slideView points at the row view currently bound to this item and is replaced on each bind.
	 */
	public class SlideItem {
		public String title;
		public String desc;
		public String icon;
		public SlideView slideView;
		
		public SlideItem() {
		}
		
		public SlideItem(String title, String desc) {
			this.title = title;
			this.desc = desc;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(position!=0){
			adapter.getItem(position);
			KSUIUtil.openActivity(getActivity(), null, PlanDoDetailActivity.class);
		}
	}

	@Override
	public void onSlide(View view, int status) {
		if (slideView != null && slideView != view) {
			slideView.shrink();
		}

		if (status == 2) {
			slideView = (SlideView) view;
		}
	}



	/**
	 * 选择日期
	 */
	private void selectDate() {
		// A fresh dialog is built whenever none is showing, so the pickers start from the current
		// curDate; a dialog that is already open is shown again as it is.
		if (dialogBirthday == null||!dialogBirthday.isShowing()) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View views = inflater.inflate(R.layout.custom_pickerage_dialog, null);
			final NumberPicker picker1=(NumberPicker) views.findViewById(R.id.picker1);
			final NumberPicker picker2=(NumberPicker) views.findViewById(R.id.picker2);
			final NumberPicker picker3=(NumberPicker) views.findViewById(R.id.picker3);
			
			String tagValue = curDate;
			int curYear = KSStringUtil.getInt(KSStringUtil.getCurrentYear());
			List<String> list = KSStringUtil.string2List(tagValue, "-");
			// The year runs from 2014 to the current year, the month from 1 to 12 and the day from
			// 1 to 31. Each starts at the matching part of curDate.
			initNumberPicker(picker1,2014,curYear,KSStringUtil.getInt(list.get(0)));
			initNumberPicker(picker2,1,12,KSStringUtil.getInt(list.get(1)));
			initNumberPicker(picker3,1,31,KSStringUtil.getInt(list.get(2)));

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.comm_selecttime);
			builder.setView(views);
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					int year = picker1.getValue();
					int month = picker2.getValue();
					int date = picker3.getValue();
					//修正day参数(例如 :currentMonth=2 -->maxDay参数一定是2月份的最大天数)
					int maxDays=KSStringUtil.getTotalDays(year+"-"+KSStringUtil.getStringInt(month));
					if(date>maxDays){
						date=maxDays;
					}
					String currentDate=year+"-"+KSStringUtil.getStringInt(month)+"-"+KSStringUtil.getStringInt(date);
					setTextDate(currentDate);
				}
			});
			builder.setNegativeButton(R.string.comm_cancle, null);
			dialogBirthday = builder.create();
		}
		dialogBirthday.show();
	}


	/**
	 * 初始化时间组件
	 */
	private void initNumberPicker(final NumberPicker numberPicker,int start,int range,int currentValue) {
		numberPicker.setMinValue(start);// 开始值
		numberPicker.setMaxValue(range);// 结束数值
		numberPicker.setValue(currentValue);// 设置当前值
		numberPicker.setFocusable(true);// 设置焦点可用
		numberPicker.setFocusableInTouchMode(true);
	}

}

/*
 * Wraps a PopupWindow that holds a list and drops down below an anchor view. Each call to
 * show(View) toggles it open or closed. Rows come from maps through a SimpleAdapter, and the menu
 * key also closes the popup.
 */
package com.jalsavel.semihealth.customui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.jalsavel.semihealth.R;

import java.util.List;
import java.util.Map;

public class KSPopup {
	private Context context;
	private PopupWindow popupWindow;
	private ListView listView;

	public KSPopup(Context context) {
		this.context = context;
		View showView = LayoutInflater.from(context).inflate(R.layout.zap_popup, null);
		showView.setFocusable(true);
		showView.setFocusableInTouchMode(true);
		// The content view is focusable in touch mode so it receives key events, and a release of
		// the menu key closes the popup.
		showView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
					dismiss();
				}
				return false;
			}
		});
		listView = (ListView) showView.findViewById(R.id.listView);
		// The final true makes the popup focusable, which is what lets the key listener above get
		// events.
		popupWindow = new PopupWindow(showView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// Color 0 gives a fully transparent background behind the list.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setAnimationStyle(R.style.msg_operator);
		popupWindow.setOutsideTouchable(true);
	}

	public ListView getListView() {
		return this.listView;
	}

	public void setDatas(List<Map<String, Object>> datas) {
		// Each map needs a "title" entry and an "icon" entry, which are bound in that order to
		// R.id.title and R.id.icon in the row layout.
		SimpleAdapter adapter = new SimpleAdapter(context, datas, R.layout.zap_item_popup, new String[] { "title", "icon" }, new int[] { R.id.title, R.id.icon });
		listView.setAdapter(adapter);
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	public void show(View v) {
		// Calling show again while the popup is open closes it instead, so one anchor tap opens
		// the popup and the next tap closes it.
		if (isShowing()) {
			dismiss();
		} else {
			popupWindow.showAsDropDown(v);
			popupWindow.update();
		}
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

}

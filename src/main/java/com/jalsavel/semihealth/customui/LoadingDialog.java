/*
 * Dialog with no title that shows a spinner above a white message on a translucent black panel.
 * The back key cancels it, and outside touches do not.
 */
package com.jalsavel.semihealth.customui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsavel.semihealth.util.KSUIUtil;

/**
 * 加载中对话框：转圈和一行文字。可按返回键取消，点外部不取消。
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, String msg) {
		super(context);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		int padding = KSUIUtil.dip2px(context, 20);
		layout.setPadding(padding, padding, padding, padding);
		// The 0xCC000000 panel is the only visible part, because the window background is made
		// transparent below.
		layout.setBackgroundColor(0xCC000000);

		layout.addView(new ProgressBar(context));
		TextView textMsg = new TextView(context);
		textMsg.setTextColor(Color.WHITE);
		textMsg.setTextSize(14);
		textMsg.setPadding(0, KSUIUtil.dip2px(context, 10), 0, 0);
		textMsg.setText(msg);
		layout.addView(textMsg);

		setContentView(layout);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}
}

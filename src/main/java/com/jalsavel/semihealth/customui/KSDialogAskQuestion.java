/*
 * Full-screen hint dialog with two image buttons: one closes it, and the other also saves the
 * "notshow_askquestion" preference flag before closing. The AlertDialog is built lazily on the
 * first show() and reused after that; this class only writes the flag, and show() does not check
 * it.
 */
package com.jalsavel.semihealth.customui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;

public class KSDialogAskQuestion {

	private Context context;
	private AlertDialog alertDialog;

	public KSDialogAskQuestion(Context context) {
		this.context = context;
	}

	public void show() {
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(context).create();
			// Touching outside closes the dialog without setting the flag.
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			// The custom layout is set after show() so it replaces the content the dialog installs
			// when first shown.
			setContentView();
			WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
			// Width and height are set to the screen size through KSUIUtil and written back so the
			// window covers the whole screen.
			lp.width = KSUIUtil.getScreenWidth(context);
			lp.height = KSUIUtil.getScreenHeight(context);
			alertDialog.getWindow().setAttributes(lp);
		} else {
			alertDialog.show();
		}
	}

	/**
	 * 设置弹出框的view控件
	 */
	private void setContentView() {
		// 获得窗体控件实例
		LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_dialog_askquestion, null);
		alertDialog.getWindow().setContentView(contentView);

		ImageView confirmView = (ImageView) contentView.findViewById(R.id.buttonComfirm);// 知道了
		ImageView cancleView = (ImageView) contentView.findViewById(R.id.buttonCancle);// 不再显示

		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
		cancleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPrefsSysUtil.putValue(context, "notshow_askquestion", true);
				alertDialog.dismiss();
			}
		});
	}
}

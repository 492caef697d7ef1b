/*
 * Full-screen dialog showing an image and a tip text, closed only through its confirm button or
 * dismiss(). The first show() builds the AlertDialog and binds imageView and textTip. Each later
 * show() reuses the dialog and replaces the image and the text with the new arguments. isShowing
 * can be called before any show().
 */
package com.jalsavel.semihealth.customui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSUIUtil;

/**
 * 健康状态相似对话框
 */
public class KSDialogSameTongue {

	private Context context;
	private AlertDialog alertDialog;
	private ImageView imageView;
	private TextView textTip;

	public KSDialogSameTongue(Context context) {
		this.context = context;
	}

	public void show(int imgId, String tip) {
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(context).create();
			// Neither the back key nor an outside touch closes it, so the confirm button or
			// dismiss() is the only way out.
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			setContentView();
			WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
			lp.width = KSUIUtil.getScreenWidth(context);
			lp.height = KSUIUtil.getScreenHeight(context);
			alertDialog.getWindow().setAttributes(lp);
		} else {
			alertDialog.show();
		}
		// imageView and textTip are assigned in setContentView during the first show(), so they
		// are set before this line on every call.
		imageView.setImageResource(imgId);
		textTip.setText(tip);
	}

	/**
	 * 设置弹出框的view控件
	 */
	private void setContentView() {
		// 获得窗体控件实例
		LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_dialog_sametongue, null);
		alertDialog.getWindow().setContentView(contentView);
		imageView = (ImageView) contentView.findViewById(R.id.imageView);
		textTip = (TextView) contentView.findViewById(R.id.textTip);

		ImageView confirmView = (ImageView) contentView.findViewById(R.id.buttonComfirm);// 继续
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	/**
	 * alertDialog is only created by show(), so this expects show() to have run at least once.
	 */
	public void dismiss() {
		if (alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	public boolean isShowing() {
		// A dialog never shown counts as not showing.
		if (alertDialog == null || !alertDialog.isShowing()) {
			return false;
		} else {
			return true;
		}
	}

}

/*
 * Shows a full-screen photo-taking dialog that is built on the first show call and then reused.
 * The two show variants switch the same views between two modes: a plain mode (tip hidden, OK
 * icon, cancel button shown) and a tip mode (tip text, retry icon, cancel hidden). Tapping either
 * button closes the dialog, and the cancel button first stores the "notshow_takephoto" preference
 * as true. The views exist only after a show call, so dismiss and getTip depend on show having run
 * first.
 */
package com.jalsavel.semihealth.customui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;

public class KSDialogTakePhoto {
	private Context context;
	private AlertDialog alertDialog;

	private LinearLayout layoutTip;
	private TextView textTip;
	private ImageView confirmView;
	private ImageView cancleView;

	public KSDialogTakePhoto(Context context) {
		this.context = context;

	}

	public void show() {
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCanceledOnTouchOutside(true);
			// The dialog is shown before the custom content is set, so the window exists when
			// setContentView replaces its layout. The window is then sized to the full screen
			// width and height.
			alertDialog.show();
			setContentView();
			WindowManager.LayoutParams p = alertDialog.getWindow().getAttributes();
			p.width = KSUIUtil.getScreenWidth(context);
			p.height = KSUIUtil.getScreenHeight(context);
			alertDialog.getWindow().setAttributes(p);
		} else {
			alertDialog.show();
		}
		// The views are reused between calls, so every field that tip mode changes is reset here.
		// Otherwise a tip left from an earlier show(String) would stay visible.
		layoutTip.setVisibility(View.GONE);
		textTip.setText("");
		confirmView.setImageResource(R.drawable.icon_ok);
		cancleView.setVisibility(View.VISIBLE);
	}

	public void show(String tip) {
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			setContentView();
			WindowManager.LayoutParams p = alertDialog.getWindow().getAttributes();
			p.width = KSUIUtil.getScreenWidth(context);
			p.height = KSUIUtil.getScreenHeight(context);
			alertDialog.getWindow().setAttributes(p);
		} else {
			alertDialog.show();
		}
		// Tip mode shows the message, switches the confirm icon to the retry drawable and hides
		// cancel, so the user can only close the dialog.
		layoutTip.setVisibility(View.VISIBLE);
		textTip.setText(tip);
		confirmView.setImageResource(R.drawable.icon_again);
		cancleView.setVisibility(View.GONE);
	}

	private void setContentView() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_dialog_takephoto, null);
		alertDialog.getWindow().setContentView(layout);
		layoutTip = (LinearLayout) layout.findViewById(R.id.layoutTip);
		textTip = (TextView) layout.findViewById(R.id.textTip);
		confirmView = (ImageView) layout.findViewById(R.id.buttonComfirm);
		cancleView = (ImageView) layout.findViewById(R.id.buttonCancle);
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The cancel button saves the preference before closing the dialog.
		cancleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPrefsSysUtil.putValue(context, "notshow_takephoto", true);
				dismiss();
			}
		});
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// The dismiss() wrapper checks isShowing, so calling it again from the dismiss
				// callback does not dismiss the dialog a second time.
				dismiss();
			}
		});
	}

	public void dismiss() {
		if (alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	public boolean isShowing() {
		// The null check lets callers ask whether the dialog is showing before it has been shown
		// for the first time.
		return alertDialog != null && alertDialog.isShowing();
	}

	public String getTip() {
		// Returns the text last set: "" after show(), or the tip after show(String).
		return KSStringUtil.getString(textTip.getText());
	}

}

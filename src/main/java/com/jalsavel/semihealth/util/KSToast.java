/*
 * Shows short or long toast messages through one shared Toast that is created on the first call
 * and afterwards only has its text and duration changed, so each new message replaces the one on
 * screen rather than queuing behind it. Error codes are turned into text before display, and
 * cancleToast hides the shared toast.
 */
package com.jalsavel.semihealth.util;

import android.content.Context;
import android.widget.Toast;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.local.LocalFileImpl;

/**
 * 
 * 显示Toast样式消息
 * 
 */
public class KSToast {

	private static Toast toast;

	public static void showToast(Context context,CharSequence msg) {
		if (toast == null) {
			toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		} else{
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setText(msg);
		}
		toast.show();
	}

	public static void showToastLong(Context context, CharSequence msg) {
		if (toast == null) {
			toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		} else{
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setText(msg);
		}
		toast.show();
	}

	/**
	 * 显示无网络提示的toast
	 * @param context
	 */
	public static void showNoNetworkMessage(Context context) {
		showToast(context, context.getString(R.string.alert_network_toast));
	}


	/**
	 * 跟据错误代码显示错误信息
	 *
	 * @param context
	 * @param errorCode
	 */
	public static void showErrorMessage(Context context, int errorCode) {
		// If no stored message exists for the code, the generic error text is shown with the code
		// in brackets, so code 1001 gives that text followed by "[1001]"; in dev mode a found
		// message gets the same suffix.
		String msg = LocalFileImpl.getInstance().getErrorMessage(context, errorCode + "");
		if (KSStringUtil.isEmpty(msg)) {
			msg = context.getResources().getString(R.string.comm_errortip) + "[" + errorCode + "]";
		} else {
			if (KSStringUtil.ISDEVMODE) {
				msg = msg + "[" + errorCode + "]";
			}
		}
		KSToast.showErrorMessage(context, msg);
	}


	/**
	 * 显示错误吗的toast
	 * @param context
	 * @param msg
	 */
	public static void showErrorMessage(Context context,String msg) {
		showToast(context, msg);
	}
	
	public static void cancleToast() {
		if (toast != null)
			toast.cancel();
	}
}

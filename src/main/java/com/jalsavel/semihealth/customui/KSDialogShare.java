/*
 * Shows a dialog with editable share text and seven platform buttons. Tapping a platform passes
 * that platform and the text as currently edited to doConfirm. The base doConfirm only dismisses,
 * and the cancel button dismisses too. A null content becomes an empty string.
 */
package com.jalsavel.semihealth.customui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.jalsavel.semihealth.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * 分享框：可改的分享文字和各分享平台；点一个平台即调 doConfirm(平台, 文字)，由页面覆写去分享
 */
public class KSDialogShare {
	protected Context context;
	private String content;
	private AlertDialog alertDialog;

	public KSDialogShare(Context context, String content) {
		this.context = context;
		this.content = content == null ? "" : content;
	}

	/** 以体检结果的得分为分享文字（无 score 时为空） */
	public KSDialogShare(Context context, Map<String, Object> result) {
		this(context, scoreText(context, result));
	}

	/**
	 * It returns "" when there is no result or no "score" key. Otherwise the score, turned into a
	 * string, fills the format resource. Being static, it can run inside this(...) and a
	 * subclass's super(...).
	 */
	static String scoreText(Context context, Map<String, Object> result) {
		if (result == null || result.get("score") == null) {
			return "";
		}
		return context.getString(R.string.share_score_text, String.valueOf(result.get("score")));
	}

	public void show() {
		// Each show builds a new dialog. The field keeps only the latest one, and dismiss acts on
		// that one.
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog_share, null);
		// The content is set after show(), since show() first builds the AlertDialog's own layout.
		alertDialog.getWindow().setContentView(layout);
		// AlertDialog 默认挡住输入法，清掉该标志才能编辑文字
		alertDialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		final EditText editContent = (EditText) layout.findViewById(R.id.editContent);
		editContent.setText(content);
		// These two arrays are parallel: the button at index i shares with the platform at index
		// i, so they must keep the same length and order.
		int[] ids = { R.id.shareQQ, R.id.shareQzone, R.id.shareWX, R.id.shareWxCircle, R.id.shareSina, R.id.shareSms,
				R.id.shareMail };
		final SHARE_MEDIA[] medias = { SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
				SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL };
		for (int i = 0; i < ids.length; i++) {
			final SHARE_MEDIA media = medias[i];
			layout.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text is read at click time, so the user's edits are included.
					doConfirm(media, editContent.getText().toString());
				}
			});
		}
		layout.findViewById(R.id.buttonCancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void dismiss() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	/** 选了平台：关闭对话框；子类覆写后做分享 */
	public void doConfirm(SHARE_MEDIA platform, String value) {
		dismiss();
	}
}

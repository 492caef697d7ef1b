/*
 * Share dialog whose text is the app's recommendation string, followed by the score when a result
 * with a score is given.
 */
package com.jalsavel.semihealth.customui;

import android.content.Context;

import com.jalsavel.semihealth.R;

import java.util.Map;

/**
 * 分享应用本身的分享框：文字为应用推荐语，给了体检结果时再加上得分
 */
public class KSDialogShareHome extends KSDialogShare {

	public KSDialogShareHome(Context context) {
		this(context, null);
	}

	public KSDialogShareHome(Context context, Map<String, Object> result) {
		// With no score, scoreText gives "" and trim drops the trailing space.
		super(context, (context.getString(R.string.share_home_text) + " " + scoreText(context, result)).trim());
	}
}

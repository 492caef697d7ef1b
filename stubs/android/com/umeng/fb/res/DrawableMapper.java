/*
 * Stand-in for the Umeng feedback SDK's drawable lookup (com.umeng.fb.res.DrawableMapper): finds
 * the reply bubble backgrounds by name in the app's own drawables (0 when the app has none).
 */
package com.umeng.fb.res;

import android.content.Context;

public class DrawableMapper {
	public static int umeng_fb_reply_left_bg(Context context) {
		return drawable(context, "umeng_fb_reply_left_bg");
	}

	public static int umeng_fb_reply_right_bg(Context context) {
		return drawable(context, "umeng_fb_reply_right_bg");
	}

	private static int drawable(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}

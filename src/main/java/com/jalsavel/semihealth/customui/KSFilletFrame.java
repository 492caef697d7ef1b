/*
 * A vertical frame with a rounded white background, a title line and a content text below it. The
 * content comes from initData.
 */
package com.jalsavel.semihealth.customui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.util.KSUIUtil;

/**
 * 圆角边框：上面一行标题，下面是内容（疾病自测的"描述"、"症状"框）
 */
public class KSFilletFrame extends LinearLayout {
	private TextView textTitle, textContent;

	public KSFilletFrame(Context context) {
		this(context, null);
	}

	public KSFilletFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The 10dp padding is used all round, and half of it is the gap between the title and the
		// content.
		int pad = KSUIUtil.dip2px(context, 10);
		setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		// The background has 8dp corners, a 1dp light-grey border and a white fill.
		bg.setCornerRadius(KSUIUtil.dip2px(context, 8));
		bg.setStroke(KSUIUtil.dip2px(context, 1), Color.LTGRAY);
		bg.setColor(Color.WHITE);
		setBackground(bg);
		textTitle = new TextView(context);
		textTitle.setTextSize(16);
		textContent = new TextView(context);
		textContent.setPadding(0, pad / 2, 0, 0);
		// The title is added first, so it sits above the content.
		addView(textTitle);
		addView(textContent);
	}

	/** 标题（字符串资源）和内容 */
	public void initData(int titleResId, String content) {
		// titleResId must be a string resource id.
		textTitle.setText(titleResId);
		textContent.setText(content);
	}
}

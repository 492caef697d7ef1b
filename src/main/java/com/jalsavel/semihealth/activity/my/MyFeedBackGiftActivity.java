/*
 * Shows the feedback gift details screen, made only of its layout and a fixed title.
 */
package com.jalsavel.semihealth.activity.my;

import android.os.Bundle;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;

//反馈有礼
public class MyFeedBackGiftActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_feedback_gift);
	
		setTitle("礼品详情");
	}
}

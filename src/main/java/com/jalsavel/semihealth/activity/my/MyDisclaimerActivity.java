/*
 * Shows the disclaimer screen: it sets the layout and the title, and its empty initView leaves all
 * content to the layout.
 */
package com.jalsavel.semihealth.activity.my;

import android.os.Bundle;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;

public class MyDisclaimerActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_my_disclaimer);
		setTitle(getString(R.string.help_disclaimer));

		initView();
	}

	private void initView() {

	}
}

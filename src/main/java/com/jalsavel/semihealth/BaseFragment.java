/*
 * Base for fragments that inflate a layout id chosen by the subclass, with helpers for the
 * logged-in user, the fragment's own title bar and analytics events. resId must be set before
 * onCreateView runs, because it is inflated as it stands.
 */
package com.jalsavel.semihealth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsavel.semihealth.local.LocalFileImpl;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 所有 Fragment 的基类：子类在构造时设置布局 resId
 */
public class BaseFragment extends Fragment {

	/** 本 Fragment 的布局 */
	protected int resId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(resId, container, false);
	}

	/** 当前登录用户，未登录为 null */
	public Map<String, Object> getUser() {
		return LocalFileImpl.getInstance().getLoginUserInfo(getActivity());
	}

	/** 本 Fragment 标题栏的标题 */
	public void setTitle(String title) {
		// getView() is null before onCreateView returns and after the view is destroyed, so call
		// this only while the view exists.
		TextView barTitle = (TextView) getView().findViewById(R.id.barTitle);
		if (barTitle != null) {
			barTitle.setText(title);
		}
	}

	public void setTitle(int resId) {
		setTitle(getString(resId));
	}

	public void umOnEvent(String eventId) {
		MobclickAgent.onEvent(getActivity(), eventId);
	}
}

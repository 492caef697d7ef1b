package com.jalsavel.semihealth;

import static com.jalsavel.semihealth.MonitorJobsTest.logIn;
import static com.jalsavel.semihealth.MonitorJobsTest.newUser;
import static com.jalsavel.semihealth.MonitorJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskDoctorReplyActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DoctorJobsTest {

	static Intent with(Map<String, Object> data) {
		return new Intent().putExtra("data", (Serializable) new HashMap<String, Object>(data));
	}

	static ListView list(android.app.Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
	}

	@Test
	public void aDoctorsCommentsAreReadAndAnswered() {
		Backend b = TestSupport.backend();
		Map<String, Object> doc = b.insert("doctors", Backend.map("docName", "赵医生", "points", 0, "replys", 0));
		doc.put("docId", doc.get("id"));
		Map<String, Object> first = newUser(b, "先来的"), me = newUser(b, "后来的");

		logIn(first);
		OnlineAskDoctorReplyActivity a = Robolectric.buildActivity(OnlineAskDoctorReplyActivity.class, with(doc)).setup().get();
		ListView lv = list(a);
		TestSupport.waitFor(() -> "抢个沙发先~".equals(text(lv.getAdapter().getView(1, null, lv), R.id.textAlert)));
		((EditText) a.findViewById(R.id.editText)).setText("医生很耐心");
		a.findViewById(R.id.buttonSend).performClick();
		TestSupport.waitFor(() -> "评论成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
				&& "医生很耐心".equals(text(lv.getAdapter().getView(1, null, lv), R.id.textContent)));

		logIn(me);
		OnlineAskDoctorReplyActivity a2 = Robolectric.buildActivity(OnlineAskDoctorReplyActivity.class, with(doc)).setup().get();
		ListView lv2 = list(a2);
		TestSupport.waitFor(() -> "医生很耐心".equals(text(lv2.getAdapter().getView(1, null, lv2), R.id.textContent)));
		assertEquals("先来的", text(lv2.getAdapter().getView(1, null, lv2), R.id.textTitle));
		// tapping a comment answers its writer
		lv2.performItemClick(null, 1, 0);
		EditText edit = (EditText) a2.findViewById(R.id.editText);
		assertEquals("回复[先来的]的评论...", edit.getHint().toString());
		edit.setText("同意");
		a2.findViewById(R.id.buttonSend).performClick();
		TestSupport.waitFor(() -> "后来的 回复 先来的".equals(text(lv2.getAdapter().getView(1, null, lv2), R.id.textTitle)));
		assertEquals(2, doc.get("replys"));

		// an empty comment is stopped on the phone
		a2.findViewById(R.id.buttonSend).performClick();
		assertEquals("内容不能为空哦~", ShadowToast.getTextOfLatestToast());
		// back hands the doctor, with its new comment count, to the doctor's page
		a2.doBack();
		Map<?, ?> back = (Map<?, ?>) shadowOf(a2).getResultIntent().getSerializableExtra("data");
		assertEquals(100, shadowOf(a2).getResultCode());
		assertEquals(2, back.get("replys"));
		assertTrue(a2.isFinishing());
	}
}

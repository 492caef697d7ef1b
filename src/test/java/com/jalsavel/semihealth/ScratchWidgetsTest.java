package com.jalsavel.semihealth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import com.jalsavel.semihealth.activity.KSShowPhotoActivity;
import com.jalsavel.semihealth.activity.KSTextActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchWidgetsTest {
	@Test
	public void viewer() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("content", new ArrayList<String>(Arrays.asList("/x/a.jpg", "/x/b.jpg", "/x/c.jpg")));
		data.put("curIndex", 1);
		data.put("isDelete", true);
		data.put("class", KSTextActivity.class);
		KSShowPhotoActivity a = Robolectric.buildActivity(KSShowPhotoActivity.class, new Intent().putExtra("data", (java.io.Serializable) data)).setup().get();
		TestSupport.waitFor(() -> true);
		ViewPager p = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(1, p.getCurrentItem());
		a.findViewById(R.id.buttonRight).performClick();
		TestSupport.waitFor(() -> true);
		a.findViewById(R.id.buttonRight).performClick();
		TestSupport.waitFor(() -> true);
		a.findViewById(R.id.buttonRight).performClick();
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals("[]", ((Map<?, ?>) back.getSerializableExtra("data")).get("list").toString());
	}
}

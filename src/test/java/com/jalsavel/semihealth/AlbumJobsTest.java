/*
 * Walks photo picking end to end: two images are inserted into MediaStore, the bucket screen opens
 * the grid for the first bucket, two cells are ticked and the confirm button returns their paths.
 * The "data" extra names the screen to return to and passes from buckets to grid, and the picks
 * come back as "list" in the started intent's "data" extra.
 */
package com.jalsavel.semihealth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.jalsavel.semihealth.activity.AlbumBucketActivity;
import com.jalsavel.semihealth.activity.AlbumGridActivity;
import com.jalsavel.semihealth.activity.KSTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

	/** Inserts an image row as the camera would; returns the file path MediaStore gave it. */
	private static String addImage(String name) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		// Both images get the same relative path, so they fall in one bucket, the first row of the
		// bucket list.
		v.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		// The DATA column holds the file path MediaStore assigned; that path is what the album
		// hands back.
		try (Cursor c = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	@Test
	public void pickTwoPhotosFromAlbum() {
		String a = addImage("a.jpg");
		String b = addImage("b.jpg");
		Map<String, Object> data = new HashMap<String, Object>();
		// as CircleTopicPublishActivity does; the target is any built screen while that one is out
		data.put("class", KSTextActivity.class);
		data.put("number", 9);
		Intent open = new Intent().putExtra("data", (java.io.Serializable) data);
		AlbumBucketActivity buckets = Robolectric.buildActivity(AlbumBucketActivity.class, open).setup().get();
		ListView list = (ListView) buckets.findViewById(R.id.listView);
		// Opening the first bucket starts the grid screen, whose intent is taken below.
		list.performItemClick(list.getChildAt(0), 0, 0);

		Intent toGrid = shadowOf(buckets).getNextStartedActivity();
		AlbumGridActivity grid = Robolectric.buildActivity(AlbumGridActivity.class, toGrid).setup().get();
		GridView gridView = (GridView) grid.findViewById(R.id.gridView);
		gridView.getChildAt(0).performClick();
		gridView.getChildAt(1).performClick();
		grid.findViewById(R.id.bt).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below still returns it.
		TestSupport.waitFor(() -> shadowOf(grid).peekNextStartedActivity() != null);

		Intent back = shadowOf(grid).getNextStartedActivity();
		assertEquals(KSTextActivity.class.getName(), back.getComponent().getClassName());
		Map<?, ?> result = (Map<?, ?>) back.getSerializableExtra("data");
		// Cells 0 and 1 were tapped and the expected list is [b, a], so cell 0 is expected to hold
		// b, the image inserted last.
		assertEquals(Arrays.asList(b, a), result.get("list"));
	}
}

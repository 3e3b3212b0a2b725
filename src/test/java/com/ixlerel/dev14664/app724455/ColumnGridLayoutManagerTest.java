/*
 * Checks that ColumnGridLayoutManager keeps the requested span count until its RecyclerView is
 * laid out, then on a wide screen recalculates it from the view's width, while on a narrow screen
 * it keeps the requested count. attach places a RecyclerView of a given pixel width into a fresh
 * activity; under the mdpi qualifier one dp equals one pixel, so the screen widths in the
 * qualifiers compare directly with the view width.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	private ColumnGridLayoutManager attach(int viewWidth) {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
		recycler.setLayoutManager(layoutManager);
		// The height is fixed at 500; only the width takes part in the column count.
		root.addView(recycler, new FrameLayout.LayoutParams(viewWidth, 500));
		return layoutManager;
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-mdpi")
	public void tabletRecalculatesOnceLaidOut() {
		ColumnGridLayoutManager layoutManager = attach(2000);
		// not laid out yet: the requested count stands
		assertEquals(3, layoutManager.getSpanCount());

		// Idling the main looper runs the pending layout pass, which triggers the recalculation.
		ShadowLooper.idleMainLooper();
		// goal 1200 / 3 = 400: five columns of 400 on a 2000-wide view
		assertEquals(5, layoutManager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w400dp-h800dp-mdpi")
	public void phoneKeepsRequestedCount() {
		ColumnGridLayoutManager layoutManager = attach(2000);
		ShadowLooper.idleMainLooper();
		// At 400 dp wide the screen counts as a phone, so the count stays at 3 although the view
		// is 2000 px wide.
		assertEquals(3, layoutManager.getSpanCount());
	}
}

/*
 * Checks the span count the column grid ends with once it is shown in an activity. On a 400-wide
 * portrait screen it keeps the 2 columns it was given, and on an 800-wide landscape screen it
 * switches to 4 columns, so each column keeps its portrait width.
 */
package com.calrovel.dev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A RecyclerView with the column grid as an activity's content, laid out on screens of 800x400 px.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	private static ColumnGridLayoutManager showGrid(int spanCount)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, spanCount);
		recyclerView.setLayoutManager(layoutManager);
		activity.setContentView(recyclerView);
		// Runs the work posted to the main looper, such as attaching the view to its window,
		// before the span count is read.
		shadowOf(Looper.getMainLooper()).idle();
		return layoutManager;
	}
	
	@Test
	@Config(qualifiers = "w800dp-h400dp-land-mdpi")
	public void landscapeKeepsPortraitColumnWidth()
	{
		// Portrait column width 400 / 2 = 200, and 800 / 4 = 200
		assertEquals(4, showGrid(2).getSpanCount());
	}
	
	@Test
	@Config(qualifiers = "w400dp-h800dp-port-mdpi")
	public void portraitKeepsSpanCount()
	{
		// In portrait the span count given to the constructor is left as it is.
		assertEquals(2, showGrid(2).getSpanCount());
	}
}

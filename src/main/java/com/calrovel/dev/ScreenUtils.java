package com.calrovel.dev;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils
{
	static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * @return The width of the screen in portrait: its shorter side, in pixels.
	 */
	static int getScreenWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The smaller side is the same whichever way the device is held, so the result doesn't
		// change on rotation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}

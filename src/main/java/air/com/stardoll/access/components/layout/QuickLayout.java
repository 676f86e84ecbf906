package air.com.stardoll.access.components.layout;

import air.com.stardoll.access.AccessActivity;

import android.graphics.Point;
import android.util.DisplayMetrics;

public class QuickLayout
{
	/**
	 * The screen size in pixels: x is the width, y the height.
	 */
	public static Point getDimensions()
	{
		// Follows the current orientation: width and height swap when the device rotates.
		final DisplayMetrics metrics = AccessActivity.resources().getDisplayMetrics();
		return new Point( metrics.widthPixels, metrics.heightPixels );
	}
}

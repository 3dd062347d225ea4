package com.ralsalia.base.util;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

public class ResourceUtils {

	@SuppressWarnings("deprecation")
	public static int getColor(Context context, int id) {
		return context.getResources().getColor(id);
	}

	public static String getString(Context context, int id) {
		return context.getString(id);
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density.
	 *
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @param dp
	 *            A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 * @return An int value to represent px equivalent to dp depending on device density
	 */
	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values. Example:
		// 10dp at density 2.75 gives 27.5 + 0.5, so 28px.
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int px = (int) (dp * (displayMetrics.density) + 0.5f);
		return px;
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 *
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @param px
	 *            A value in px (pixels) unit. Which we need to convert into dp
	 * @return A float value to represent dp equivalent to px value
	 */
	public static float pxToDp(final Context context, final int px) {
		// Example: 300px at density 2.0 is 150dp.
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float screenWidthDp(final Context context) {
		return pxToDp(context, context.getResources().getDisplayMetrics().widthPixels);
	}

	public static float screenHeightDp(final Context context) {
		return pxToDp(context,context.getResources().getDisplayMetrics().heightPixels);
	}

	public static String getLanguage(Context context) {
		// Returns the language code of the JVM default locale, not the system setting read by
		// DeviceUtils.getLocale.
		return Locale.getDefault().getLanguage();
	}

}

/*
 * Stores a guide-shown flag in Prefs under "isConstellGuideViewShow", false by default, and starts
 * an Activity by class with optional extras, logging and swallowing any exception from
 * startActivity, such as when the Activity is not declared in the manifest.
 */
package com.ralsalia.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.common.base.log.Logger;
import com.common.base.util.Prefs;

public class NavigationUtils {

	public static boolean isConstellGuideShown(Context context) {
		return Prefs.getBoolean(context, "isConstellGuideViewShow", false);
	}

	public static void setConstellGuideShown(Context context, boolean value) {
		Prefs.putBoolean(context, "isConstellGuideViewShow", value);
	}

	public static void startActivitySafely(Context context, Class<? extends Activity> activity,
			Bundle extras) {
		Intent intent = new Intent(context, activity);
		if(extras!=null){
			intent.putExtras(extras);
		}
		try {
			context.startActivity(intent);
		} catch (Exception ex) {
			Logger.logException(ex);
		}

	}

}

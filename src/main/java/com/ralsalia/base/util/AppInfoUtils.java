/*
 * Reads facts about the running app from the PackageManager, ActivityManager and /proc: manifest
 * meta-data, version name and code, and the name of the current process. Lookup failures are
 * logged through Logger and turned into null or 0 instead of being thrown. isMainProcess combines
 * the two process-name lookups, trying the /proc read first and the ActivityManager scan only when
 * that yields nothing.
 */
package com.ralsalia.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.common.base.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class AppInfoUtils {

	/**
	 * Returns the toString of the named application meta-data entry, or null when the entry, the
	 * meta-data bundle or the package lookup is missing; an integer entry 5 comes back as "5".
	 */
	public static String getMetaData(Context context, String name) {
		String value = null;

		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object obj = null;
			if (info != null && info.metaData != null) {
				obj = info.metaData.get(name);
			}
			if (obj != null) {
				value = obj.toString();
			}
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.logException(ex);
			Logger.e("ContextUtils", "Could not read the name(%s) in the manifest file.", name);
			value = null;
		}

		return value;
	}

	public static String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String versionName = null;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			if (packageInfo != null) {
				versionName = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.logException(ex);
		}
		return versionName;
	}

	public static int getVersionCode(Context context) {
		PackageManager packageManager = context.getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			if (packageInfo != null) {
				versionCode = packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.logException(ex);
		}
		return versionCode;
	}

	/**
	 * Finds the running-process record whose pid equals this process's pid and returns its name;
	 * null when the list is null, empty or has no match.
	 */
	public static String getProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager
				.getRunningAppProcesses();
		if ((runningAppProcesses == null) || runningAppProcesses.isEmpty()) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}

	private static int cachedPid = -1;

	public static String getCurrentProcessName() {
		int pid = android.os.Process.myPid();
		File file = new File("/proc/" + pid + "/cmdline");

		FileInputStream fis = null;
		BufferedReader br = null;
		String line = null;
		try {
			fis = new FileInputStream(file);
			br = new BufferedReader(new InputStreamReader(fis));
			// The first argument in cmdline is the process name; trim also strips trailing NUL
			// characters, since String.trim removes every character up to U+0020.
			line = br.readLine();
			if (line != null) {
				line = line.trim();
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		} finally {
			IoUtils.closeQuietly(br);
			IoUtils.closeQuietly(fis);
		}
		return line;
	}

	public static boolean isMainProcess(Context context) {
		String processName = AppInfoUtils.getCurrentProcessName();
		if (TextUtils.isEmpty(processName)) {
			processName = AppInfoUtils.getProcessName(context);
		}
		String packageName = context.getPackageName();
		// When neither lookup gives a name the process is treated as the main one; otherwise the
		// name must equal the package name, so a process such as "com.example:push" counts as not
		// main.
		return TextUtils.isEmpty(processName) ? true : packageName.equals(processName);
	}

}

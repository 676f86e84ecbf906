/*
 * Stand-in for the Crashlytics crash-reporting SDK, which no package registry here serves.
 * It keeps only the member the app calls, log(String), and writes the line to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	public static void log(String msg) {
		// Logcat only here; the SDK keeps the line for crash reports.
		Log.i("Crashlytics", msg);
	}
}

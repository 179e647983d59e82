/*
 * Writes each call as one debug line under the tag Analytics; the Application and Context
 * arguments are unused, and trackEvent joins its fields with slashes, e.g. ("list", "add", "milk",
 * 2) gives "event list/add/milk/2".
 */
package de.telnedor.config;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Records page views and events in the log; safe to call from any thread.
 */
public class AnalyticsHelper {

	private static final String TAG = "Analytics";

	public static void initTracker(Application application) {
		Log.d(TAG, "init");
	}

	public static void trackPage(String page, Context context) {
		Log.d(TAG, "page " + page);
	}

	public static void trackEvent(String category, String action, String label, int value, Context context) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}
}

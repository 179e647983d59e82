// Stand-in for the GCM client library's registrar (Google Cloud Messaging cannot be reached here).
// It keeps a registration id in the app's preferences and reports registrations to the app's
// GCMIntentService as the real library's broadcast would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFS = "gcm-standin";
	static final String KEY = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Does nothing; the library throws on devices that cannot use GCM.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
	}

	/** Hands out a new id and delivers it to the app's GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		// A locally made random UUID; senderIds are ignored.
		String id = UUID.randomUUID().toString();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, id).commit();
		deliver(context, "registration_id", id);
	}

	static void deliver(Context context, String extra, String id) {
		context.startService(new Intent(GCMBaseIntentService.REGISTRATION).setPackage(context.getPackageName())
				.setClassName(context, context.getPackageName() + ".GCMIntentService").putExtra(extra, id));
	}
}

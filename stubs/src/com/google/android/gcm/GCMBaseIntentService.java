// Stand-in for the GCM client library's base service. Intents handed to it as the GCM broadcast
// receiver would hand them (a message, or a registration change) go to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("error") != null)
				onError(context, intent.getStringExtra("error"));
			else if (intent.getStringExtra("unregistered") != null)
				onUnregistered(context, intent.getStringExtra("unregistered"));
			else
				onRegistered(context, intent.getStringExtra("registration_id"));
		} else {
			// Any action other than REGISTRATION reaches onMessage, deleted-message notices
			// included, unlike the library, which reports those to onDeletedMessages.
			onMessage(context, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}

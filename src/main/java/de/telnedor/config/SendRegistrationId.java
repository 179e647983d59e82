/*
 * Registers the push id when started as a thread: getSettings runs first because it loads the
 * stored account into the static fields that getUTF8Username and getPWSha512 read; the server's
 * answer is dropped.
 */
package de.telnedor.config;

import android.content.Context;

import de.telnedor.persistence.SettingsHelper;

/**
 * Tells the sync server the push id of this device for the stored account.
 */
public class SendRegistrationId extends Thread {

	Context context;
	String regId;

	public SendRegistrationId(Context context, String regId) {
		this.context = context;
		this.regId = regId;
	}

	@Override
	public void run() {
		SettingsHelper.getSettings(context);
		DeleteRegistrationId.call("register_device", SettingsHelper.getUTF8Username(), SettingsHelper.getPWSha512(), regId);
	}
}

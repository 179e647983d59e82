// Stand-in for the Play Store's in-app billing service (version 3). It answers as a store would
// for a user who has bought nothing: no purchases, and no purchase can be started. Only a test's
// own call to recordPurchase adds an owned item.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public interface IInAppBillingService {
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	abstract class Stub implements IInAppBillingService {
		/** The items recorded as bought; a test host clears them between tests. */
		public static final ArrayList<String> owned = new ArrayList<String>();

		/** For tests only: the store reports this item as bought from now on. */
		public static void recordPurchase(String sku) {
			owned.add(sku);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			// The binder is ignored, unlike the real AIDL Stub, which wraps it in a proxy; every
			// call reads the shared owned list.
			return new Stub() {
				@Override
				public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
					Bundle b = new Bundle();
					b.putInt("RESPONSE_CODE", 0);
					ArrayList<String> data = new ArrayList<String>();
					for (String sku : owned)
						data.add("{\"productId\":\"" + sku + "\"}");
					b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
					b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
					return b;
				}

				@Override
				public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
					Bundle b = new Bundle();
					b.putInt("RESPONSE_CODE", 3); // billing unavailable: no purchase can be made
					return b;
				}
			};
		}
	}
}

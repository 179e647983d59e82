// Stand-in for the TappX banner SDK: it puts a plain banner view into the given LinearLayout.
package com.tappx;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public final class TAPPXAdBanner {
	private TAPPXAdBanner() {
	}

	/**
	 * This stub ignores key and position and never requests an ad, unlike TappX, which loads one
	 * for the key.
	 */
	public static PublisherAdView ConfigureAndShowInLinearLayoutAtPosition(Activity activity, int layoutId,
			PublisherAdView banner, String key, int position) {
		LinearLayout layout = (LinearLayout) activity.findViewById(layoutId);
		if (banner == null)
			banner = new PublisherAdView(activity);
		if (layout != null && banner.getParent() == null)
			layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		return banner;
	}

	public static void Resume(PublisherAdView banner) {
	}

	public static void Pause(PublisherAdView banner) {
	}

	public static void Destroy(PublisherAdView banner) {
	}
}

// Stand-in for the Google Mobile Ads banner view: a plain labelled area, nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setText("Anzeige");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 236, 179));
		setTextColor(Color.BLACK);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
	}

	/**
	 * Fetches nothing and skips the library's check that ad size and unit id are set.
	 */
	public void loadAd(AdRequest request) {
	}
}

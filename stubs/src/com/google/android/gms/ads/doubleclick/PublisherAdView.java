// Stand-in for the publisher banner view that the TappX banner shows: a plain labelled area.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView, unlike the library's ad-loading ViewGroup.
 */
public class PublisherAdView extends TextView {
	public PublisherAdView(Context context) {
		super(context);
		setText("Anzeige (TappX)");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(200, 230, 201));
		setTextColor(Color.BLACK);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}
}

/*
 * Shows the imprint in the help layout's text view, with Html.fromHtml turning the impressum
 * string's markup into styled text.
 */
package de.telnedor.besorger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the imprint text impressum as HTML.
 */
public class ImpressumFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hilfe, container, false);
		((TextView) view.findViewById(R.id.hilfetext)).setText(Html.fromHtml(getString(R.string.impressum)));
		return view;
	}
}

/*
 * Shows the help text: an HTML string resource is rendered into a TextView at 18 sp, and its
 * embedded images are looked up as drawables by name.
 */
package de.telnedor.besorger;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HilfeFragment extends Fragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.hilfe, container, false);
		// Resolves <img src="..."> in the help HTML to drawables, shown at half size
		Html.ImageGetter imgg = new Html.ImageGetter()
		{

			@Override
			public Drawable getDrawable(String source)
			{
				// The src value is used as a drawable name in the app package. getIdentifier
				// returns 0 when no such drawable exists.
				int resID = getResources().getIdentifier("@drawable/" + source, "drawable", getActivity().getPackageName());
				Drawable d = getResources().getDrawable(resID);
				// For example, a 200 x 120 drawable is drawn at 100 x 60.
				d.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
				return d;
			}
		};

		String s = getResources().getString(R.string.hilfe_app_komplett);
		TextView txtv = (TextView) view.findViewById(R.id.hilfetext);
		txtv.setTextSize(18);
		// No tag handler is passed, so tags that Html does not support are ignored.
		txtv.setText(Html.fromHtml(s, imgg, null));
		
		return view;
	}
}

/*
 * Shows the fragment3 layout inside its container and returns no view when there is no container.
 */
package de.telnedor.besorger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ShoppingListFragment3 extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout layout;

		if (container == null) {
          // Without a containing frame the view would never be shown.
          return null;
      }		
		
		// attachToRoot is false because the fragment manager adds the returned view itself.
		layout = (LinearLayout) inflater.inflate(R.layout.fragment3, container, false);
		return layout;
	}
}

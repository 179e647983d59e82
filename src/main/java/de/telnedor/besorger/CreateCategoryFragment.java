/*
 * Edits a category's name and colour on a form. onCreateView fills the fields from the arguments
 * and makes every child of the swatch row a click target. onClick copies the tapped swatch's
 * colour into color and the preview. saveNewCategory writes the name and colour through Category's
 * insert or update, then has the list page's CategoryAdapter reload. It reaches that adapter
 * through page 0 of CategoryActivity, so the fragment must be hosted there.
 */
package de.telnedor.besorger;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.telnedor.besorger.adapter.CategoryAdapter;
import de.telnedor.models.Category;

/**
 * Page 1 of CategoryActivity: name and colour of a new category, or of the one whose "catname"
 * and "color" came as arguments. A tap on a swatch picks its colour.
 */
public class CreateCategoryFragment extends Fragment implements View.OnClickListener {

	EditText nameEdit;
	View colorView;
	int color;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.create_category, null);
		nameEdit = (EditText) v.findViewById(R.id.category_edit);
		// The pager gives a new page the saved state of the one it removed; the name comes only from the arguments.
		nameEdit.setSaveEnabled(false);
		colorView = v.findViewById(R.id.category_color);
		if (getArguments() != null) {
			nameEdit.setText(getArguments().getString("catname"));
			// Without the argument getInt gives 0, which the preview shows as opaque black.
			color = getArguments().getInt("color");
		}
		// Alpha is forced to full; for example, a stored 0x3366CC is drawn as 0xFF3366CC.
		colorView.setBackgroundColor(color | 0xFF000000);
		ViewGroup colors = (ViewGroup) v.findViewById(R.id.category_colors);
		for (int i = 0; i < colors.getChildCount(); i++)
			colors.getChildAt(i).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View swatch) {
		// Colours are stored without alpha, as the default data and sync give them.
		color = ((ColorDrawable) swatch.getBackground()).getColor() & 0xFFFFFF;
		colorView.setBackgroundColor(color | 0xFF000000);
	}

	/**
	 * Inserts a new category after the last one when editCat is null, else updates editCat, and
	 * reloads the list. False, and nothing saved, when the name is empty.
	 */
	public boolean saveNewCategory(Category editCat) {
		String name = nameEdit.getText().toString().trim();
		if (name.length() == 0)
			return false;
		CategoryAdapter adapter = ((CategoryListFragment) ((CategoryActivity) getActivity()).fragments.get(0)).adapter;
		Category cat = editCat == null ? new Category() : editCat;
		cat.setName(name);
		cat.color = color;
		if (editCat == null) {
			// The new category's ordering is the current count, so with 5 categories it gets 5 and
			// sorts after positions 0 to 4.
			cat.ordering = adapter.categories.size();
			cat.insert(getActivity());
		} else
			cat.update(getActivity());
		adapter.loadCategoryData();
		return true;
	}
}

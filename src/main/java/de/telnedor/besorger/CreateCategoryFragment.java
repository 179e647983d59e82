package de.telnedor.besorger;

import android.support.v4.app.Fragment;

import de.telnedor.models.Category;

public class CreateCategoryFragment extends Fragment {

	public boolean saveNewCategory(Category editCat) {
		return false;
	}
}

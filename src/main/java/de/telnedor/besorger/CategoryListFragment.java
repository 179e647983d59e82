/*
 * Shows the categories in a drag-and-sort list and, on tap, offers a menu of actions. Editing and
 * reordering are handed to the CategoryActivity that hosts it. Dragging starts off and is switched
 * on and off by that activity. Hiding and restoring a category go through the category itself, and
 * after each one the list data is loaded again.
 */
package de.telnedor.besorger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;

import de.telnedor.besorger.adapter.CategoryAdapter;
import de.telnedor.models.Category;

import java.util.List;

public class CategoryListFragment extends Fragment implements AdapterView.OnItemClickListener {

	CategoryAdapter adapter;
	List<Category> data;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dragsortlist, null);
		DragSortListView dslv = (DragSortListView) v.findViewById(android.R.id.list);
		adapter = new CategoryAdapter(inflater, getActivity(), dslv);
		dslv.setAdapter(adapter);
		dslv.setOnItemClickListener(this);
		// Dragging stays off until the activity starts reordering.
		dslv.setDragEnabled(false);
		return v;
	}

	/**
	 * Hands the adapter's current order to its own save step; the activity calls this when
	 * reordering ends.
	 */
	public void writeBackToDb() {
		adapter.writeBackToDb();
	}

	public void enableDragging() {
		// Needs the fragment's view, so this works only after onCreateView has run.
		DragSortListView dslv = (DragSortListView) getView().findViewById( android.R.id.list);
		dslv.setDragEnabled(true);
		// Asks the adapter to rebind its rows now that the drag state has changed.
		adapter.notifyDataSetChanged();
	}

	public void disableDragging() {
		DragSortListView dslv = (DragSortListView) getView().findViewById( android.R.id.list);
		dslv.setDragEnabled(false);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// Null entries are ignored. Hidden categories only offer to be restored; the others get
		// the full action menu.
		final Category cat = (Category) adapter.getItem(index);
		if (cat != null) {
			if (!cat.isDeleted()) {
				AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(getActivity());
				dialogbuilder.setTitle(R.string.abteilung);
				CharSequence[] items = { getActivity().getString(R.string.abteilung_hinzu), getActivity().getString(R.string.reihenfolge), getActivity().getString(R.string.aendern), getActivity().getString(R.string.ausblenden), getActivity().getString(R.string.abbrechen) };
				dialogbuilder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The indices follow the order of the items array: 0 new, 1 reorder, 2
						// edit, 3 hide. Index 4 (cancel) has no case and just closes the dialog.
						switch (which) {
						case 0:
							((CategoryActivity)getActivity()).editColor(null);
							break;
						case 1:
							((CategoryActivity)getActivity()).action_reorder();
							break;
						case 2:
							((CategoryActivity)getActivity()).editColor(cat);
							break;
						case 3:
							AlertDialog.Builder aDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.wirklich_ausblenden);
							aDialog.setPositiveButton(getActivity().getString(R.string.ausblenden), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Hiding happens only after a second confirmation. The adapter
									// then reloads, so the list shows the category's new state.
									cat.hide(getActivity(), false);
									adapter.loadCategoryData();
								}
							});
							aDialog.setNegativeButton(getActivity().getString(R.string.abbrechen), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							aDialog.create().show();
							break;
						}
					}
				});
				dialogbuilder.create().show();
			} else {
				AlertDialog.Builder aDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.wirklich_wiederherstellen);
				aDialog.setPositiveButton(R.string.wiederherstellen, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cat.restore(getActivity(), false);
						adapter.loadCategoryData();
					}
				});
				aDialog.setNegativeButton(getActivity().getString(R.string.abbrechen), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				aDialog.create().show();
			}
		}
	}
}

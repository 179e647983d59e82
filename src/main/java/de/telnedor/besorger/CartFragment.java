/*
 * Shows the items already placed in the cart as struck-through grey rows, with an optional
 * total-price bar after the last item. loadData fills data and priceSum from the database and
 * reports the item count to the activity. The adapter reads those fields and the global
 * SettingsHelper.listLod to choose between a simple and a detailed row layout. A tap slides a row
 * out and returns its item to the list; a long press asks before deleting it, and a long press
 * just past the last item opens the search screen.
 */
package de.telnedor.besorger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import de.telnedor.models.Currency;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.SettingsHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Serves as both the list's tap and long-press listener. onActivityCreated registers it for both.
 */
public class CartFragment extends AbstractBesorgerListFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Cart entries in display order; list position i shows data.get(i), and position data.size()
	 * is the price bar when one is shown.
	 */
	List<ShoppingList> data;
	/**
	 * Total of the cart, rebuilt by each successful loadData call.
	 */
	double priceSum;
	/**
	 * Recomputed on every getCount call, so it follows the current settings and total rather than
	 * those at creation.
	 */
	boolean showPriceTag;

	/**
	 * Adapter over the fragment's data; it has no item objects or ids of its own, so getItem
	 * returns null and getItemId returns 0.
	 */
	class CartListAdapter extends AbstractBesorgerAdapter {
		/**
		 * Holds one row's looked-up views plus the entry it currently shows. It is stored as the
		 * row's tag, and the click handlers read the entry back from it.
		 */
		class ViewHolder {
			TextView nameView, vendorPriceView, noteView, mengeview;
			ImageView kochmuetze;
			View strikethrough, imageview;
			ShoppingList shl;
		}

		/**
		 * The constructor loads only when data is still null, so a fragment that already has data
		 * keeps it.
		 */
		public CartListAdapter() {
			// load data, if necessary
			if (data == null)
				loadData();
		}

		@Override
		public int getCount() {
			// The bar is hidden when the total is exactly 0 or the detail level is 0 or 1. For
			// example, at listLod 1 with a total of 12.40 the count is data.size() with no bar; at
			// listLod 2 it is data.size() + 1.
			showPriceTag = !(priceSum == 0 || SettingsHelper.listLod <= 1);
			return data.size() + (showPriceTag ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Position data.size() can only be reached when getCount added the bar row. The bar is
			// inflated fresh each time and gets no tag.
			if (position == data.size()) {
				// the price tag
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.pricebar, null);
				TextView priceView = (TextView) convertView
						.findViewById(R.id.gesamtpreis);
				// Groups thousands and always shows two decimals. With English symbols, 1234.5
				// becomes "1,234.50" and 0.5 becomes "0.50". The currency symbol is then looked up
				// by the index stored in the settings.
				NumberFormat formatter = new DecimalFormat(",##0.00");
				String price = formatter.format(priceSum);
				priceView.setText(price + " "
						+ Currency.values[SettingsHelper.setting_currency]
						+ "   ");

			} else {
				// the normal list item
				ViewHolder holder = null;
				// Levels above 1 use the detailed layout with vendor, price, recipe icon and note;
				// levels 0 and 1 use the simple layout.
				boolean detail = SettingsHelper.listLod > 1;
				// A recycled row is reused only if it has a holder tag and its root id shows that
				// it already has the layout the current level needs. Otherwise, as for the
				// untagged price bar, a new row is inflated, so switching levels never binds into
				// the wrong views.
				if (convertView == null
						|| convertView.getTag() == null
						|| detail == (convertView.getId() == R.id.simpelistview)) {
					// create
					holder = new ViewHolder();
					if (detail) {
						convertView = getActivity().getLayoutInflater()
								.inflate(R.layout.detaillistentry, null);
						holder.nameView = (TextView) convertView
								.findViewById(R.id.articlenameview);
						holder.vendorPriceView = (TextView) convertView
								.findViewById(R.id.articlevendorprice);
						holder.kochmuetze = (ImageView) convertView
								.findViewById(R.id.kochmuetze);
						holder.noteView = (TextView) convertView
								.findViewById(R.id.articlenote);
					} else {
						// top level = simpler
						convertView = getActivity().getLayoutInflater()
								.inflate(R.layout.simplelistentry, null);
						holder.nameView = (TextView) convertView
								.findViewById(R.id.articlenameview);
					}
					// Every cart row is drawn as done: the strike line is visible and the name is
					// grey. This is set once at creation because the holder is only reused for
					// cart rows.
					holder.strikethrough = convertView
							.findViewById(R.id.strikethrough);
					// strike
					holder.strikethrough.setVisibility(View.VISIBLE);
					holder.nameView.setTextColor(Color.GRAY);
					holder.mengeview = (TextView) convertView
							.findViewById(R.id.articlemengeview);
					holder.imageview = convertView
							.findViewById(R.id.detailsArrow);
					// nicht dargestellt:
					holder.imageview.setVisibility(View.INVISIBLE);
					// Without this the amount view could take focus and keep the list from getting
					// row taps.
					convertView.findViewById(R.id.articlelist_amount)
							.setFocusable(false);
					// needed for fetching the item on click
					convertView.setTag(holder);
				} else {
					// reuse
					holder = (ViewHolder) convertView.getTag();
					System.out.println("already there :) "
							+ convertView.getId());
				}
				holder.shl = data.get(position);
				holder.nameView.setText(data.get(position).name);
				// At level 0 the name is measured with unspecified bounds, so the strike line is
				// exactly as wide as the text and not the whole row.
				if (SettingsHelper.listLod == 0) {

					// simple case: just set striked through with same width
					// like text

					holder.nameView.measure(0, 0);
					ViewGroup.LayoutParams params = holder.strikethrough
							.getLayoutParams();
					params.width = holder.nameView.getMeasuredWidth();
					holder.strikethrough.setLayoutParams(params);
				} else if (SettingsHelper.listLod == 1) {
					// strike must be full width
					ViewGroup.LayoutParams params = holder.strikethrough
							.getLayoutParams();
					// Levels 2 and up keep whatever width the detailed layout gives the strike
					// line.
					params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
					holder.strikethrough.setLayoutParams(params);

				}
				// At level 0 the amount is cleared rather than hidden, so a reused row shows no
				// stale amount.
				if (SettingsHelper.listLod > 0) {
					holder.mengeview.setTextColor(Color.GRAY);
					holder.mengeview.setText(data.get(position)
							.getAmountWithUnit(getActivity()));
				} else {
					holder.mengeview.setText("");
				}
				if (detail) {
					holder.vendorPriceView.setText(data.get(position)
							.getVendorWithPrice(getActivity()));
					// A recipe id of 0 means the entry comes from no recipe, so the chef's-hat
					// icon is removed from the layout.
					if (data.get(position).recipeId == 0)
						holder.kochmuetze.setVisibility(View.GONE);
					else
						holder.kochmuetze.setVisibility(View.VISIBLE);
					String note = data.get(position).note;
					// Notes saved as the literal text "null" or "(null)" are shown as empty, as is
					// a real null.
					if (note == null || note.equals("null")
							|| note.equals("(null)"))
						holder.noteView.setText("");
					else
						// print note
						holder.noteView.setText(note);
				}
			}

			return convertView;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new CartListAdapter());
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(Color.WHITE);
		getListView().setDivider(null);
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);
		((ShoppingListNewActivity) getActivity()).setCartFragment(this);
		// Levels other than 0, 1 and 2 leave TAG as it is.
		if (SettingsHelper.listLod == 0)
			TAG = "EinkaufskorbSimple";
		if (SettingsHelper.listLod == 1)
			TAG = "EinkaufskorbPlus";
		if (SettingsHelper.listLod == 2)
			TAG = "EinkaufskorbDetails";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// A tap on the price bar does nothing.
		if (position != data.size()) {
			// it was a click on a normal element, not on pricebar
			TranslateAnimation anm = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0);
			// Slides the row left by its own full width over 500 ms, speeding up as it goes.
			anm.setDuration(500);
			anm.setInterpolator(new AccelerateInterpolator());
			// The tag is the ViewHolder whose shl getView set for this position. It is read now;
			// the row may show another item by the time the slide ends.
			final ShoppingList shl = ((CartListAdapter.ViewHolder) view.getTag()).shl;

			anm.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					System.out.println("animation end: " + view.getTag());
					// Runs only after the slide has finished. The item is taken out of the cart,
					// then the whole activity reloads, which rebuilds this list too.
					shl.backFromCart(getActivity());
					((AbstractBesorgerActivity) getActivity()).reloadAll();

				}
			});
			view.startAnimation(anm);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// When the bar is shown, this is the price-bar row; otherwise it is the first position
		// past the items.
		if (position == data.size()) {
			// search
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivity(intent);
		} else if (position == data.size() + (showPriceTag ? 1 : 0)) {
			// nothing to do here

		} else {
			// The entry comes from the holder tag, because getItem always returns null.
			final ShoppingList selectedObj = ((CartListAdapter.ViewHolder) view.getTag()).shl;
			if (selectedObj instanceof ShoppingList) {
				new AlertDialog.Builder(getActivity())
						.setTitle("Element entfernen")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage("M\u00f6chten Sie dieses Element entfernen?")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// The entry is deleted from the database first; reload
										// then rebuilds the list from the new data.
										selectedObj.delete(getActivity());
										reload();
									}

								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// do nothing
										dialog.dismiss();
									}
								}).show();
			}
		}
		// Consumed, so the press does not also return the entry to the list as a tap.
		return true;
	}

	@Override
	public void loadData() {
		// On a null result the old priceSum and cart count are left untouched, and the same is
		// true when the fragment has no activity.
		data = DatabaseAccess.getShoppingList(getActivity(), 0, true);
		if (data == null)
			System.out.println("data is null");
		else if (getActivity() == null)
			System.out.println("activity is null");
		else {
			// set the quantity of items in the cart
			((ShoppingListNewActivity) getActivity()).setCartCount(data.size());
			// An amount of 0 counts the price once; otherwise price times amount is added. For
			// example, entries (amount 0, price 2.00) and (amount 3, price 1.50) give a total of
			// 2.00 + 4.50 = 6.50.
			priceSum = 0;
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).amount == 0)
					priceSum += data.get(i).price;
				else
					priceSum += data.get(i).amount * data.get(i).price;
			}
		}
	}
}

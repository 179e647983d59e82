/*
 * Shows the shopping list in a pull-to-refresh list with four kinds of rows: an entry row at the
 * top, one row per item, a footer with add and show-all controls, and an optional total-price bar.
 * loadData reads the items, the categories and the price total through DatabaseAccess, and the
 * inner adapter draws them with a layout chosen by SettingsHelper.listLod. Tapping an item slides
 * it away and moves it to the cart, and a long press asks before deleting it. Tapping an item's
 * details area shows who sent it or opens the article details. The host activity must be a
 * ShoppingListNewActivity, which gets this fragment and the item count and supplies the refresh
 * listener and the sync status.
 */
package de.telnedor.besorger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.telnedor.models.Article;
import de.telnedor.models.Category;
import de.telnedor.models.Currency;
import de.telnedor.models.ListeVorschlag;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.SettingsHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ShoppingListFragment extends AbstractBesorgerListFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Items in display order; stays null until loadData succeeds, and a failed reload keeps the
	 * previous list.
	 */
	List<ShoppingList> data;
	/**
	 * Categories keyed by id, used to tint each item's arrow.
	 */
	HashMap<Integer, Category> categories;
	/**
	 * Recomputed in getCount, which the list calls before getView, so getView sees the value for
	 * the current count.
	 */
	boolean showPriceTag;

	/**
	 * Sum over all items, with amount 0 counted as one unit; recomputed on each successful
	 * loadData.
	 */
	double priceSum = 0;

	/**
	 * A random number tags each instance so log lines from different fragment instances can be
	 * told apart.
	 */
	public ShoppingListFragment() {
		r = new Random().nextInt();
		System.out.println("new shlfragment " + r);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		System.out.println("ShoppingListFragment onCreateView " + r);

		// The view gets the id android.R.id.list so that getListView and setListAdapter of the
		// list fragment find it.
		PullToRefreshListView view = new PullToRefreshListView(getActivity());
		view.setId(android.R.id.list);
		view.setOnRefreshListener((ShoppingListNewActivity) getActivity());
		view.setSyncStatusMessage(((ShoppingListNewActivity) getActivity())
				.getSyncStatus());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		System.out.println("ShoppingListFragment onActivityCreated " + r);

		// Creating the adapter loads the data on first use.
		setListAdapter(new ShoppingListAdapter());
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(Color.WHITE);
		getListView().setDivider(null);
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);

		((ShoppingListNewActivity) getActivity()).setShlFragment(this);

		// listLod values 0, 1 and 2 each select a tag; any other value leaves TAG unchanged.
		if (SettingsHelper.listLod == 0)
			TAG = "EinkaufslisteSimple";

		if (SettingsHelper.listLod == 1)
			TAG = "EinkaufslistePlus";

		if (SettingsHelper.listLod == 2)
			TAG = "EinkaufslisteDetails";
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("ShoppingListFragment onResume " + r);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {

		if (position == 0) // Artikel-Eintragmoeglichkeit
		{
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivity(intent);
		} else {
			// Row 0 is the entry row, so item rows are shifted by one; the bounds check drops the
			// footer and price rows.
			final int pos = position - 1;
			if (pos < 0 || pos >= data.size())
				return;

			System.out.println("item click");
			// Slides the row to the right by 107.5% of its own width, so it leaves the screen
			// completely, in 500 ms with accelerating speed.
			TranslateAnimation slideAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
					1.075f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f);
			slideAnimation.setDuration(500);
			slideAnimation.setInterpolator(new AccelerateInterpolator());
			// The item is read from the row's holder now; the row may show another item by the
			// time the animation ends, when the list was scrolled meanwhile.
			final ShoppingList shl = ((ShoppingListAdapter.ViewHolder) view
					.getTag()).shl;
			slideAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					System.out.println("animation start");
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {

					System.out.println("animation end: " + r);

					// The data changes only after the animation, so the row stays in place while
					// it slides out; reloadAll then redraws the list without it.
					shl.moveToCart(getActivity());

					((AbstractBesorgerActivity) getActivity()).reloadAll();
				}
			});

			view.startAnimation(slideAnimation);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Same row-to-item mapping as a tap; header and footer rows are not deletable.
		final int pos = position - 1;
		if (pos < 0 || pos >= data.size())
			return false;

		final ShoppingList selectedObj = ((ShoppingListAdapter.ViewHolder) view
				.getTag()).shl;

		if (selectedObj instanceof ShoppingList) {
			new AlertDialog.Builder(getActivity())
					.setTitle("Element entfernen")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("Möchten Sie dieses Element entfernen?")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The item is deleted before the reload so that the reloaded
									// list no longer contains it.
									selectedObj.delete(getActivity());
									reload();
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		}

		// Consumed, so the press does not also tick the entry off as a tap.
		return true;
	}

	@Override
	public void onClick(View v) {
		// The tag is the item put on the details area in getView, so this handler serves the
		// details click of every row.
		ShoppingList shl = (ShoppingList) v.getTag();

		if (shl != null) {
			// Items sent by another user only show the sender; own items with recipeId 0 open the
			// article details; recipe items cannot be edited.
			if (!shl.fromUserName.equals(""))
				Toast.makeText(getActivity(),
						"Artikel von " + shl.fromUserName, Toast.LENGTH_LONG)
						.show();
			else if (shl.recipeId == 0) {

				((ShoppingListNewActivity) getActivity()).showArticleDetails(
						shl.getArticleId(), 0);
			} else {
				Toast.makeText(
						getActivity(),
						"Artikel aus Rezepten können nicht bearbeitet werden.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Row layout for n items: 0 is the entry row, 1 to n are items, n+1 is the footer, and n+2 is
	 * the price bar when it is shown.
	 */
	class ShoppingListAdapter extends AbstractBesorgerAdapter implements
			View.OnClickListener {

		public ShoppingListAdapter() {
			// Data already loaded by the fragment is kept when a new adapter is created.
			if (data == null)
				loadData();
		}

		@Override
		public int getCount() {
			// The price bar appears only for a non-zero total in detail mode (listLod above 1);
			// for example, 4 items give 7 rows with the bar and 6 without it.
			showPriceTag = (priceSum != 0 && SettingsHelper.listLod > 1);

			return data.size() + 2 + (showPriceTag ? 1 : 0);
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
			System.out.println("ShoppingList getView: " + position);

			if (position == 0) {
				// The entry, footer and price rows are inflated anew each time and carry no tag,
				// so they are never reused as item rows.
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.artikel_hinzu2, parent, false);

				TypedValue outValue = new TypedValue();
				getActivity().getTheme().resolveAttribute(
						R.attr.selectableItemBackground, outValue, true);
				View v = convertView.findViewById(R.id.artikel_hinzu_layout);
				v.setBackgroundResource(outValue.resourceId);

				TextView txtv = (TextView) convertView
						.findViewById(R.id.artikel_hinzu);

				if (SettingsHelper.listLod > 1)
					txtv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
				else
					txtv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

				// The deposit-receipt hint appears only on an empty list with the deposit setting
				// on.
				if (data.size() == 0 && SettingsHelper.setting_pfand) {
					convertView.findViewById(R.id.tv_pfandbon).setVisibility(
							View.VISIBLE);
				} else {
					convertView.findViewById(R.id.tv_pfandbon).setVisibility(
							View.GONE);
				}

			} else if (position == data.size() + 1) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.artikel_hinzufuegen, parent, false);

				TypedValue outValue = new TypedValue();
				getActivity().getTheme().resolveAttribute(
						R.attr.selectableItemBackground, outValue, true);

				// The show-all control appears only while the list is filtered to one vendor, that
				// is in sort mode 2 with a vendor set.
				if (SettingsHelper.sortmode == 2
						&& SettingsHelper.sortVendor != null)
				{
					View v = convertView.findViewById(R.id.alleanzeigen);
					v.setVisibility(View.VISIBLE);
					v.setOnClickListener(this);
					v.setBackgroundResource(outValue.resourceId);
					convertView.findViewById(R.id.placeholder2).setVisibility(
							View.VISIBLE);
				} else {
					convertView.findViewById(R.id.alleanzeigen).setVisibility(
							View.GONE);
					convertView.findViewById(R.id.placeholder2).setVisibility(
							View.GONE);
				}

				View v = convertView.findViewById(R.id.artikel_hinzu_layout);
				v.setOnClickListener(this);
				v.setBackgroundResource(outValue.resourceId);

				if (data.size() == 0)
					convertView.findViewById(R.id.placeholder).setVisibility(
							View.GONE);
				else
					convertView.findViewById(R.id.placeholder).setVisibility(
							View.VISIBLE);

				TextView txtv = (TextView) convertView
						.findViewById(R.id.alleanzeigentext);

				if (SettingsHelper.listLod > 1)
					txtv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
				else
					txtv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

			} else if (position == data.size() + (showPriceTag ? 2 : 1)) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.pricebar, null);

				TextView priceView = (TextView) convertView
						.findViewById(R.id.gesamtpreis);
				// Gives two decimals and a group separator in the default locale, e.g. 1234.5 in
				// an English locale becomes 1,234.50.
				NumberFormat formatter = new DecimalFormat(",##0.00");
				String pricestring = formatter.format(priceSum);
				priceView
						.setText(pricestring
								+ " "
								+ Currency.values[SettingsHelper.setting_currency]);

			} else {
				boolean needDetail = SettingsHelper.listLod > 1;

				final int pos = position - 1;

				ViewHolder holder;
				// A recycled row is reused only if it is an item row (has a holder) and its layout
				// fits the current detail level; a root id other than simpelistview marks the
				// detail layout.
				if (convertView != null
						&& convertView.getTag() != null
						&& needDetail == (convertView.getId() != R.id.simpelistview)) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					holder = new ViewHolder();

					System.out.println("Create new Articleview");

					// Only the detail layout has the vendor/price, chef-hat and note views; in the
					// simple layout these holder fields stay null and are only used when
					// needDetail is true.
					if (needDetail) {
						convertView = getActivity()
								.getLayoutInflater()
								.inflate(R.layout.detaillistentry, parent, false);

						holder.vendorPriceView = (TextView) convertView
								.findViewById(R.id.articlevendorprice);
						holder.kochmuetze = (ImageView) convertView
								.findViewById(R.id.kochmuetze);
                        
						holder.noteView = (TextView) convertView
								.findViewById(R.id.articlenote);
					} else
						convertView = getActivity().getLayoutInflater()
								.inflate(R.layout.simplelistentry, parent,
										false);

					holder.nameView = (TextView) convertView
							.findViewById(R.id.articlenameview);
					holder.mengeview = (TextView) convertView
							.findViewById(R.id.articlemengeview);
					holder.imageview = (ImageView) convertView
							.findViewById(R.id.detailsArrow);

					holder.detailsClickTarget = convertView
							.findViewById(R.id.detailsClickTarget);
					holder.catname = (TextView) convertView
							.findViewById(R.id.catname);
					holder.splitLine = convertView.findViewById(R.id.splitline);

					// The amount field must not take focus, because a focusable child stops the
					// list from getting row taps.
					convertView
							.findViewById(R.id.articlelist_amount)
							.setFocusable(false);
                    
					convertView.setTag(holder);
				}

				// The holder keeps the item so the tap and long-press handlers can read it from
				// the row view.
				holder.shl = data.get(pos);
				holder.nameView.setText(data.get(pos).name);

				if (SettingsHelper.showShlCats
						&& data.get(pos).showedCatName != null) {
					holder.catname.setVisibility(View.VISIBLE);
					holder.splitLine.setVisibility(View.VISIBLE);
					holder.catname.setText(data.get(pos).showedCatName);
				} else {
					holder.splitLine.setVisibility(View.GONE);
					holder.catname.setVisibility(View.GONE);
				}

				if (SettingsHelper.listLod > 0) {
					holder.mengeview.setText(data.get(pos).getAmountWithUnit(
							getActivity()));
					// Items from another user get a sender icon to the right of the name, recipe
					// items a recipe icon, and other items no icon.
					if (data.get(pos).fromUserName != null
							&& !data.get(pos).fromUserName.equals("")) {
						DisplayMetrics displaymetrics = getActivity()
								.getResources().getDisplayMetrics();

						Drawable draw = ShoppingListFragment.this
								.getResources().getDrawable(
										R.drawable.artikelvonuser);

						// Bounds are in pixels from dp values; at density 2, listLod 1 gives top
						// 6, right 30, bottom 33, and other levels give top 2, right 30, bottom
						// 29.
						if (SettingsHelper.listLod == 1)
							draw.setBounds(
									0,
									(int) (3 * displaymetrics.density),
									(int) (15 * displaymetrics.density),
									(int) (0.5 + 16.5 * displaymetrics.density));
						else
							draw.setBounds(
									0,
									(int) (1 * displaymetrics.density),
									(int) (15 * displaymetrics.density),
									(int) (0.5 + 14.5 * displaymetrics.density));

						holder.nameView
								.setCompoundDrawablePadding((int) (4 * displaymetrics.density));
						holder.nameView.setCompoundDrawables(null, null, draw,
								null);
					} else if (data.get(pos).recipeId == 0)
						holder.nameView.setCompoundDrawables(null, null, null,
								null);
					else {
						DisplayMetrics displaymetrics = getActivity()
								.getResources().getDisplayMetrics();

						Drawable draw = ShoppingListFragment.this
								.getResources().getDrawable(
										R.drawable.icon_rezept);

						if (SettingsHelper.listLod == 1)
							draw.setBounds(
									0,
									(int) (3 * displaymetrics.density),
									(int) (15 * displaymetrics.density),
									(int) (0.5 + 16.5 * displaymetrics.density));
						else
							draw.setBounds(
									0,
									(int) (1 * displaymetrics.density),
									(int) (15 * displaymetrics.density),
									(int) (0.5 + 14.5 * displaymetrics.density));

						holder.nameView
								.setCompoundDrawablePadding((int) (4 * displaymetrics.density));
						holder.nameView.setCompoundDrawables(null, null, draw,
								null);
					}
				} else {
					holder.mengeview.setText("");
					holder.nameView.setCompoundDrawables(null, null, null, null);
				}

				if (needDetail) {
					String vendorWithPrice = data.get(pos)
							.getVendorWithPrice(getActivity());
					holder.vendorPriceView.setText(vendorWithPrice);
                    
                    String note = data.get(pos).note;
                    
  					// The texts "null" and "(null)" are shown as an empty note.
  					if (note != null && !note.equals("null") && !note.equals("(null)"))
                        holder.noteView.setText(note); 
                    else
                        holder.noteView.setText("");

				}

				// The item is stored on the click target so the fragment's onClick knows which
				// item was tapped.
				holder.detailsClickTarget.setTag(data.get(pos));
				holder.detailsClickTarget.setOnClickListener(ShoppingListFragment.this);

				Category cat = categories.get(data.get(pos).categoryId);

				if (cat != null) {
					// OR-ing with black forces alpha to 0xFF, so the multiply tint is fully opaque
					// even if the category color has no alpha bits.
					holder.imageview.setColorFilter(Color.BLACK | cat.color,
							PorterDuff.Mode.MULTIPLY);
				}

			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.alleanzeigen) {
				// Removes only the vendor filter; sort mode 2 stays, so the show-all control is
				// hidden after the reload.
				SettingsHelper.sortmode = 2;
				SettingsHelper.sortVendor = null;
				// The settings are saved before the reload so the list is read with the new
				// filter.
				SettingsHelper.setSettings(getActivity());
				reload();
			} else if (v.getId() == R.id.artikel_hinzu_layout)
				startActivity(new Intent(getActivity(), SearchActivity.class));
		}

		class ViewHolder {
			ShoppingList shl;
			TextView nameView;
			TextView catname;
			TextView vendorPriceView;
            TextView noteView;
			TextView mengeview;
			ImageView imageview;
			ImageView kochmuetze;

			View splitLine;
			View detailsClickTarget;
		}
	}

	@Override
	public void loadData() {
		// Without an activity there is no context for the database, so the previous data stays.
		if (getActivity() == null) {
			System.out.println("activity is null");
			return;
		}

		data = DatabaseAccess.getShoppingList(getActivity(),
				SettingsHelper.sortmode, false);

		if (data == null) {
			System.out.println("data is null");
			return;
		}

		((ShoppingListNewActivity) getActivity()).setShlCount(data.size());

		// The categories are read after the items so every reload refreshes both together.
		categories = DatabaseAccess.getCategoriesAsHashmap(getActivity());

		priceSum = 0.0;

		// For example, an item at price 1.50 with amount 0 adds 1.50, and with amount 3 adds 4.50.
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).amount == 0)
				priceSum += data.get(i).price;
			else
				priceSum += data.get(i).amount * data.get(i).price;
		}

		((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
	}

	public void setMsg(String msg) {
		// Any exception, for example when the list view is not yet available, is printed and the
		// message is dropped.
		try {
			PullToRefreshListView ptrlv = (PullToRefreshListView) getListView();
			ptrlv.setSyncStatusMessage(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sums suggestion counts per suggested article over all list items and shows the names of the
	 * first ten after sorting by the natural order of ListeVorschlag.
	 */
	public void showSuggest() {
		HashMap<Integer, Integer> suggestionCountMap = new HashMap<Integer, Integer>();

		int i = 0;
		for (i = 0; i < data.size(); i++) {
			List<ListeVorschlag> res = DatabaseAccess.getSuggestionList(
					getActivity(), data.get(i).articleId);
			System.out.println("====================================================");
			System.out.println("Artikel: " + data.get(i).name + " " + res.size());
			for (int j = 0; j < res.size(); j++) {
				ListeVorschlag vorschlag = res.get(j);

				// Counts for the same suggested article add up across items, e.g. 2 from one item
				// and 3 from another give 5.
				Integer cnt = suggestionCountMap.get(vorschlag.vorschlag);

				if (cnt == null)
					cnt = vorschlag.count;
				else
					cnt = cnt + vorschlag.count;

				suggestionCountMap.put(vorschlag.vorschlag, cnt);
			}
		}

		ArrayList<ListeVorschlag> results = new ArrayList<ListeVorschlag>();
		for (Map.Entry<Integer, Integer> entry : suggestionCountMap.entrySet()) {
			ListeVorschlag vorsch = new ListeVorschlag();
			vorsch.vorschlag = entry.getKey();
			vorsch.count = entry.getValue();
			results.add(vorsch);
		}
		Collections.sort(results);
		System.out.println(results.size());
		String suggestionText = "";
		// Articles are loaded only for the names shown, at most ten.
		for (i = 0; i < Math.min(results.size(), 10); i++) {
			ListeVorschlag vorsch = results.get(i);
			vorsch.article = Article.getArticle(getActivity(), vorsch.vorschlag);
			System.out.println(vorsch.article.name + " " + vorsch.count);
			suggestionText += vorsch.article.name + "\n";

		}
		System.out.println("All done");
		new AlertDialog.Builder(getActivity())
				.setTitle("Vorschläge")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(suggestionText)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}

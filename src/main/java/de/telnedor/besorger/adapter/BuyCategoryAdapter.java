/*
 * Shows the shopping categories as rows of icon and name, loaded from the BuyCategory table. The
 * constructor loads them once, and loadCategoryData can be called again to refresh the rows and
 * redraw. Deleted categories are left out of the rows, but hasDeleted records that the last load
 * saw some.
 */
package de.telnedor.besorger.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.besorger.R;
import de.telnedor.models.BuyCategory;
import de.telnedor.persistence.DatabaseHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class BuyCategoryAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private Activity context;
	/**
	 * True when the last successful query found at least one deleted category.
	 */
	public boolean hasDeleted;
	public List<BuyCategory> categories = new Vector<BuyCategory>();
	private int currentParent;
	
	public BuyCategoryAdapter(LayoutInflater inflater, Activity context) {
		this.inflater = inflater;
		this.context = context;
		loadCategoryData();
	}

	@Override
	public int getCount() {
		return categories.size() ;
	}

	@Override
	public Object getItem(int pos) {
		return categories.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout lin;
		
		// Check if existing view is being reused, otherwise inflate the view
		if(convertView == null){
			// Create a new Item
			lin = (LinearLayout) inflater.inflate(R.layout.category_list_item, null);
		}else{
			// Recycle the View
			lin = (LinearLayout) convertView;
		}
		
		// Layout params and the fixed visibilities are set on every call, since recycled views may
		// carry other settings.
		lin.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		lin.findViewById(R.id.detailsArrow).setVisibility(View.VISIBLE);
		lin.findViewById(R.id.verticalSeperator).setVisibility(View.GONE);
		lin.findViewById(R.id.ImageView01).setVisibility(View.GONE);

		
		ImageView iconView = (ImageView) lin.findViewById(R.id.category_icon);
		TextView nameView = (TextView) lin.findViewById(R.id.category_name);

		// setup the icon-/name-views
		if(position < this.categories.size()) {
			BuyCategory cat = this.categories.get(position);
			
			// load the icon from the resource
			if (cat.image != null ){
				// getIdentifier returns 0 when no drawable has that name; the miss is logged and 0
				// is still passed to the icon.
				int resId = context.getResources().getIdentifier(cat.image, "drawable", context.getApplicationContext().getPackageName());
				if(resId == 0){
					Log.e("CategoryAdapter", "No resource-id was found under: "+cat.image);
				}			
				iconView.setImageResource(resId);
			}
			
			nameView.setText(cat.name);
		}
		else if(position == this.categories.size()) {
			// Position equal to the list size shows "Neue Kategorie" and any larger position
			// "Wiederherstellen", both with the same general icon.
			int resId = context.getResources().getIdentifier("cat_ic_alle_artickel" , "drawable", context.getApplicationContext().getPackageName());
			if(resId == 0){
				Log.e("CategoryAdapter", "No resource-id was found");
			}
			iconView.setImageResource(resId);
			
			nameView.setText("Neue Kategorie");
		} 
		else {
			int resId = context.getResources().getIdentifier("cat_ic_alle_artickel" , "drawable", context.getApplicationContext().getPackageName());
			if(resId == 0){
				Log.e("CategoryAdapter", "No resource-id was found");
			}
			iconView.setImageResource(resId);
			
			nameView.setText("Wiederherstellen");
 		}
				
		return lin;
	}



	/**
	 * Queries every category except id 16, ordered by deletion flag then name, drops the deleted
	 * ones and replaces categories. On an exception the old list is kept, and hasDeleted keeps its
	 * earlier value if the failure came before the reset. Always notifies and returns 1.
	 */
	public int loadCategoryData() {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(this.context);
		try {
			// load categories
			Dao<BuyCategory, Integer> categoryDao = dh.getDao(BuyCategory.class);
			QueryBuilder<BuyCategory, Integer> query = categoryDao.queryBuilder();
			query.where().ne("id", 16);
			query.orderBy("isDeleted", true);
			query.orderBy("name", true);
			List<BuyCategory> categoriesTmp = categoryDao.query(query.prepare());

			// drop deleted categories, but remember that there were some
			hasDeleted = false;
			// Removing through the iterator avoids a ConcurrentModificationException while walking
			// the list.
			for (Iterator<BuyCategory> iterator = categoriesTmp.iterator(); iterator.hasNext();) {
				BuyCategory buyCategory = iterator.next();
				if (buyCategory.isDeleted) {
					hasDeleted = true;
					iterator.remove();
				}
			}

			Log.d("bsg", "categoriesTmp " + categoriesTmp.size());
			
			this.categories = categoriesTmp;

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		notifyDataSetChanged();
		return 1;
	}

	public int getCurrentParent() {
		return currentParent;
	}
}

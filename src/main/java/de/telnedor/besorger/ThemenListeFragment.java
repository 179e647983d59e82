package de.telnedor.besorger;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.telnedor.models.BuyCategory;
import de.telnedor.persistence.DatabaseAccess;

import java.util.List;

/**
 * List of buy categories. A click opens that category's articles, so the host activity must be an
 * ArticleActivity.
 */
public class ThemenListeFragment extends AbstractBesorgerListFragment implements AdapterView.OnItemClickListener
{
	// our data container
	List<BuyCategory> data;
	
	@Override
    public void onResume()
    {
		super.onResume();
		System.out.println("resuuuuuuuuume");
		
		// A new adapter on every resume reloads data in its constructor, so the list shows the
		// current database contents each time the fragment returns.
		setListAdapter(new ThemenAdapter());
	    getListView().setBackgroundColor(Color.WHITE);
	    // The cache hint matches the white background to keep rows from darkening while scrolling.
	    getListView().setCacheColorHint(Color.WHITE);
	    getListView().setDivider(null);
	    
	    getListView().setOnItemClickListener(this);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinst)
	{
		TAG = "Themen";
		return super.onCreateView(inflater, container, savedinst);
		
	}		
	
	/**
	 * Listener to click on item
	 * 
	 * Will show the articles of this buyCategory
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View page, int position, long id)//Call if a Item was clicked
	{
		((ArticleActivity)getActivity()).openThemenArtikel(data.get(position));
	}
	
	/**
	 * Load the data to the member variable data
	 * 
	 * Uses the static methods of the class DatabaseAccess
	 */
	@Override
	void loadData()
	{
		//get list with buy categories
		data = DatabaseAccess.getBuyCategories(getActivity());
		//if exist then notify the listview to show the new data
		if(getListAdapter() != null) ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Class for implementation of an own adapter 
	 * 
	 * Every view must be reused by creating a Convert View
	 */
	class ThemenAdapter extends AbstractBesorgerAdapter
	{
		//constructor 
		public ThemenAdapter()
		{
			//load the data
			ThemenListeFragment.this.loadData();
		}
		
		/**
		 * 
		 * @return int number of items
		 */
		@Override
		public int getCount() 
		{
			// data is filled by the adapter's constructor before the list asks for the count.
			return ThemenListeFragment.this.data.size();
		}
		
		/**
		 * 
		 * @return always null
		 */
		@Override
		public Object getItem(int position){
			// Items are read straight from data by position, as in onItemClick, so no item object
			// is handed out here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * function is called for each item of our list. 
		 * 
		 * @return View the view of the item
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            // Setup runs only for newly inflated rows; recycled rows keep it, and only the name
            // changes.
            if (convertView == null) {

	            // get the inflater of the application
            	convertView = ThemenListeFragment.this.getActivity().getLayoutInflater().inflate(R.layout.simplelistentry, null);
            
            	// the amount is not focusable and the multiplicator is hidden
            	// we don't need this here!
            	convertView.findViewById(R.id.articlelist_amount).setFocusable(false);
	            convertView.findViewById(R.id.articlemengeview).setVisibility(View.GONE);

        		ImageView detailsArrow = (ImageView)convertView.findViewById(R.id.detailsArrow);
        		// Multiplying by 0xc0 (192 of 255) scales each colour channel of the arrow to
        		// about 75 percent.
        		detailsArrow.setColorFilter(0xffc0c0c0, PorterDuff.Mode.MULTIPLY);
            }
            
            //get the name of a buy category for each item
            TextView txtv = (TextView)convertView.findViewById(R.id.articlenameview);
            txtv.setText(ThemenListeFragment.this.data.get(position).name);
			return convertView;
		}
	}
}

/*
 * Shows recipe search results in a paged list. The search button or a change of search fields
 * starts loadData, which empties the shared static list, arms a timeout and fetches page 1 on a
 * background thread. The answer comes back through handler, tagged with the search counter so an
 * older search's answer is dropped, and replaces the list before the adapter is notified.
 * Scrolling near the end fetches the next page on another thread, and reloadhandler appends it
 * under the same counter check. The static list and adapter are shared by all instances of this
 * screen, so the handlers notify whichever adapter was last set.
 */
package de.telnedor.besorger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.telnedor.config.AnalyticsHelper;
import de.telnedor.config.ConnectivityHelper;
import de.telnedor.interfaces.Recipe;
import de.telnedor.interfaces.RecipeListInterface;
import de.telnedor.persistence.ButtonLoader;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

public class RecipeListActivity extends ListActivity implements Runnable, AbsListView.OnScrollListener{
    /**
     * Shared by every instance of this screen and read by the adapter; in this class it is changed
     * only on the UI thread, in loadData, onDestroy and the handlers.
     */
    public static List<Recipe> rezeptlistitems = new ArrayList<Recipe>();
    static final int PROGRESS_DIALOG = 0;
    static EfficientAdapter adapt;
    static ProgressDialog progressDialog;
    /**
     * Dismisses the static progress dialog and refreshes the adapter; progressDialog is set only
     * once onCreateDialog has built it.
     */
    static final Handler pdhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        		progressDialog.dismiss();
            if(adapt!=null){
                adapt.notifyDataSetChanged();
            }            
        }
    };
    
    public static final int MENU1 = Menu.FIRST; 
    public static final int MENU2 = Menu.FIRST+1;
    /**
     * Search text taken from the field on each click of the search button; loadData does nothing
     * while it is empty.
     */
    String suchstr = "";
    /**
     * Index of the checked entry in the search-field dialog (0 names, 1 ingredients, 2 both),
     * passed as the second argument of ladeRezepte; it starts at 2.
     */
    int suchein = 2;
    /** Counts the searches; the handlers drop the rows of a thread started for an earlier one. */
    int suche = 0;
    String TAG = "Rezeptsuche";
    ListView l1;
    /**
     * Timeout of the running search; timerAlert replaces it and handler cancels it when the
     * matching answer arrives.
     */
    Handler timeouthandler;
    Runnable myrunabble;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recipelist_anzeigen);
        
        init();
        
        if(adapt!=null)
						adapt.notifyDataSetChanged();

        TextView header_title = (TextView) findViewById(R.id.header_text);
        header_title.setText("Rezepte");
       
         // Check for Keyboard Show 
        final View activityRootView = findViewById(R.id.activityRoot);
        activityRootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            
            // A height gap above 100 pixels between the root view and this layout is taken as a
            // shown keyboard and hides the tab bar. Returning true when the bar already has the
            // wanted state lets the draw go on; returning false after a change cancels this draw,
            // so the next pass uses the new layout.
            public boolean onPreDraw() {
                    int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                    View tabbar = findViewById(R.id.tabbar);
                    
                    if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    	if(tabbar.getVisibility()==View.GONE)
                    		return true;
                    	tabbar.setVisibility(View.GONE);
                    } else {
                    	if(tabbar.getVisibility()==View.VISIBLE)
                    		return true;
                    	tabbar.setVisibility(View.VISIBLE);
                    }
                    
                    return false;
                }
        });
        

    }
    @Override
    public void onResume(){
    		super.onResume();
    		// Set by the Beenden menu entry, so an instance of this screen closes itself when it
    		// comes back to the front.
    		if (StartActivity.shouldFinish == true) {
          finish();
        }
        else{
    				AnalyticsHelper.trackPage(TAG, this);
    				// The list is shared with other instances of this screen, which may have changed
    				// it meanwhile; the handlers notify the adapter of the screen in front.
    				adapt = (EfficientAdapter) getListAdapter();
    				adapt.notifyDataSetChanged();
    				// Re-reads the counters from DatabaseHelper on each resume so the tab labels
    				// stay current.
    				initTabbar();
        }
    }
    
    private void showAdMobAd(){
      if(!SettingsHelper.getWithOutAds(this)){
        SettingsHelper.getAdMobAd(this);
      }
  }
    
    @Override
    public void onDestroy(){
    		// The list is static and would otherwise keep old results for the next instance. An
    		// older instance leaves it to the newer one in front.
    		if(adapt==getListAdapter()){
    			rezeptlistitems.clear();
    			adapt.notifyDataSetChanged();
    		}
    		super.onDestroy();
    }
	    
    private void init(){
    	initButtons();
    	initListView();
    	initSuche();
    }
    
		private void initTabbar() {
			ButtonLoader bloader = new ButtonLoader();
			bloader.setButton1(this, (Button) findViewById(R.id.tabbar_element_1), false, true);
			bloader.setButton2(this, (Button) findViewById(R.id.tabbar_element_2), false, true);
			Button buttonShoppinglist = (Button) findViewById(R.id.tabbar_element_1);
			Button buttonCart = (Button) findViewById(R.id.tabbar_element_2);
			// Overwrites the labels set by ButtonLoader with the current counts, e.g. "Korb (3)".
			buttonCart.setText("Korb ("+DatabaseHelper.numberCart+")");
			buttonShoppinglist.setText("Liste ("+DatabaseHelper.numberShoppingList+")");
		}
    
		private void initSuche(){
    		ImageButton ibt = (ImageButton) findViewById(R.id.rezeptesuchbutton);
    		ibt.setOnClickListener(new View.OnClickListener(){

					public void onClick(View v) {
						EditText et = (EditText) findViewById(R.id.rezeptesuchfeld);
						suchstr = et.getText().toString();
						// loadData reads suchstr, so the text is stored first; the keyboard is
						// hidden afterwards.
						loadData();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						 
				    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					}

    		});
    }
    
    private void initListView(){
    	// The new adapter becomes the static one that the handlers notify; onDestroy compares
    	// against it.
    	adapt = new EfficientAdapter(this);
      setListAdapter(adapt);
      l1 = getListView();
      l1.setOnScrollListener(this); 
      l1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      	  public void onItemClick(AdapterView<?> a,View v, int position, long id) {
      	    Intent intent = new Intent(RecipeListActivity.this, RezepteNewActivity.class);
      	    // The position is also the index into the shared list, since the adapter maps rows one
      	    // to one onto rezeptlistitems.
      	    intent.putExtra("rezeptnr", position);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
      	  }
      });
    }
    
    private void initButtons(){
	    Button backbutton = (Button) findViewById(R.id.header_button_back);
      backbutton.setVisibility(View.VISIBLE);
      
      backbutton.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v) {
               Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
               startActivity(intent);
        }
      });
      
      View header_logo = findViewById(R.id.header_logo); 
      header_logo.setVisibility(View.GONE);
      View lo = findViewById(R.id.header_options_layout);
      lo.setVisibility(View.VISIBLE);
      
      ImageButton settingsbutton = (ImageButton) findViewById(R.id.header_button_settings);
	      settingsbutton.setVisibility(View.VISIBLE);
	      settingsbutton.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View v) {  	      
	          final CharSequence[] items = {"Namen", "Zutaten", "Namen und Zutaten"};
	      
	          AlertDialog.Builder builder = new AlertDialog.Builder(RecipeListActivity.this);
	          builder.setTitle("Durchsuchen:");
	          // suchein marks the checked entry; picking one stores its index and reruns the
	          // current search with the new fields, which loadData skips if no text was entered
	          // yet.
	          builder.setSingleChoiceItems(items, suchein, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int item) {
	                  suchein = item;
	                  dialog.dismiss();
	                  loadData();
	              }
	          });
	          AlertDialog alert = builder.create();
	          alert.show();  
	        }
	      });
    }
    
    private void showLoadDialog(){
    	findViewById(R.id.emptytext).setVisibility(View.GONE);
			findViewById(R.id.emptyprogressbar).setVisibility(View.VISIBLE);
    }
    
    private void hideLoadDialog(){
    	findViewById(R.id.emptytext).setVisibility(View.VISIBLE);
			findViewById(R.id.emptyprogressbar).setVisibility(View.GONE);
    }
    
    private List<Recipe> loadRezeptliste(){
			AnalyticsHelper.trackEvent("Anfrage", "PI_Rezepte", "Rezepte", 0,getApplicationContext());
    	RecipeListInterface rinterface = new RecipeListInterface();
    	// Always asks for page 1; later pages come from onScroll, starting at page 2.
    	return rinterface.ladeRezepte(suchstr, suchein, 1);
    }
    
    public void run() {
			// The counter is read when the thread starts, so a search begun meanwhile makes
			// handler drop this answer.
			int nr = suche;
			// Passes the results with the search's number back to the UI thread, where the shared
			// list is replaced.
			handler.obtainMessage(0, nr, 0, loadRezeptliste()).sendToTarget();
    }
    
	    public void loadData(){
	    	// With empty text or no connection nothing changes: the old list stays and no message
	    	// is shown.
	    	if(suchstr.length()>0 && ConnectivityHelper.deviceIsConnected(this)){
	    		showLoadDialog();
	    		// The new counter value makes handler drop answers, and reloadhandler drop pages,
	    		// of every earlier search still in flight.
	    		suche++;
	    		rezeptlistitems.clear();
	    		if(adapt!=null)
	    			adapt.notifyDataSetChanged();
	    		l1.setSelection(0);
	    		// Paging is reset before the thread starts, so the empty list cannot trigger a
	    		// page request: loading stays true until the row count rises above 0.
	    		initReloader();
	    		timerAlert();
	      	Thread thread =  new Thread(this);
	      	thread.start();
	    	}
	    }
	    
	    private void initReloader(){
	    	previousTotal = 0;
	      loading = true;
	      currentPage = 0;
	      // Page 1 comes from run, so the first scroll request is for page 2.
	      loadlist = 2;
	    }
    
	    @Override
	    protected Dialog onCreateDialog(int id) {
	      switch(id) {
	    		case PROGRESS_DIALOG:
		    	    progressDialog = new ProgressDialog(RecipeListActivity.this);
		    	    progressDialog.setMessage("Lade Ergebnisse...");
				    	return progressDialog;
	                
	      	default:
	      		return null;
	      }
	    }
	    @Override
	    protected void onPrepareDialog(int id, Dialog dialog) {
	      switch(id) {
	    		case PROGRESS_DIALOG:
	    			// The fall-through into default has no effect; the bar restarts at 0 each time
	    			// the dialog is shown.
	    			progressDialog.setProgress(0);
	    		default:
	    	}
	    }
    
	    private Handler handler = new Handler() {
	      @Override
	      @SuppressWarnings("unchecked")
	      public void handleMessage(Message msg) {
	    	  	// Example: a search sets suche to 3 and another sets it to 4 before the first
	    	  	// answer; the answer tagged 3 is ignored, and its timeout was already cancelled by
	    	  	// timerAlert.
	    	  	if(msg.arg1!=suche)
	    	  		return;
	    	  	if(timeouthandler!=null && myrunabble!= null)
	    	  		timeouthandler.removeCallbacks(myrunabble);
	    	  	
	    	  	// Replaces the whole list with page 1 of the current search.
	    	  	rezeptlistitems.clear();
	    	  	rezeptlistitems.addAll((List<Recipe>) msg.obj);
	    	  	
	          if(adapt!=null)
	            adapt.notifyDataSetChanged();
            
	          hideLoadDialog();
	      }
	    };
	    
	    public final void timerAlert() {
		    // The timeout of an earlier search no longer applies.
		    if(timeouthandler!=null && myrunabble!= null)
		    	timeouthandler.removeCallbacks(myrunabble);
		    // The new Handler belongs to the UI thread; if no answer arrives within
		    // R.integer.timeout milliseconds, the runnable hides the load indicator and shows a
		    // connection-error toast.
		    timeouthandler = new Handler();
		            
		    myrunabble = new Runnable() {
		        public void run() {
		        	hideLoadDialog();
		          Toast.makeText(getBaseContext(), "Verbindungsfehler - Bitte erneut versuchen", Toast.LENGTH_SHORT).show();
		        }
		      };
		    timeouthandler.postDelayed(myrunabble,getResources().getInteger(R.integer.timeout));
	    }
    
	    /**
	     * Paging state for onScroll: visibleThreshold is how close to the last row a new page is
	     * requested, previousTotal the row count at the last page arrival, loading whether a
	     * request is out, loadlist the next page number; currentPage is only counted up.
	     */
	    private int visibleThreshold = 1;
	    private int currentPage = 0;
	    private int previousTotal = 0;
	    private boolean loading = true;
	    private int loadlist = 2;
	    
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	      
	      // A rise of the row count means the awaited page arrived, so loading ends and the new
	      // total becomes the reference. An empty page leaves the count unchanged, so loading
	      // stays true and no further page is requested for this search.
	      if (loading) {
	          if (totalItemCount > previousTotal) {
	              loading = false;
	              previousTotal = totalItemCount;
	              currentPage++;
	          }
	      }
	      // Example: 20 rows, 8 visible, first visible 11: 20 - 8 = 12 <= 11 + 1, so the next page
	      // is requested.
	      if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
	          // Load the next page of recipes in a background thread
    	  		// Moves to the following page for the next scroll trigger.
    	  		final int nr = suche, seite = loadlist++;
    	  		Thread pageThread = new Thread(){
    	  			public void run(){
    	  				RecipeListInterface rinterface = new RecipeListInterface();
    	  		    // The counter nr was taken on the UI thread before the thread started and is
    	  		    // sent with the page for reloadhandler's check.
    	  		    reloadhandler.obtainMessage(0, nr, 0, rinterface.ladeRezepte(suchstr, suchein, seite)).sendToTarget();
    	  			}
    	  		};
    	  	pageThread.start();
          
          ProgressBar pb = (ProgressBar) findViewById(R.id.loadingbar);
          pb.setVisibility(View.VISIBLE);
          
          // Set at once so further scroll events do not start a second request before the page
          // arrives.
          loading = true;
	      }
	    }
    
	    private Handler reloadhandler = new Handler() {
	      @Override
	      @SuppressWarnings("unchecked")
	      public void handleMessage(Message msg) {
	    	  // A page of an earlier search is not added to the new results.
	    	  if(msg.arg1==suche)
	    	  	rezeptlistitems.addAll((List<Recipe>) msg.obj);
	    	  
	        // The adapter is notified and the footer bar hidden even for a dropped page.
	        if(adapt!=null){
	          adapt.notifyDataSetChanged();
	        }
	            
	        ProgressBar pb = (ProgressBar) findViewById(R.id.loadingbar);
	        pb.setVisibility(View.GONE);
	      }
	    };
    
	    public void onScrollStateChanged(AbsListView view, int scrollState) { }
    
    private class EfficientAdapter extends BaseAdapter {

			Activity activity;
      private LayoutInflater mInflater;
      public EfficientAdapter(Activity context) {
        activity = context;
        mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }
      
      /**
       * The row count follows the shared list directly, so every change to it must be followed by
       * notifyDataSetChanged on the UI thread.
       */
      public int getCount() {
      	return rezeptlistitems.size();
      }
      public Object getItem(int position) {
          // Returns the position itself rather than the recipe.
          return position;
      }
      public long getItemId(int position) {
          return position;
      }
      class ViewHolder {
          TextView rezeptname;
      }
      public View getView(final int position, View convertView, ViewGroup parent) {
          ViewHolder holder;
          // Inflates a row only when no recycled view is offered; a recycled row carries its
          // ViewHolder as tag, which saves the findViewById lookup.
          if (convertView == null) {
              convertView = mInflater.inflate(R.layout.recipe_item, null);
              
              holder = new ViewHolder();
              
              holder.rezeptname = (TextView) convertView
                      .findViewById(R.id.recipelistitem_tv_rezeptname);
              convertView.setTag(holder);
          } else {
              holder = (ViewHolder) convertView.getTag();
          }
          
          holder.rezeptname.setText(rezeptlistitems.get(position).namerezept);

          return convertView;
      }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU1, 0, "Impressum");
        menu.add(0, MENU2, 0, "Beenden");
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case MENU1:
          Intent in = new Intent(this, ImpressumActivity.class);
          in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivity(in);
          break;
        case MENU2:
        	// The flag stays set, so instances of this screen reached by going back finish in
        	// onResume.
        	StartActivity.shouldFinish = true;
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

}

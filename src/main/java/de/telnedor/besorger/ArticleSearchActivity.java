/*
 * Runs an article search screen and lets the user put results on the shopping list. Each change to
 * the search text starts a background thread through run(). That thread queries articles whose
 * name starts with the text, then those that only contain it, and passes the list to the UI thread
 * through a Handler that refills the static list the adapter reads. Tapping a row inserts or
 * deletes a ShoppingList entry kept in shoppingData by article id, and the arrows change its
 * amount and flag a sync. onResume reloads units and shopping entries before searching again, so
 * rows are drawn from fresh data.
 */
package de.telnedor.besorger;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.config.AnalyticsHelper;
import de.telnedor.models.Article;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.persistence.ButtonLoader;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own Runnable: loadData and loadDataWithoutList start a new Thread on this object, so
 * several searches can run at once and run() decides which one publishes.
 */
public class ArticleSearchActivity extends ListActivity implements Runnable {

	public final static int MENU1 = Menu.FIRST;
	public final static int MENU2 = Menu.FIRST + 1;

	/**
	 * Static and shared by every instance, so each caller checks it for null before notifying.
	 */
	static EfficientAdapter adapt;

	/**
	 * Backs the adapter's getCount, getItem and getView; it is changed only by the handler and by
	 * onCreate and onDestroy, never by the search threads.
	 */
	static List<Article> articlelistitems = new ArrayList<Article>();
	/**
	 * -1 means no category; onPause resets it, and while it is 0 or more, a newly added article is
	 * also linked to that category.
	 */
	public static int themenid = -1;

	ListView listView;

	/**
	 * Trimmed search text; while it is empty, loadData and loadDataWithoutList start no search and
	 * the previous results stay on screen.
	 */
	String suchstr = "";
	int     suchein = 0;

	/**
	 * Hand-off slot written by the winning search thread under the lock in run() and read by the
	 * handler.
	 */
	List<Article> tmparticleistitems2 = new ArrayList<Article>();

	HashMap<Integer, String> units = new HashMap<Integer, String>();

	/**
	 * Shopping entries not yet in the cart, keyed by article id; a key being present is what makes
	 * getView draw a row as checked.
	 */
	HashMap<Integer, ShoppingList> shoppingData = new HashMap<Integer, ShoppingList>();

	/**
	 * Generation counter: each run() takes the next value, and only the thread holding the latest
	 * value may publish.
	 */
	int             cancelSearchCount = 0;
	
	String TAG="Artikelsuche";

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch the
	 * adapter.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Refills the existing list instead of replacing it, because the adapter reads that
			// same static list object.
			ArticleSearchActivity.articlelistitems.clear();
			ArticleSearchActivity.articlelistitems.addAll(tmparticleistitems2);
			if (adapt != null)
				adapt.notifyDataSetChanged();
			System.out.println("Handler finished");

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.articlesearchlist_anzeigen);
		
		init();
		// The static list may still hold results from an earlier instance; clearing it after
		// init() lets the fresh adapter start empty.
		articlelistitems.clear();
		if (adapt != null)
			adapt.notifyDataSetChanged();

		TextView text = (TextView) findViewById(R.id.header_text);
		text.setText("Suche");

		
		final View activityRootView = findViewById(R.id.activityRoot);
	    final ViewTreeObserver.OnPreDrawListener listener =  new ViewTreeObserver.OnPreDrawListener() 
	    {
	        @Override
	        public boolean onPreDraw()
	        {
	            // Difference between the window's root view and this layout; for example, 1920
	            // minus 1100 when the keyboard is open gives 820, which is above 100, so the tab
	            // bar is hidden.
	            int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
	            View tabbar = findViewById(R.id.tabbar);

	            if (heightDiff > 100) // if more than 100 pixels, its probably a keyboard...
	            { 
	            	// Returning true when nothing changes lets drawing go on; returning false
	            	// after a change cancels this draw pass so the next one uses the new tab bar
	            	// visibility.
	            	if(tabbar.getVisibility()==View.GONE) return true; //nur einmal verändern
	    			tabbar.setVisibility(View.GONE);
	            }
	            else
	            {
	            	if(tabbar.getVisibility()==View.VISIBLE) return true; //nur einmal verändern
	            	tabbar.setVisibility(View.VISIBLE);
	            }
	     

	            return false; 
	        }
	        
	 
	    };
	    activityRootView.getViewTreeObserver().addOnPreDrawListener(listener);
	 
	}

	@Override
	protected void onResume() {
		// Set by the exit menu item, so this screen closes itself as soon as it comes back to the
		// front.
		if(StartActivity.shouldFinish) {
			super.onResume();
			this.finish();
		} else {
			AnalyticsHelper.trackPage(TAG, getApplicationContext());
			// Loads shopping entries before the search, so rows redrawn by the search show the
			// current checked state.
			initData();
			// Repeats the last search, for example after returning from the detail screen, without
			// scrolling the list back to the top.
			loadDataWithoutList();//Artikel in Hintergrund laden

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			super.onResume();
						
		}

	}

	@Override
	protected void onPause() {
		themenid = -1;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		articlelistitems.clear();
		if (adapt != null)
			adapt.notifyDataSetChanged();
		super.onDestroy();
	}

	private void init()
	{
		initButtons();
		initListView();
		initSuche();
		initTabbar();
	}
	
	private void initTabbar()
	{
		ButtonLoader bloader = new ButtonLoader();
		bloader.setButton1(this, (Button) findViewById(R.id.tabbar_element_1), false, false);
		bloader.setButton2(this, (Button) findViewById(R.id.tabbar_element_2), false, false);
	}
	
	
	/**
	 * Loads unit names by id, and only shopping entries not yet in the cart. Existing unit keys are
	 * overwritten. The shopping entries are loaded afresh and the rows redrawn, so an entry removed
	 * or put in the cart on another screen no longer shows as selected.
	 */
	private void initData() {

		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(this);

		try {
			List<Unit> unitList = dh.getDao(Unit.class).queryForAll();
			for (Unit tmp : unitList) {
				units.put(tmp.getId(), tmp.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			List<ShoppingList> shoppingList = dh.getDao(ShoppingList.class).queryForAll();
			
			shoppingData.clear();
			for (ShoppingList tmp : shoppingList) {
				if(tmp.isInCart()==0) {
					tmp.setInDb(true);
					shoppingData.put(tmp.getArticleId(), tmp);
				}
			}
			if (adapt != null)
				adapt.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initSuche() {
		final EditText searchField = (EditText) findViewById(R.id.articlesearch_textfield_search);

		// Every keystroke starts a new search thread; run() throws away any result that is
		// overtaken by a later keystroke.
		searchField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				suchstr = s.toString().trim();
				loadData();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});

		final ImageButton addButton = (ImageButton) findViewById(R.id.articlesearch_button_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Needs at least two characters after trimming; for example, " a " trims to "a",
				// which has length 1 and only shows the toast.
				if (searchField.getText().toString().trim().length() > 1) {				

					DatabaseHelper dh = DatabaseHelper
							.createDatabaseHelper(ArticleSearchActivity.this);

					try {
						Dao<Article, Integer> articleDao = dh.getDao(Article.class);
						Article article = new Article();
						article.setName(searchField.getText().toString().trim());
						article.setVersion(SettingsHelper.getSyncVersion(ArticleSearchActivity.this));
						article.setUnit(10);
						article.setCategory(22);
						articleDao.create(article);
						// Moves the new article's id into the range 50000000 to 99999999 after the
						// database has assigned one.
						int value = 50000000 + new Random().nextInt(50000000);
						articleDao.updateId(article, value);						
						if(themenid>=0) {
							Dao<BuyCategoryXArticle, Integer> themendao = dh.getDao(BuyCategoryXArticle.class);
							BuyCategoryXArticle bycat = new BuyCategoryXArticle();
							bycat.catid = themenid;
							bycat.articleid = article.getId();
							bycat.isDeleted=false;
							themendao.create(bycat);
							// A link id below the offset is shifted up by it; for example, 7
							// becomes 50000007, while ids already at 50000000 or above are kept.
							if(bycat.id<50000000) {
								themendao.updateId(bycat, bycat.id+50000000);
							}

						}
												

					} catch (Exception e) {
						e.printStackTrace();
					}					
					// Searches again with the current text so the new article appears in the
					// results.
					loadData();
				} else {
					Toast toast = Toast.makeText(getBaseContext(),
							"Eingabe zu kurz", Toast.LENGTH_SHORT);
					toast.show();
				}

			}
		});
	}

	private void initListView() {

		// The adapter is stored in the static field that the handler and the lifecycle methods
		// notify.
		adapt = new EfficientAdapter(this);
		setListAdapter(adapt);
		listView = getListView();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {

				// The holder was attached as the row's tag in getView, so it refers to this row's
				// child views.
				EfficientAdapter.ViewHolder holder = (EfficientAdapter.ViewHolder) v
						.getTag();

				Article article = (Article) adapt.getItem(position);

				// The tag string is the row's toggle state; getView sets it from whether
				// shoppingData has an entry for the article.
				if (((String) holder.imagecheckBox.getTag())
						.equals("unchecked")) {

					// Gewählt
					holder.imagecheckBox.setTag("checked");
					holder.imagecheckBox.setImageDrawable(getResources()
							.getDrawable(R.drawable.checkbox_checked));
					
					holder.amountLin.setVisibility(View.VISIBLE);
					holder.amountViewimage.setVisibility(View.VISIBLE);
					holder.amountView.setVisibility(View.GONE);
				
					AnalyticsHelper.trackEvent("AiL", "Art_"+article.getName(), "AiL_Suche", 0, getApplicationContext());
					// New entries start with amount 0 and not in the cart; an amount of 0 shows
					// the check image instead of a number.
					ShoppingList list = new ShoppingList();
					list.setArticleId(article.getId());
					list.setCategoryId(article.getCategory());
					list.setName(article.getName());
					list.setNote(article.getNote());
					list.setPrice(article.getPrice());
					list.setStore(article.getStore());
					list.setUnitId(article.getUnit());
					list.setInCart(0);
					list.setAmount(0);
					list.setFromUserName("");
					list.created = 0;
					list.modified = 0;	
					
					SyncHelper.setNeedToSync(ArticleSearchActivity.this, true);
					
					// Stored in the map before the insert, so the arrow listeners and later
					// getView calls find the entry by article id.
					shoppingData.put(list.getArticleId(), list);
					list.insert(ArticleSearchActivity.this);

					// Groups thousands using the default locale's separator; for example, 1234 is
					// shown as 1,234 or 1.234 depending on the locale.
					NumberFormat formatter = new DecimalFormat(",##0");
					String s = formatter.format(list.getAmount());
					holder.amountView.setText(s + "");
					

				} else {
					holder.imagecheckBox.setTag("unchecked");
					holder.imagecheckBox.setImageDrawable(getResources()
							.getDrawable(R.drawable.checkbox));

					holder.amountViewimage.setVisibility(View.GONE);
					holder.amountView.setVisibility(View.VISIBLE);
					holder.amountLin.setVisibility(View.GONE);
					
					// The entry is found by article id, deleted from the database, and then
					// dropped from the map so the row is drawn unchecked.
					ShoppingList shList = shoppingData.get(article.getId());
					
					shList.delete(ArticleSearchActivity.this);
					holder.amountView.setText("");					
						
					shoppingData.remove(article.getId());
				}
				
				((EditText)findViewById(R.id.articlesearch_textfield_search)).setText("");

			}

		});
	}

	private void initButtons() {
		Button backbutton = (Button) findViewById(R.id.header_button_back);
		backbutton.setVisibility(View.VISIBLE);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the menu screen as a new activity instead of finishing this one.
				Intent intent = new Intent(getApplicationContext(),
						MenuActivity.class);
				startActivity(intent);
			}
		});

	}

	private void loadArticles(List<Article> tmparticleistitems,
			int currentSearchId) {
		loadArticleData(suchstr, tmparticleistitems, currentSearchId);
	}

	public void run() {
		int currentSearchId;
		synchronized (this) {
			cancelSearchCount++;
			currentSearchId = cancelSearchCount;
		}
		// Each thread fills its own list, so searches running at the same time never write to a
		// shared list.
		List<Article> tmparticleistitems = new ArrayList<Article>();
		loadArticles(tmparticleistitems, currentSearchId);
		// A search only publishes its results if no newer search has started since.
		// cancelSearchCount works as a generation number: every keystroke starts a thread, and a
		// thread whose id is stale drops its list instead of overwriting newer results. Counting,
		// checking and publishing hold the same lock, so no newer search can start between the
		// check and the publishing.
		synchronized (this) {
			if (currentSearchId == cancelSearchCount) {
				tmparticleistitems2 = tmparticleistitems;
				handler.sendEmptyMessage(0);
			}
		}

	}

	/**
	 * Bei Veraenderung wird Liste neugeladen
	 */
	public void loadData() {
		if (suchstr.length() > 0) {
			// Scrolls to the first row before searching, which loadDataWithoutList skips.
			listView.setSelection(0);
			Thread thread = new Thread(this);
			thread.start();
		}

	}
	
	public void loadDataWithoutList() {
		if (suchstr.length() > 0) {
			Thread thread = new Thread(this);
			thread.start();
		}

	}

	public void loadArticleData(String searchSting,
			List<Article> tmparticleistitems, int currentSearchId) {
		// Capitalises the first character before querying; for example, "reis" becomes "Reis" and
		// the prefix pattern becomes "Reis%".
		if (searchSting.length() > 0)
			searchSting = searchSting.substring(0, 1).toUpperCase()	+ searchSting.substring(1);
		
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(this);

		try {
			Dao<Article, Integer> articleDao = dh.getDao(Article.class);
			QueryBuilder<Article, Integer> queryBuilder = articleDao
					.queryBuilder();
			queryBuilder.orderBy("name", true);
			// First query: articles not deleted whose name starts with the text, sorted by name.
			queryBuilder.where().like("name", searchSting + "%").and()
					.eq("isDeleted", false);

			List<Article> tmp = articleDao.query(queryBuilder.prepare());
			if (tmp != null)
				tmparticleistitems.addAll(tmp);

			// Reads columns in the order of the raw SELECT below; an empty price becomes 0, and a
			// null price leaves the Article default.
			RawRowMapper<Article> rawMapper = new RawRowMapper<Article>() {

				public Article mapRow(String[] columnNames,
						String[] resultColumns) {

					Article art = new Article();
					art.id = Integer.parseInt(resultColumns[0]);
					art.name = resultColumns[1];
					if (resultColumns[2] != null) {
						if (resultColumns[2].length() > 0) {
							art.price = Double.parseDouble(resultColumns[2]);
						} else
							art.price = 0;
					}
					art.setStore(resultColumns[3]);
					art.category = Integer.parseInt(resultColumns[4]);
					art.unit = Integer.parseInt(resultColumns[5]);
					art.note = resultColumns[6];
					return art;

				}

			};

			// Articles containing the search text, but not starting with it
			articleDao = dh.getDao(Article.class);
			// The NOT LIKE clause keeps prefix matches out of this second list, so no article
			// appears twice; for "Reis", "Reiswaffeln" comes from the first query and "Basmati
			// Reis" from this one, listed after all prefix matches.
			GenericRawResults<Article> rawResults = articleDao
					.queryRaw(
							"select article.id, article.name ,article.price, article.store, article.category, article.unit,article.note FROM article WHERE "
									+ "article.name LIKE (?)"
									+ " AND NOT article.name LIKE (?)"
									+ " AND article.isDeleted = 0 Order by article.name ASC",
							rawMapper, "%" + searchSting + "%", searchSting + "%");

			for (Article article : rawResults) {
				tmparticleistitems.add(article);
			}

			// Closes the raw results to release the underlying cursor.
			rawResults.close();

		} catch (Exception e) {
			e.printStackTrace();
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
			// Sets the shared flag that onResume checks, then closes this screen.
			StartActivity.shouldFinish = true;
			finish();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds rows from the static article list and uses shoppingData for each row's checked state
	 * and amount.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		Activity activity;

		public EfficientAdapter(Activity context) {
			activity = context;
			mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public int getCount() {
			return articlelistitems.size();
		}

		public Object getItem(int position) {
			return articlelistitems.get(position);
		}

		/**
		 * Uses the position as the id, since rows come from a list that is replaced on every
		 * search.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final Article article = articlelistitems.get(position);

			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// Reuses a recycled row if one is given, but the holder and every listener are set up
			// again, because the listeners capture this call's position and article.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.article_list_item,
						null);
			}

			holder = new ViewHolder();

			holder.articlename = (TextView) convertView
					.findViewById(R.id.articlelist_name);
			holder.amountLin = (LinearLayout) convertView
					.findViewById(R.id.articlelist_lin_amount);
			holder.imagecheckBox = (ImageView) convertView
					.findViewById(R.id.articlelist_item_imagecheckbox);
			holder.unitView = (TextView) convertView
					.findViewById(R.id.articlelist_unit);

			holder.amountView = (TextView) convertView
					.findViewById(R.id.articlelist_amount);

			holder.amountViewimage = (ImageView) convertView
					.findViewById(R.id.articlelist_amount_checked);

			holder.downView = (ImageView) convertView
					.findViewById(R.id.articlelist_down);
			holder.upView = (ImageView) convertView
					.findViewById(R.id.articlelist_up);
			
			convertView.setTag(holder);
			
			// Highlights the detail area while it is pressed and clears it on release, cancel or a
			// move past its left edge; returning false lets the click listener still fire.
			convertView.findViewById(R.id.ImageView01).setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {

					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {								
						v.setBackgroundColor(getResources().getColor(R.color.listview_start));	
					} else if (event.getAction() == MotionEvent.ACTION_UP ||								
									 event.getAction() == MotionEvent.ACTION_CANCEL) {						
							v.setBackgroundColor(getResources().getColor(R.color.white));						
						}
					
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if(event.getX()<0) { 							
							v.setBackgroundColor(getResources().getColor(R.color.white));	
						}
					}
					
					
					return false;
				}
			});		
			
			
			convertView.findViewById(R.id.ImageView01).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// article anpassen
							Article article = articlelistitems.get(position);

							Intent intent = new Intent(
									ArticleSearchActivity.this,
									ArticledetailActivity.class);									
							// Opens the detail screen for this article id, with the mode and write
							// flags the detail screen reads.
							intent.putExtra("article_id", article.getId());
							intent.putExtra("mode", 1);
							intent.putExtra("write_db", 1);
							startActivity(intent);
						}
					});

			holder.articlename.setText(articlelistitems.get(position).getName()
					+ "");

			// A missing entry means the article is not on the list, so the row is drawn unchecked
			// with no amount.
			ShoppingList listEntry = shoppingData.get(article.getId());

			if (listEntry != null) {
				// The amount is truncated to an int for display; for example, 2.0 is shown as 2,
				// and 0 shows the check image instead.
				int am = (int) listEntry.getAmount();
				holder.amountView.setText(am + "");
				if (am == 0) {
					holder.amountViewimage.setVisibility(View.VISIBLE);
					holder.amountView.setVisibility(View.GONE);
				} else {
					holder.amountViewimage.setVisibility(View.GONE);
					holder.amountView.setVisibility(View.VISIBLE);
				}

				holder.imagecheckBox.setTag("checked");
				holder.imagecheckBox.setImageDrawable(getResources()
						.getDrawable(R.drawable.checkbox_checked));
				holder.amountLin.setVisibility(View.VISIBLE);
			} else {
				holder.imagecheckBox.setTag("unchecked");
				holder.imagecheckBox.setImageDrawable(getResources()
						.getDrawable(R.drawable.checkbox));
				holder.amountViewimage.setVisibility(View.GONE);
				holder.amountView.setVisibility(View.VISIBLE);
				holder.amountLin.setVisibility(View.GONE);
				holder.amountView.setText("");
			}

			holder.upView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					SyncHelper.setNeedToSync(ArticleSearchActivity.this, true);
					
					ShoppingList shList = shoppingData.get(article.getId());
					
					NumberFormat formatter = new DecimalFormat(",##0");
					// Formats the amount plus one before storing it, so the label and the stored
					// amount match.
					String s = formatter.format(shList.getAmount() + 1);

					shList.setAmount(shList.getAmount() + 1);

					// Sets modified to one more than the last sync value returned by SyncHelper,
					// then writes the entry.
					shList.modified = SyncHelper.getLastSync(ArticleSearchActivity.this)+1;
					shList.update(ArticleSearchActivity.this);			

					holder.amountView.setText(s + "");
					holder.amountViewimage.setVisibility(View.GONE);
					holder.amountView.setVisibility(View.VISIBLE);

							
				}
			});

			holder.downView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ShoppingList shList = shoppingData.get(article.getId());
					
					// Returns early if there is no entry or the amount is not above 0, so
					// decrementing never takes the amount below 0.
					if(shList==null || !(shList.getAmount()>0)) return;		
					
					NumberFormat formatter = new DecimalFormat(",##0");
					String s = formatter.format(shList.getAmount() - 1);

					shList.setAmount(shList.getAmount() - 1);

					shList.modified = SyncHelper.getLastSync(ArticleSearchActivity.this)+1;
					shList.update(ArticleSearchActivity.this);			

					holder.amountView.setText(s + "");
					// Back at zero, the row shows the check image again in place of the number, as
					// getView does for a new entry.
					if(shList.getAmount()==0) {
						holder.amountViewimage.setVisibility(View.VISIBLE);
						holder.amountView.setVisibility(View.GONE);				
					}
					SyncHelper.setNeedToSync(ArticleSearchActivity.this, true);

				}
			});

			// Looks up the unit name loaded by initData, using the article's unit id.
			String unit = units.get(article.getUnit());
			holder.unitView.setText("Einheit: " + unit + "");

			return convertView;
		}

		/* Klasse zur Optimierung */
		class ViewHolder {
			TextView unitView;
			TextView articlename;
			TextView amountView;
			ImageView imagecheckBox;
			LinearLayout amountLin;
			ImageView amountViewimage;
			ImageView upView;
			ImageView downView;
		}
	}

	}

/*
 * Lets the user choose which articles belong to one category. It shows a searchable list, and
 * tapping a row ticks or unticks the article, inserting or deleting the matching
 * BuyCategoryXArticle link row at once. The category id comes from the "categoryid" extra and is
 * passed to the adapter, which holds the row data and the favoriteItems map of current links. A
 * two-button tab bar shows the list and cart counts. The header back button opens the menu screen,
 * and the options menu offers the imprint screen and quitting.
 */
package de.telnedor.besorger;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import de.telnedor.besorger.adapter.EditBuyArticleAdapter;
import de.telnedor.config.AnalyticsHelper;
import de.telnedor.models.Article;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.ButtonLoader;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EditBuyArticlelistActivity extends ListActivity
{

	private EditBuyArticleAdapter adapter;
	/**
	 * Stays 0 when the intent has no "categoryid" extra.
	 */
	private int categoryid;
	String TAG = "ThemenartikellisteEDIT";
	private Article lastArticle;
	public final static int MENU1 = Menu.FIRST;
	public final static int MENU2 = Menu.FIRST + 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.editbuyarticlelist_anzeigen);
		initButtons();
		initTabbar();
		Bundle parameter = getIntent().getExtras();

		if (parameter != null)
		{
			if (parameter.containsKey("categoryid"))
			{
				categoryid = parameter.getInt("categoryid");
			}
		}
		// Must run after categoryid is read, because the adapter is built with it. It must also
		// run before initTextField, whose listener calls the adapter.
		initList();

		TextView headerTxt = (TextView) findViewById(R.id.header_text);
		headerTxt.setText("Artikel");

		initTextField();

		// Hide the tab bar while the soft keyboard takes up screen height
		final View activityRootView = findViewById(R.id.activityRoot);
		activityRootView.getViewTreeObserver().addOnPreDrawListener (
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    View tabbar = findViewById(R.id.tabbar);
                    // The root view's height minus the activity root's height grows when the
                    // keyboard shrinks the window. A gap above 100 pixels counts as keyboard open:
                    // for example, 1920 - 1100 = 820 hides the bar.
                    int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                    if (heightDiff > 100) {
                        // Returning true when the bar already has the wanted state lets the frame
                        // draw. Returning false after a change cancels this draw, so the next pass
                        // lays out with the new visibility.
                        if(tabbar.getVisibility() == View.GONE) return true;
                        tabbar.setVisibility(View.GONE);
                    } else {
                        if(tabbar.getVisibility() == View.VISIBLE) return true;
                        tabbar.setVisibility(View.VISIBLE);
                    }
                    return false;
                 }
         });
		
	}

	private void initTextField()
	{
		EditText et = (EditText) findViewById(R.id.editbuyarticlelist_textfield_search);
		et.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Trimmed, so leading or trailing spaces don't change the filter. An empty field
				// passes "", just as initList does on first load.
				String suchstr = s.toString().trim();
				Log.d("bsg", " SUCHE: " + suchstr);
				adapter.reloadData(suchstr);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

		});
	}

	private void showAdMobAd()
	{
		// Requests an ad only when the ads-free setting is off.
		if (!SettingsHelper.getWithOutAds(this))
			SettingsHelper.getAdMobAd(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The quit menu entry sets this shared flag, so a screen that comes back to the front
		// afterwards closes instead of refreshing.
		if (StartActivity.shouldFinish)
			finish();
		else
		{
			AnalyticsHelper.trackPage(TAG, getApplicationContext());
			// Re-read on every resume, so changes to the static totals made while another screen
			// was in front show up here.
			initTabbarSums();
		}
	}

	private void initTabbar()
	{
		ButtonLoader bloader = new ButtonLoader();

		Button bList = (Button) findViewById(R.id.tabbar_element_1);
		bloader.setButton1(this, bList, false, false);

		Button bCart = (Button) findViewById(R.id.tabbar_element_2);
		bloader.setButton2(this, bCart, false, false);

		initTabbarSums();
	}

	private void initTabbarSums()
	{
		Button bList = (Button) findViewById(R.id.tabbar_element_1);
		Button bCart = (Button) findViewById(R.id.tabbar_element_2);

		// Shows DatabaseHelper's static counters as they stand; nothing is counted here.
		bCart.setText("Korb (" + DatabaseHelper.numberCart + ")");
		bList.setText("Liste (" + DatabaseHelper.numberShoppingList + ")");
	}

	private void initList()
	{

		// Each call builds a new adapter and passes it both tab buttons, so earlier adapter state,
		// including its favoriteItems map, is dropped.
		adapter = new EditBuyArticleAdapter(categoryid, getLayoutInflater(), this, (Button) findViewById(R.id.tabbar_element_1),
				(Button) findViewById(R.id.tabbar_element_2));
		setListAdapter(adapter);
		getListView().setFastScrollEnabled(true);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
			{
				ImageView imagecheckBox = (ImageView) v.findViewById(R.id.articlelist_item_imagecheckbox);

				String status;
				// The checkbox tag holds the row's ticked state. Any value other than "unchecked"
				// goes to the untick branch.
				status = (String) imagecheckBox.getTag();

				if (status.equals("unchecked"))
				{
					imagecheckBox.setTag("checked");
					imagecheckBox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));

					Article article; 
					// The row view's tag carries its Article.
					article = (Article) v.getTag();
					
					BuyCategoryXArticle bcxa = new BuyCategoryXArticle();
					
					bcxa.isDeleted=false;
					bcxa.catid=categoryid;
					bcxa.articleid=article.getId();
					// The link row is written as soon as the row is tapped; there is no separate
					// save step.
					bcxa.insert(EditBuyArticlelistActivity.this);
					// Reloaded right after the insert, so unticking the same row later finds the
					// new link in the map.
					adapter.favoriteItems=adapter.loadShoppingArticle();
				}
				else
				{
					imagecheckBox.setTag("unchecked");
					imagecheckBox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox));

					Article article;
					article = (Article) v.getTag();
					
					// Expects favoriteItems to hold a row for this article id. The map is reloaded
					// after the delete too, so a redrawn row shows the article unticked.
					BuyCategoryXArticle bcxa = adapter.favoriteItems.get(article.id);
					bcxa.delete(EditBuyArticlelistActivity.this);
					adapter.favoriteItems=adapter.loadShoppingArticle();
				}

				adapter.updateTabBarListClick();

			}
		});
		adapter.reloadData("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Rebuilds the adapter and reloads with an empty filter, whatever text is still in the
		// search field.
		initList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initButtons()
	{
		Button backbutton = (Button) findViewById(R.id.header_button_back);
		backbutton.setVisibility(View.VISIBLE);
		backbutton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Opens the menu screen without finishing this one, so this screen stays on the
				// back stack.
				Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
				startActivity(intent);

			}
		});
	}

	private void writeArticlesToDb(HashMap<Integer, ShoppingList> shoppingList)
	{
		Iterator it = shoppingList.entrySet().iterator();

		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(getApplicationContext());
		try
		{
			Dao<ShoppingList, Integer> shoppingDao = dh.getDao(ShoppingList.class);
			while (it.hasNext())
			{
				Map.Entry tmp = (Map.Entry) it.next();
				ShoppingList shList = (ShoppingList) tmp.getValue();
				// Rows already stored are updated and new ones are created. The first exception
				// ends the loop and is only printed, and the tab bar is still updated afterwards.
				if (shList.isInDb())
				{
					shoppingDao.update(shList);
				}
				else
				{
					shoppingDao.create(shList);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		adapter.updateTabBar();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU1, 0, "Impressum");
		menu.add(0, MENU2, 0, "Beenden");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU1:
			Intent in = new Intent(this, ImpressumActivity.class);
			// SINGLE_TOP reuses the imprint screen when it is already on top instead of stacking a
			// second one.
			in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
			break;
		case MENU2:
			// Sets the shared quit flag before finishing, so screens that check it on resume, as
			// this one does, close as well.
			StartActivity.shouldFinish = true;
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}

/*
 * Runs the shopping screen as a two-page pager, list at index 0 and cart at index 1, and handles
 * launch and new intents by switching to the cart, starting a sync or fetching lists sent by other
 * users. Results of a sync or a fetch refresh the list fragment's status line and call reloadAll.
 * The fragments are stored through setShlFragment and setCartFragment, so both references are null
 * until then and every use checks for that. currentInstance is set in onResume and cleared in
 * onPause, so it is non-null only while the screen is in front.
 */
package de.telnedor.besorger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import de.telnedor.besorger.adapter.ShoppingListAdapter;
import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.besorger.sync.SyncNew;
import de.telnedor.interfaces.ReadShoppingListInterface;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.SettingsHelper;

import java.util.Vector;

/**
 * The main screen: page 0 the shopping list, page 1 the cart. Pulling the list down syncs it.
 */
public class ShoppingListNewActivity extends AbstractBesorgerActivity implements PullToRefreshListView.OnRefreshListener {

	/** The screen while it is in the foreground, for push messages. */
	public static ShoppingListNewActivity currentInstance;

	ShoppingListFragment shlFragment;
	CartFragment cartFragment;

	@Override
	public void initialisePaging() {
		// Pages are built only once, so a second call with pages present adds no duplicates. The
		// order of adding fixes the indexes that handleIntent, onPageSelected and showPageHelp
		// rely on.
		if (fragments == null || fragments.size() <= 0) {
			fragments = new Vector<Fragment>();
			fragments.add(Fragment.instantiate(this, ShoppingListFragment.class.getName()));
			fragments.add(Fragment.instantiate(this, CartFragment.class.getName()));
			findViewById(R.id.sucheEditTextLayout).setVisibility(View.GONE);

			attachPager();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainCaption = getString(R.string.einkaufen);
		showPageHelp(0);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * "cart" opens the cart page; "syncIt", or changes not yet synced, start a sync; "listfromuser",
	 * or a list received while the screen was closed, fetch the list another user sent.
	 */
	void handleIntent(Intent intent) {
		if (intent.getBooleanExtra("cart", false))
			((ViewPager) findViewById(R.id.viewpager)).setCurrentItem(1, false);
		// The three checks are independent, so one intent can open the cart, start a sync and
		// fetch a list together.
		if (intent.getBooleanExtra("syncIt", false) || SyncHelper.getNeedToSync(this))
			starteSync();
		if (intent.getBooleanExtra("listfromuser", false) || SettingsHelper.getNeedToCallList(this))
			holeListe();
	}

	/** Adds the entries of the lists other users sent; they show the sender's name. */
	void holeListe() {
		// The flag is cleared before the thread starts, so a handleIntent arriving while this
		// fetch runs does not start a second one.
		SettingsHelper.setNeedToCallList(this, false);
		new Thread() {
			@Override
			public void run() {
				// Network and database work run on this background thread; only the settings and
				// view updates below go back to the UI thread.
				for (ShoppingList entry : new ReadShoppingListInterface().loadShoppingList(SettingsHelper.setting_sUsername, SettingsHelper.getPWSha512()))
					entry.insert(ShoppingListNewActivity.this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// the list the push announced is fetched, so the status line no longer asks for a sync
						SettingsHelper.pushFromServer = false;
						SettingsHelper.setSettings(ShoppingListNewActivity.this);
						if (shlFragment != null)
							shlFragment.setMsg(getSyncStatus());
						reloadAll();
					}
				});
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (StartActivity.shouldFinish)
			finish();
		// currentInstance becomes this screen each time it returns to the front; in the setFlags
		// call below the mask limits the change to FLAG_KEEP_SCREEN_ON, so 0 clears that one flag
		// and leaves the others as they were.
		currentInstance = this;
		// setting_nostandby keeps the screen on while the list is shown
		getWindow().setFlags(SettingsHelper.setting_nostandby ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onPause() {
		currentInstance = null;
		super.onPause();
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// When selectPushedPage returns false, this screen sets its own bar: list navigation,
		// title and custom view hidden, and the caption picked by position (0 list, 1 cart) before
		// adapt is told its data changed.
		if (!selectPushedPage(position)) {
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
			mainCaption = getString(position == 0 ? R.string.einkaufen : R.string.korb);
			adapt.notifyDataSetChanged();
			showPageHelp(position);
		}
	}

	/** The pages whose help box this screen has shown; each shows it on its first visit only. */
	boolean[] helpShown = new boolean[2];

	void showPageHelp(int position) {
		// Valid positions are 0 and 1, the size of helpShown; the array belongs to this instance,
		// so a recreated screen offers each help box again.
		if (helpShown[position])
			return;
		helpShown[position] = true;
		if (position == 0)
			showHelpBox(getString(R.string.einkaufen), getString(R.string.hilfe_app_einkaufsliste), "hilfe_app_einkaufsliste", false);
		else
			showHelpBox(getString(R.string.korb), getString(R.string.hilfe_app_korb), "hilfe_app_korb", false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflatePushedPageMenu(menu);
		return true;
	}

	@Override
	public void onRefresh() {
		starteSync();
	}

	/** Syncs the list with the server when sync is switched on. */
	public void starteSync() {
		// With sync off the call does nothing, which also makes pull-to-refresh a no-op. Otherwise
		// pushFromServer is cleared and saved before SyncNew starts, the status line is refreshed
		// at once, and didSync refreshes it again when the sync ends.
		if (!SettingsHelper.setting_enableSync)
			return;
		SettingsHelper.pushFromServer = false;
		SettingsHelper.setSettings(this);
		new SyncNew().startSync(this);
		if (shlFragment != null)
			shlFragment.setMsg(getSyncStatus());
	}

	/** Called when a sync or an image transfer has ended. */
	public void didSync(String answer) {
		if (shlFragment != null)
			shlFragment.setMsg(getSyncStatus());
		reloadAll();
	}

	public String getSyncStatus() {
		return ShoppingListAdapter.getSyncStatus(this);
	}

	public void setShlFragment(ShoppingListFragment fragment) {
		shlFragment = fragment;
	}

	public void setCartFragment(CartFragment fragment) {
		cartFragment = fragment;
	}

	/**
	 * The tab caption gets the count in brackets, e.g. a count of 3 gives the liste string
	 * followed by " (3)".
	 */
	public void setShlCount(int count) {
		((TextView) findViewById(R.id.fragment1text)).setText(getString(R.string.liste) + " (" + count + ")");
	}

	public void setCartCount(int count) {
		((TextView) findViewById(R.id.fragment2text)).setText(getString(R.string.korb) + " (" + count + ")");
	}
}

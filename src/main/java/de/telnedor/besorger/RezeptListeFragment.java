/*
 * Runs one recipe list page, its kind chosen by the liste argument, with rezepte as the rows'
 * data. loadData clears the list, checks the connection and resets paging, then lade fetches on a
 * background thread. The result comes back through handler on the UI thread and is appended. On
 * the search page, onScroll asks lade for further pages, and the search button sets suchstr and
 * restarts the search. loadData needs a view, since it reads the empty-text view.
 */
package de.telnedor.besorger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.telnedor.config.ConnectivityHelper;
import de.telnedor.interfaces.MyRecipeListInterface;
import de.telnedor.interfaces.Recipe;
import de.telnedor.interfaces.RecipeListInterface;
import de.telnedor.persistence.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A recipe list of RezepteNewActivity. The argument "liste" is 0 for the search (a page at a
 * time, the next one loading once the end of the list shows), 1 for the user's own recipes and 2
 * for the favourites. A tap shows the recipe.
 */
public class RezeptListeFragment extends AbstractBesorgerListFragment implements AbsListView.OnScrollListener {

	List<Recipe> rezepte = new ArrayList<Recipe>();
	int liste;
	String suchstr = "";
	/** The search-in choice: 0 names, 1 ingredients, 2 both (the default), as in RecipeListActivity. */
	int suchein = 2;
	boolean geladen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The argument must be present and hold 0, 1 or 2, since it indexes the TAG names below.
		liste = getArguments().getInt("liste");
		TAG = new String[] { "Rezeptsuche", "MeineRezepte", "RezeptFavoriten" }[liste];
		final View view = inflater.inflate(R.layout.rezeptliste, container, false);
		if (liste > 0)
			view.findViewById(R.id.rezeptesuche).setVisibility(View.GONE);
		view.findViewById(R.id.rezeptesuchbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText et = (EditText) view.findViewById(R.id.rezeptesuchfeld);
				suchstr = et.getText().toString();
				loadData();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is set before loading, so the reDisplay calls in loadData and the handler
		// reach it.
		setListAdapter(new RezeptAdapter());
		if (liste == 0)
			getListView().setOnScrollListener(this);
		// Own recipes and favourites load when the page first shows; the activity's resume reloads.
		if (!geladen)
			loadData();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((RezepteNewActivity) getActivity()).showRezept(rezepte.get(position));
	}

	/**
	 * Loads the first page of the search, or the user's list, anew. Without a search text, or while
	 * the page has no activity, it does nothing and keeps its data; without a connection the page
	 * says so.
	 */
	@Override
	void loadData() {
		// && binds first: it returns only without an activity, or on the search page with no
		// search text.
		if (getActivity() == null || liste == 0 && suchstr.length() == 0)
			return;
		rezepte.clear();
		reDisplay();
		TextView leer = (TextView) getView().findViewById(android.R.id.empty);
		if (!ConnectivityHelper.deviceIsConnected(getActivity())) {
			leer.setText(R.string.verbindungsfehler);
			return;
		}
		leer.setText("");
		// Set once a fetch really starts, so a later onActivityCreated on the same instance does
		// not fetch again.
		geladen = true;
		getListView().setSelection(0);
		// Page 1 comes now, scrolling continues at page 2.
		previousTotal = 0;
		loading = true;
		seite = 1;
		lade(1);
	}

	/** Fetches a page (or the user's list) on a thread; the handler adds it to the list. */
	void lade(final int page) {
		((AbstractBesorgerActivity) getActivity()).showProgressBar();
		new Thread() {
			public void run() {
				List<Recipe> r;
				// Pages 1 and 2 use the same interface; page 1 passes true and the favourites page
				// false.
				if (liste == 0)
					r = new RecipeListInterface().ladeRezepte(suchstr, suchein, page);
				else
					r = new MyRecipeListInterface().ladeRezepte(SettingsHelper.getUTF8Username(), SettingsHelper.getPWSha512(), liste == 1);
				// The fetched list travels as obj with what 0 and is read back in handleMessage.
				handler.obtainMessage(0, r).sendToTarget();
			}
		}.start();
	}

	/**
	 * Bound to the thread that creates the fragment, normally the UI thread, so handleMessage can
	 * touch the views.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Results are appended, so each scroll fetch extends the list; loadData clears it
			// before a new search.
			rezepte.addAll((List<Recipe>) msg.obj);
			reDisplay();
			// A page whose view is gone still keeps the rows but skips the progress bar and the
			// empty text.
			if (getView() != null) {
				((AbstractBesorgerActivity) getActivity()).hideProgressBar();
				((TextView) getView().findViewById(android.R.id.empty)).setText(R.string.keine_rezepte);
			}
		}
	};

	/**
	 * Paging state for onScroll: previousTotal is the row count seen when the awaited page
	 * arrived, loading is true while a fetch is awaited, and seite is the last page asked for.
	 */
	private int visibleThreshold = 1;
	private int previousTotal = 0;
	private boolean loading = true;
	private int seite = 1;

	/**
	 * Endless scrolling, as in RecipeListActivity: once a page has made the list grow, the next one
	 * is fetched when the last row is within visibleThreshold of the end. An empty page makes the
	 * list grow no more, so loading stops there.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A larger row count means the awaited page has arrived, so it is recorded and loading is
		// freed. Before the first page, 0 rows against previousTotal 0 keeps loading true, so no
		// fetch starts.
		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		// Example: with 20 rows, 8 visible and row 11 first, 20 - 8 = 12 <= 11 + 1, so the next
		// page is fetched.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			loading = true;
			lade(++seite);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Serves rezepte by position, using the position itself as the id.
	 */
	class RezeptAdapter extends AbstractBesorgerAdapter {

		public int getCount() {
			return rezepte.size();
		}

		public Object getItem(int position) {
			return rezepte.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; only the name text is set each time.
			if (convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(R.layout.recipe_item, parent, false);
			((TextView) convertView.findViewById(R.id.recipelistitem_tv_rezeptname)).setText(rezepte.get(position).namerezept);
			return convertView;
		}
	}
}

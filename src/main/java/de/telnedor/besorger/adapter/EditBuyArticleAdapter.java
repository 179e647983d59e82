/*
 * Backs a sectioned Android list of non-deleted articles, grouped under first-character header
 * rows, where a checked row marks an article already linked to one buy category. The constructor
 * loads the unit names, the article sections and that category's link rows. reloadData later
 * rebuilds the sections, optionally filtered by a search string. getCount, getItem, isEnabled and
 * getView all address rows the same way: each section is one header row followed by its articles,
 * so a position is found by walking the sections. count, alphaIndexer and sectionArray are shared
 * state that the loaders fill, and they must stay in step with sections.
 */
package de.telnedor.besorger.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import de.telnedor.besorger.R;
import de.telnedor.models.Article;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.persistence.DataContainer;
import de.telnedor.persistence.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class EditBuyArticleAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * Groups articles under one headline character; inside this adapter the name Section means
	 * this nested class, not the package's top-level one.
	 */
	class Section {
		String headline;
		List<Article> list;

		Section(String headline, List<Article> list) {
			this.headline = headline;
			this.list = list;
		}
	}

	private List<Section> sections = new ArrayList<Section>();
	private LayoutInflater inflater;
	private Activity context;
	/**
	 * Number of list rows: one per section header plus one per article. The loaders add to it and
	 * deleteArticle lowers it.
	 */
	private int count;
	/**
	 * Unit id to unit name, used for the unit line of each article row.
	 */
	private HashMap<Integer, String> units;
	private int categoryid = 0;
	/**
	 * Maps a section letter to the list position of its header row. The letters are put as their
	 * sections open; the positions are set once all rows are placed, because umlaut articles that
	 * join an earlier section move the later headers down. The sorted keys become sectionArray.
	 */
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();

	/**
	 * Link rows of the current category, keyed by article id; an entry not marked deleted shows
	 * its article as checked.
	 */
	public HashMap<Integer, BuyCategoryXArticle> favoriteItems = new HashMap<Integer, BuyCategoryXArticle>();
	
	private int startadnr = 10;
	/**
	 * Sorted section characters returned by getSections; getPositionForSection turns an index into
	 * a character and then into a header position through alphaIndexer.
	 */
	private String[] sectionArray;

	private Button buttonShoppinglist, buttonCart;

	public EditBuyArticleAdapter(int catid, LayoutInflater inflater,
			Activity context, Button buttonShoppinglist, Button buttonCart) {

		categoryid = catid;
		this.inflater = inflater;
		this.context = context;
		this.buttonShoppinglist = buttonShoppinglist;
		this.buttonCart = buttonCart;

		// Units are loaded before any row is drawn, because getView looks up every article's unit
		// in this map.
		units = loadUnitData();
		alphaIndexer = new HashMap<String, Integer>();

		// count is still zero at this point, so this first load needs no reset of the kind
		// loadShoppingListData does.
		sections = loadArticleData(-1);

		// Reads the link rows for the categoryid field assigned above.
		favoriteItems = loadShoppingArticle();
	}

	public void updateTabBarListClick() {
		// Zähler in den Tab-Buttons anzeigen
		buttonCart.setText("Korb (" + DatabaseHelper.numberCart + ")");
		buttonShoppinglist.setText("Liste (" + DatabaseHelper.numberShoppingList + ")");
	}
	
	/**
	 * Statistics are refreshed first, because updateTabBarListClick only reads the static counters
	 * held by DatabaseHelper.
	 */
	public void updateTabBar(){
		// Jetzt die Statistik ermitteln
		DatabaseHelper.updateDBStatistics();

		// Erstelle den Tabbar neu
		updateTabBarListClick();
	}

	public int getCount() {
		return count;
	}

	/**
	 * Each section uses up one header row plus its articles. Example: A with 2 articles and B with
	 * 1 give 0=A header, 1-2=A articles, 3=B header, 4=B article. Position 4 loses A's 3 rows,
	 * leaves 1 in B and returns B's first article. Positions past the end also return null.
	 */
	public Object getItem(int position) {
		for (Section section : sections) {
			// Kopfzeilen liefern kein Objekt
			if (position == 0)
				return null;
			int size = section.list.size() + 1;
			if (position < size)
				return section.list.get(position - 1);
			position -= size;
		} // for
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	// Kopfzeilen sind nicht anklickbar
	@Override
	public boolean isEnabled(int position) {
		// Header rows and positions past the last row both yield null, so both are disabled.
		return getItem(position) != null;
	}

	/**
	 * Uses the same row walk as getItem. Each call inflates a fresh row and never reuses
	 * convertView, so no state carries over from another article. The article is set as the row's
	 * tag so the view can be mapped back to it.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Section section : sections) {
			if (position == 0)
				return getHeaderView(section.headline, sectionnum, convertView,
						parent);
			int size = section.list.size() + 1;
			if (position < size) {
				Article article = section.list.get(position - 1);

				LinearLayout layout = (LinearLayout) inflater.inflate(
						R.layout.article_list_item, null);

				ImageView imagecheckBox = (ImageView) layout
						.findViewById(R.id.articlelist_item_imagecheckbox);

				TextView nameView = (TextView) layout
						.findViewById(R.id.articlelist_name);
				TextView unitView = (TextView) layout
						.findViewById(R.id.articlelist_unit);
				
				View layoutbg = layout.findViewById(R.id.ImageView01);
				
				View verticalSeperator = layout
						.findViewById(R.id.verticalSeperator);
				
				verticalSeperator.setVisibility(View.GONE);
				layoutbg.setBackgroundResource(R.drawable.listview_bg);

				layout.setTag(article);

				// Hole das Shoppingobjekt
				BuyCategoryXArticle temp = favoriteItems.get(article.id);

				// The box is checked only when a link row exists and is not marked deleted;
				// otherwise the freshly inflated default image stays.
				if (temp != null && temp.isDeleted == false) {
					// Artikel ist der Kategorie zugeordnet: Checkbox markieren
					imagecheckBox.setTag("checked");

					imagecheckBox.setImageDrawable(context
							.getResources().getDrawable(
									R.drawable.checkbox_checked));
				}
				nameView.setText(article.getName());
				// An unknown unit id gives null here, and string concatenation prints it as
				// "null".
				String unit = units.get(article.getUnit());
				unitView.setText("Einheit: " + unit);
				return (layout);

			} // if
			position -= size;
			sectionnum++;
		} // for
		return null;
	} // getView

	// Liefert die Position innerhalb der jeweiligen Sektion (Kopfzeile = 0)
	public int getPosition(int listpos) {
		// Example: if A holds 2 articles, list position 4 becomes 1 after A's 3 rows are
		// subtracted, which is the first article of the next section. Past the last row the method
		// returns -1.
		for (Section section : sections) {
			int size = section.list.size() + 1;

			if (listpos < size) {
				return listpos;
			}
			listpos = listpos - size;
		}
		System.out.println("something went wrong, return -1");
		return -1;
	}

	public HashMap<Integer, BuyCategoryXArticle> getShoppingList() {
		return favoriteItems;
	}

	public int getPositionForSection(int section) {
		// sectionArray is built from alphaIndexer's own keys, so every character in it has a
		// position. section must lie within the array's bounds.
		String letter = sectionArray[section];
		return alphaIndexer.get(letter);
	}

	public int getSectionForPosition(int position) {
		return 0;
	}

	public Object[] getSections() {
		return sectionArray;
	}

	/**
	 * Replaces the sections, then notifies the list so it asks getCount and getView again.
	 */
	public void reloadData(String suchString) {

		sections = loadShoppingListData(suchString);
		notifyDataSetChanged();
	}

	private List<Section> loadShoppingListData(String suchString) {
		// count and alphaIndexer are rebuilt from zero by the loader. This is required because
		// count++ and put only accumulate.
		count = 0;
		alphaIndexer.clear();

		// An empty search string loads every non-deleted article; any other string filters by
		// name. suchString must not be null, since length() is called on it.
		if (suchString.length() == 0) {
			return loadArticleData(this.categoryid);
		} else {
			return loadArticleData(this.categoryid, suchString);
		}
	}

	/**
	 * Reads all non-deleted articles ordered by name and groups them into sections by first
	 * character. count rises once for every header and once for every article.
	 */
	private List<Section> loadArticleData(int categoryid) {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);

		List<Section> sections = new Vector<Section>();
		try {
			Dao<Article, Integer> articleDao = dh.getDao(Article.class);
			QueryBuilder<Article, Integer> queryBuilder = articleDao
					.queryBuilder();
			queryBuilder.orderBy("name", true);
			queryBuilder.where().eq("isDeleted", false);

			PreparedQuery<Article> preparedQuery = queryBuilder.prepare();

			List<Article> articles = articleDao.query(preparedQuery);

			List<Article> articleList = null;

			String lastChar = null;

			int i = 0;

			for (Article tmp : articles) {
				// Articles without a name are skipped entirely and add no row.
				if (tmp.name != null && tmp.name.length() != 0) {

					String firstChar = tmp.getName().substring(0, 1);

					// Names starting with Ä/Ö/Ü (in either case) join the first already opened A/O/U
					// section. Without one they open a section of their own letter below.
					boolean added = false;
					if (firstChar.equalsIgnoreCase("Ä")) {
						for (Section secTmp : sections) {
							if (!added && secTmp.headline.equalsIgnoreCase("A")) {
								secTmp.list.add(tmp);
								added = true;
							}
						}
					} else if (firstChar.equalsIgnoreCase("Ö")) {
						for (Section secTmp : sections) {
							if (!added && secTmp.headline.equalsIgnoreCase("O")) {
								secTmp.list.add(tmp);
								added = true;
							}
						}
					} else if (firstChar.equalsIgnoreCase("Ü")) {
						for (Section secTmp : sections) {
							if (!added && secTmp.headline.equalsIgnoreCase("U")) {
								secTmp.list.add(tmp);
								added = true;
							}
						}
					}
					if (!added) {

						// Only the character of the last opened section is compared, so grouping
						// depends on the name ordering keeping equal first characters together.
						// The comparison is case-sensitive, so names starting with "a" and "A" end
						// up in separate sections.
						if (!firstChar.equals(lastChar)) {
							lastChar = firstChar;

							articleList = new Vector<Article>();

							articleList.add(tmp);

							Section section = new Section(lastChar, articleList);

							sections.add(section);
							count++;

							alphaIndexer.put(
									tmp.getName().substring(0, 1), i);

						} else {
							// firstChar equals last char
							articleList.add(tmp);
						}
					}
					count++;
					i++;
				}
			}// for

			// Kopfzeilen-Positionen erst jetzt, nachdem alle Umlaut-Artikel eingeordnet sind
			int position = 0;
			for (Section section : sections) {
				// Example: section A with 2 articles plus one Ä article, followed by section B,
				// gives A=0 and B=4, because A's header and its three articles fill rows 0-3.
				alphaIndexer.put(section.headline, position);
				position += section.list.size() + 1;
			}

			Set<String> keys = alphaIndexer.keySet();

			Iterator<String> it = keys.iterator();
			ArrayList<String> keyList = new ArrayList<String>();

			while (it.hasNext()) {
				String key = it.next();
				keyList.add(key);
			}
			// Natural String order sorts by char value, so uppercase precedes lowercase and an
			// umlaut section character sorts after z. This index order can differ from the row
			// order.
			Collections.sort(keyList);
			sectionArray = new String[keyList.size()];
			keyList.toArray(sectionArray);
			return sections;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sections;
	}

	/**
	 * Same grouping as the other loader, restricted to names that contain suchString. SelectArg
	 * binds the pattern as a query parameter, but % and _ typed into the search still act as LIKE
	 * wildcards.
	 */
	private List<Section> loadArticleData(int categoryid, String suchString) {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);

		List<Section> sections = new Vector<Section>();
		try {
			Dao<Article, Integer> articleDao = dh.getDao(Article.class);
			QueryBuilder<Article, Integer> queryBuilder = articleDao
					.queryBuilder();
			queryBuilder.orderBy("name", true);
			queryBuilder.where().eq("isDeleted", false).
					and().like("name", new SelectArg("%" + suchString + "%"));


			PreparedQuery<Article> preparedQuery = queryBuilder.prepare();

			List<Article> articles = articleDao.query(preparedQuery);

			List<Article> articleList = null;

			String lastChar = null;

			int i = 0;

			for (Article tmp : articles) {

				String firstChar = tmp.getName().substring(0, 1);

				boolean added = false;
				if (firstChar.equalsIgnoreCase("Ä")) {
					for (Section secTmp : sections) {
						if (!added && secTmp.headline.equalsIgnoreCase("A")) {
							secTmp.list.add(tmp);
							added = true;
						}
					}
				} else if (firstChar.equalsIgnoreCase("Ö")) {
					for (Section secTmp : sections) {
						if (!added && secTmp.headline.equalsIgnoreCase("O")) {
							secTmp.list.add(tmp);
							added = true;
						}
					}
				} else if (firstChar.equalsIgnoreCase("Ü")) {
					for (Section secTmp : sections) {
						if (!added && secTmp.headline.equalsIgnoreCase("U")) {
							secTmp.list.add(tmp);
							added = true;
						}
					}
				}
				if (!added) {

					if (!firstChar.equals(lastChar)) {
						lastChar = firstChar;

						articleList = new Vector<Article>();

						articleList.add(tmp);

						Section section = new Section(lastChar, articleList);

						sections.add(section);
						count++;

						alphaIndexer
								.put(tmp.getName().substring(0, 1), i);

					} else {
						// firstChar equals last char
						articleList.add(tmp);
					}
				}

				count++;
				i++;

			}// for

			// Kopfzeilen-Positionen erst jetzt, nachdem alle Umlaut-Artikel eingeordnet sind
			int position = 0;
			for (Section section : sections) {
				alphaIndexer.put(section.headline, position);
				position += section.list.size() + 1;
			}

			Set<String> keys = alphaIndexer.keySet();

			Iterator<String> it = keys.iterator();
			ArrayList<String> keyList = new ArrayList<String>();

			while (it.hasNext()) {
				String key = it.next();
				keyList.add(key);
			}
			Collections.sort(keyList);
			sectionArray = new String[keyList.size()];
			keyList.toArray(sectionArray);
			return sections;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sections;
	}

	/**
	 * Builds the unit id to name map from DataContainer's unit list; a later unit with the same id
	 * replaces an earlier one.
	 */
	private HashMap<Integer, String> loadUnitData() {

		HashMap<Integer, String> units = new HashMap<Integer, String>();

		List<Unit> unitList = DataContainer.getUnits(context);

		for (Unit tmp : unitList) {
			units.put(tmp.getId(), tmp.getName());
		}

		return units;
	}

	/**
	 * Reads the link rows whose catid equals the categoryid field and keys them by article id;
	 * when two rows share an article id, the later one in the result wins. A failure leaves the
	 * map empty or partly filled.
	 */
	public HashMap<Integer, BuyCategoryXArticle> loadShoppingArticle() {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		HashMap<Integer, BuyCategoryXArticle> shoppingData = new HashMap<Integer, BuyCategoryXArticle>();

		try {
			Dao<BuyCategoryXArticle, Integer> shoppingDao = dh
					.getDao(BuyCategoryXArticle.class);

			QueryBuilder<BuyCategoryXArticle, Integer> qBuilder = shoppingDao
					.queryBuilder();
			qBuilder.where().eq("catid", categoryid);

			PreparedQuery<BuyCategoryXArticle> preparedQuery = qBuilder
					.prepare();
			List<BuyCategoryXArticle> shoppingList = shoppingDao
					.query(preparedQuery);

			for (BuyCategoryXArticle tmp : shoppingList) {
				Log.d("bsg", "-----" + tmp.id);
				shoppingData.put(tmp.articleid, tmp);
			}

			return shoppingData;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return shoppingData;
	}

	/**
	 * Deletes the given ShoppingList row in the database only. The adapter's sections and count
	 * are left as they are, and failures are only printed.
	 */
	public void deleteShoppingListEntry(ShoppingList shoppingList) {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);

		try {

			Dao<ShoppingList, Integer> dao = dh.getDao(ShoppingList.class);

			dao.delete(shoppingList);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes the article from each section list by equals and lowers count for each removal, so
	 * count matches the rows getItem walks. A section left empty keeps its header row.
	 */
	public void deleteArticle(Article article) {
		for (Section section : sections) {
			// Jede entfernte Zeile verringert auch count
			if (section.list.remove(article))
				count--;
		}
		notifyDataSetChanged();
	}

	/**
	 * Inflates a new header row on every call; neither index nor convertView affects the result.
	 */
	protected View getHeaderView(String caption, int index, View convertView,
			ViewGroup parent) {
		TextView header = (TextView) inflater.inflate(
				R.layout.article_list_header, null);

		header.setText(caption);
		return (header);
	}

}

/*
 * Feeds a list view with the articles of one category, grouped under one-letter header rows, and
 * lets the user change shopping-list amounts in place. The constructor loads a unit-name map, the
 * open shopping-list entries keyed by article id and then the articles, and getView reads all
 * three for every row. Header rows are Article objects with id -100 mixed into alist, and
 * alphaIndexer with sectionArray turns them into fast-scroll sections. The amount buttons change
 * the shared ShoppingList objects, write them back and flag a sync, while reloadData rebuilds rows
 * and entries and redraws.
 */
package de.telnedor.besorger.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import de.telnedor.besorger.ArticledetailActivity;
import de.telnedor.besorger.R;
import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.models.Article;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.persistence.DataContainer;
import de.telnedor.persistence.DatabaseHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BuyArticleAdapter extends BaseAdapter implements SectionIndexer {

	private LayoutInflater inflater;
	private Activity context;
	/**
	 * Maps each header letter to its row index in alist; getPositionForSection reads it, so it has
	 * to be rebuilt whenever alist is.
	 */
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	/**
	 * Header letters in sorted order; a section index is a position in this array.
	 */
	private String[] sectionArray;
	public List<Article> alist = new ArrayList<Article>();
	/**
	 * Unit id to unit name, used for the "Einheit" line of each row.
	 */
	private HashMap<Integer, String> units;
	/**
	 * Shopping-list entries not yet in the cart, keyed by article id; the up and down buttons
	 * change these objects in place.
	 */
	public HashMap<Integer, ShoppingList> shoppingArticles = new HashMap<Integer, ShoppingList>();
	public Dao<ShoppingList, Integer> shoppingDao = null;
	DatabaseHelper dh = null;
	/**
	 * Kept so reloadData can rerun the same category query.
	 */
	int catid = 0;

	private Button buttonCart;

	private Button buttonShoppinglist;

	public BuyArticleAdapter(int categoryid, LayoutInflater inflater,
			Activity context, Button buttonShoppinglist, Button buttonCart) {
		this.inflater = inflater;
		this.context = context;
		this.buttonShoppinglist = buttonShoppinglist;
		this.buttonCart = buttonCart;
		dh = DatabaseHelper.createDatabaseHelper(context);
		// A failure here is only printed, and shoppingDao stays null.
		try {
			shoppingDao = dh
					.getDao(ShoppingList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.catid = categoryid;
		// map unit ids to unit names
		this.units = loadUnitData();

		alphaIndexer = new HashMap<String, Integer>();
		Log.d("bsg", "BuyArticleAdapter ID: " + categoryid);
		// Both maps must exist before the list asks for its first view, since getView reads them
		// for every row.
		this.shoppingArticles = loadShoppingArticle();
		this.loadArticleDataNew(categoryid);
	}

	/**
	 * Writes the cart and shopping-list counts already held in DatabaseHelper into the two tab
	 * buttons without recounting; updateTabBar recounts first.
	 */
	public void updateTabBarListClick() {
		buttonCart.setText("Korb (" + DatabaseHelper.numberCart + ")");
		buttonShoppinglist.setText("Liste ("
				+ DatabaseHelper.numberShoppingList + ")");
	}

	public void updateTabBar() {
		DatabaseHelper.updateDBStatistics();
		updateTabBarListClick();
	}

	@Override
	public int getCount() {
		return alist.size();
	}

	@Override
	public Object getItem(int pos) {
		return alist.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it changes whenever header or umlaut rows shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Article article = alist.get(position);
		ViewHolder holder;
		
		// First use of a row view inflates it and caches its children in a ViewHolder tag;
		// recycled views reuse that holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.article_list_item_new, null);
			holder = new ViewHolder();
			holder.headerlayout = (LinearLayout) convertView
					.findViewById(R.id.article_header_layout);
			holder.headertext = (
					TextView) convertView.findViewById(R.id.article_header);

			holder.contenlayout = (LinearLayout) convertView
					.findViewById(R.id.article_content_layout);
			holder.amountLin = (LinearLayout) convertView
					.findViewById(R.id.articlelist_lin_amount);
			holder.imagecheckBox = (ImageView) convertView
					.findViewById(R.id.articlelist_item_imagecheckbox);

			holder.nameView = (TextView) convertView
					.findViewById(R.id.articlelist_name);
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
			holder.detailsView = (ImageView) convertView
					.findViewById(R.id.ImageView01);

			convertView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled views keep the previous row's state, so every part that rows set differently is
		// reset to the "not on the list" look before binding.
		holder.nameView.setText("");
		holder.imagecheckBox.setTag("unchecked");
		holder.imagecheckBox.setImageDrawable(context.getResources().getDrawable(
				R.drawable.checkbox));
		holder.amountViewimage.setVisibility(View.GONE);
		holder.amountView.setVisibility(View.VISIBLE);
		holder.amountLin.setVisibility(View.GONE);
		holder.amountView.setText(""); 

		// An id of -100 marks a header row built in loadArticleDataNew, which shows only its
		// letter.
		if (alist.get(position).id == -100) {
			holder.contenlayout.setVisibility(View.GONE);
			holder.headerlayout.setVisibility(View.VISIBLE);
			holder.headertext.setText(alist.get(position).name);
		} else {
			holder.contenlayout.setVisibility(View.VISIBLE);
			holder.headerlayout.setVisibility(View.GONE);
			holder.nameView.setText(alist.get(position).name);
		}

		// Set Amount if ShoppingList DB has Article
		ShoppingList amount = this.shoppingArticles.get(article.getId());
		// An entry means the article is on the shopping list, so the box is checked and the amount
		// controls are shown.
		if (amount != null) {
			int am = (int) amount.getAmount();
			// ",##0" drops decimals and groups thousands with the default locale's separator, e.g.
			// 1234.0 becomes "1,234" in an English locale. The int cast above truncates, so 0.4
			// also counts as zero and shows the zero image instead of a number.
			NumberFormat formatter = new DecimalFormat(",##0");
			String s = formatter.format(amount.getAmount());
			holder.amountView.setText(s + "");

			if (am == 0) {
				holder.amountViewimage.setVisibility(View.VISIBLE);
				holder.amountView.setVisibility(View.GONE);
			}

			holder.imagecheckBox.setTag("checked");
			holder.imagecheckBox.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.checkbox_checked));
			holder.amountLin.setVisibility(View.VISIBLE);
		}

		
		// Highlights the details icon while pressed and clears it on release, cancel or a drag
		// past its left edge; returning false lets the click listener still fire.
		holder.detailsView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(context.getResources().getColor(
							R.color.listview_start));
				} 
				else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundColor(context.getResources().getColor(
							R.color.white));
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (event.getX() < 0) {
						v.setBackgroundColor(context.getResources().getColor(
								R.color.white));
					}
				}

				return false;
			}
		});
		holder.detailsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the detail screen for this article with request code 1, so the result
				// comes back to this activity's onActivityResult.
				Intent intent = new Intent(context,
						ArticledetailActivity.class);
				intent.putExtra("article_id", article.getId());
				intent.putExtra("mode", 1);
				intent.putExtra("write_db", 1);
				context.startActivityForResult(intent, 1);
			}
		});

		final ViewHolder finalHolder = holder;
		// The entry is fetched from shoppingArticles at click time, so one replaced by reloadData
		// is seen. Adds one, sets modified one above SyncHelper's last sync value, flags a sync
		// and saves.
		holder.upView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShoppingList shList = shoppingArticles.get(article.getId());
				NumberFormat formatter = new DecimalFormat(",##0");
				String s = formatter.format(shList.getAmount() + 1);
				shList.setAmount(shList.getAmount() + 1);
				shList.modified = SyncHelper.getLastSync(context) + 1;
				finalHolder.amountView.setText(s + "");
				finalHolder.amountViewimage.setVisibility(View.GONE);
				finalHolder.amountView.setVisibility(View.VISIBLE);
				SyncHelper.setNeedToSync(context, true);
				shList.update(context);
			}
		});

		holder.downView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShoppingList shList = shoppingArticles.get(article.getId());
				// Articles without an entry or with amount 0 are left alone, so amounts never drop
				// below 0.
				if (shList != null) {
					if (shList.getAmount() > 0) {
						NumberFormat formatter = new DecimalFormat(",##0");
						String s = formatter.format(shList.getAmount() - 1);
						shList.setAmount(shList.getAmount() - 1);
						shList.modified = SyncHelper.getLastSync(context) + 1;
						finalHolder.amountView.setText(s + "");
						// Reaching 0 swaps the number for the zero image, as getView does.
						if (shList.getAmount() == 0) {
							finalHolder.amountViewimage
									.setVisibility(View.VISIBLE);
							finalHolder.amountView.setVisibility(View.GONE);
						}
						SyncHelper.setNeedToSync(context, true);
						shList.update(context);
					}
				}
			}
		});
		
		// For header rows this text goes into the hidden content layout, so it is not seen.
		holder.nameView.setText(article.getName());
		// A unit id missing from units gives null, shown as "Einheit: null".
		String unit = this.units.get(article.getUnit());
		holder.unitView.setText("Einheit: " + unit);

		return convertView;
	}
	
	public HashMap<Integer, ShoppingList> getShoppingList() {
		return this.shoppingArticles;
	}

	/**
	 * Returns the header row of a section letter; section must lie within sectionArray.
	 */
	public int getPositionForSection(int section) {
		String letter = this.sectionArray[section];
		return alphaIndexer.get(letter);
	}

	public int getSectionForPosition(int position) {
		// Always section 0, so every position maps to the first section.
		return 0;
	}

	public Object[] getSections() {
		return this.sectionArray;
	}

	/**
	 * Both articles and shopping entries are replaced before notifyDataSetChanged redraws.
	 */
	public void reloadData() {
		this.loadArticleDataNew(catid);
		this.shoppingArticles = this.loadShoppingArticle();
		notifyDataSetChanged();
	}

	private void loadArticleDataNew(final int categoryid) {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {
			Dao<Article, Integer> articleDao = dh
					.getDao(Article.class);

			// Joins articles to the category link table, keeping rows where neither side is marked
			// deleted, ordered by name; categoryid is concatenated as an int.
			GenericRawResults<Article> rawResults = articleDao
					.queryRaw(
							"select article.id, article.name ,article.price, article.store, article.category, article.unit,article.note "
									+ "from article,buxycategoryxarticle "
									+ "WHERE article.id = buxycategoryxarticle.articleid "
									+ "AND article.isDeleted = " + 0 + " "
									+ "AND buxycategoryxarticle.isDeleted = "
									+ 0 + " "
									+ "AND buxycategoryxarticle.catid = "
									+ categoryid + " "
									+ "Order by article.name ASC",
							new RawRowMapper<Article>() {
								@Override
								public Article mapRow(String[] columnNames,
										String[] resultColumns) {
									// Columns are read by their position in the select list; a
									// null price keeps the Article default and an empty one
									// becomes 0.
									Article art = new Article();
									art.id = Integer.parseInt(resultColumns[0]);
									art.name = resultColumns[1];
									if (resultColumns[2] != null) {
										if (resultColumns[2].length() > 0)
											art.price = Double
													.parseDouble(resultColumns[2]);
										else
											art.price = 0;
									}

									art.setStore(resultColumns[3]);

									art.category = Integer.parseInt(resultColumns[4]);

									art.unit = Integer.parseInt(resultColumns[5]);
									art.note = resultColumns[6];

									Log.d("bsg", "READ id  " + art.name + " - "+ art.id + " - " + categoryid);
									return art;
								}
							});

			List<Article> articles = new ArrayList<Article>();
			for (Article article : rawResults) {
				articles.add(article);
			}
			rawResults.close();

			String lastChar = "";
			String firstChar = "";
			// Cleared only after the query succeeded; an exception later in the loop leaves the
			// list as built so far.
			this.alist.clear();
			this.alphaIndexer.clear();

			int countheadlines = 0;
			int posA = 0;
			int posO = 0;
			int posU = 0;
			
			// umlauts are sorted into the block of their base letter
			Boolean jaA = false;
			Boolean jaO = false;
			Boolean jaU = false;
			// Every row is added exactly once, so i + countheadlines equals alist.size() when a
			// header is placed. When an A, O or U block ends, that index becomes the insert point
			// for its umlaut, and umlaut articles arriving afterwards go there instead of getting
			// their own header. Example: Apfel, Birne, Äpfel gives A header 0, Apfel 1, B header
			// 2, Birne 3 with posA 2, so Äpfel lands at 2 and pushes B to 3.
			for (int i = 0; i < articles.size(); i++) {
				Article tmp = articles.get(i);
				firstChar = tmp.name.substring(0, 1);
				
				// An Ä row shifts the O and U insert points too, so they advance with posA; an Ö
				// row likewise moves posU.
				if (firstChar.equalsIgnoreCase("Ä") && jaA) {
					this.alist.remove(tmp);
					this.alist.add(posA, tmp);
					posA++;
					posO++;
					posU++;
				}
				else if (firstChar.equalsIgnoreCase("Ö") && jaO) {
					this.alist.remove(tmp);
					this.alist.add(posO, tmp);
					posO++;
					posU++;
				}
				else if (firstChar.equalsIgnoreCase("Ü") && jaU) {
					this.alist.remove(tmp);
					this.alist.add(posU, tmp);
					posU++;
				}
				else {
					// The comparison is case sensitive, so "a" and "A" get separate headers; an
					// umlaut seen before its base block has ended also lands here and gets its own
					// header.
					if (!firstChar.equals(lastChar)) {
						if (lastChar.equalsIgnoreCase("A")) {
							jaA = true;
							posA = i + countheadlines;
						} else if (lastChar.equalsIgnoreCase("O")) {
							jaO = true;
							posO = i + countheadlines;
						} else if (lastChar.equalsIgnoreCase("U")) {
							jaU = true;
							posU = i + countheadlines;
						}

						Article headline = new Article();
						headline.id = -100;
						headline.name = firstChar;
						this.alist.add(headline);
						// The key is the letter and the value is the header's position in alist,
						// taken again after the loop.
						this.alphaIndexer.put(firstChar, i + countheadlines);
						countheadlines++;
					}
			
					this.alist.add(tmp);
					lastChar = firstChar;
				}
			}

			// Umlaut rows inserted above shift the later headers, so their positions are taken now.
			for (int pos = 0; pos < this.alist.size(); pos++)
				if (this.alist.get(pos).id == -100)
					this.alphaIndexer.put(this.alist.get(pos).name, pos);

			Iterator<String> it = alphaIndexer.keySet().iterator();
			ArrayList<String> keyList = new ArrayList<String>();
			while (it.hasNext()) {
				String key = it.next();
				keyList.add(key);
			}

			// Sections follow String order of the letters, which can differ from the row order,
			// e.g. for an umlaut header.
			Collections.sort(keyList);

			this.sectionArray = new String[keyList.size()];
			keyList.toArray(this.sectionArray);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the id-to-name map from DataContainer's units; a duplicate id keeps the last name.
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
	 * Keeps only rows with isInCart 0, marks them as stored, and lets a later row with the same
	 * article id replace an earlier one. On a DAO error the map is returned with whatever was
	 * added so far.
	 */
	private HashMap<Integer, ShoppingList> loadShoppingArticle() {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(this.context);
		HashMap<Integer, ShoppingList> shoppingData = new
		HashMap<Integer, ShoppingList>();
		try {
			Dao<ShoppingList, Integer> buyDao =
			dh.getDao(ShoppingList.class);
			List<ShoppingList> shoppingList = buyDao.queryForAll(); 
			
			for (ShoppingList tmp : shoppingList) {
				if (tmp.isInCart() == 0) {
					tmp.setInDb(true);
					shoppingData.put(tmp.getArticleId(), tmp);
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}			    		
		return shoppingData;
	}

	class Section {
		String headline;
		List<Article> list;

		Section(String headline, List<Article> list) {
			this.headline = headline;
			this.list = list;
		}
	}

	/**
	 * Removes the row and redraws; alphaIndexer and sectionArray are not recomputed.
	 */
	public void deleteArticle(Article article) {
		this.alist.remove(article);
		notifyDataSetChanged();
	}

	
	 /**
	  * Inflates a new header on every call; convertView, index and parent are not used.
	  */
	 protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
	        TextView header = (TextView) inflater.inflate(R.layout.article_list_header, null);
	        header.setText(caption);
	        return header;
	 }

	/**
	 * Cached children of one row view, stored as that view's tag.
	 */
	public class ViewHolder {
		public ImageView detailsView;
		TextView nameView;
		TextView unitView;
		public TextView amountView;
		ImageView downView;
		ImageView upView;
		LinearLayout contenlayout;
		LinearLayout headerlayout;
		TextView headertext;
		public ImageView amountViewimage;
		public ImageView imagecheckBox;
		public LinearLayout amountLin;
	}

}

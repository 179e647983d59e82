/*
 * Shows the items currently in the cart (rows with isInCart = 1) as a sectioned list, grouped by
 * store or by category, with a header row before each group. The constructor loads the unit names,
 * then the grouped sections, then a map of the articles not in the cart; count and price are
 * summed while the sections are built. getItem and getView map a flat list position onto the
 * sections, with each section taking its size plus one slots. The listener built for each item row
 * sends the item back to the shopping list, lowers price, and 150 ms later removes the row and
 * notifies cartHandler.
 */
package de.telnedor.besorger.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.besorger.R;
import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.models.Category;
import de.telnedor.models.Currency;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.persistence.DataContainer;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class CartAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Activity context;
	private List<Section> sections;
	/**
	 * count is the flat row total (section headers plus items) that getCount reports; adcounter
	 * restarts at startadnr on every load and grows by one per item row built.
	 */
	private int count, adcounter, adfreq;
	private Button buttonShoppinglist, buttonCart;
	private Handler cartHandler;
	private HashMap<Integer, String> units;
	private int startadnr = 8;
	/**
	 * Running cart total: an item with amount 0 adds its price once, otherwise price × amount,
	 * e.g. 1.50 × 4 adds 6.00.
	 */
	private double price;
	/**
	 * Articles not in the cart, keyed by articleId, used to tell whether an article coming back
	 * from the cart already has a list entry.
	 */
	HashMap<Integer, ShoppingList> shoppingData = null;

	public CartAdapter(LayoutInflater inflater, Activity context, int sortId, Handler cartHandler, Button buttonShoppinglist, Button buttonCart)
	{
		this.adcounter = startadnr;
		this.adfreq = 10;
		this.inflater = inflater;
		this.context = context;
		this.cartHandler = cartHandler;
		this.buttonShoppinglist = buttonShoppinglist;
		this.buttonCart = buttonCart;
		// units must be filled before any row is drawn, since getView looks up the unit name for
		// each amount.
		units = loadUnitData();
		sections = loadShoppingListData(sortId);
		shoppingData = loadShoppingArticle();
	}

	@Override
	public int getCount()
	{
		return count;
	}

	@Override
	public Object getItem(int pos)
	{
		// Each section takes size + 1 positions, its header first. With sections of sizes 2 and 3,
		// pos 4 fails 4 < 3 in the first, drops to 1, then returns the second section's
		// list.get(0); header positions return null.
		Object o = null;
		for(Section section : sections)
		{
			if(pos == 0)
			{
				break;
			}
			int size = section.list.size();
			if(pos < (size + 1))
			{
				o = section.list.get(pos - 1);
				break;
			}
			pos -= (size + 1);
		}
		return o;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public void updateTabBar()
	{
		// Statistics are refreshed first so both button labels show the current cart and list
		// counts.
		DatabaseHelper.updateDBStatistics();

		buttonCart.setText("Korb (" + DatabaseHelper.numberCart + ")");
		buttonShoppinglist.setText("Liste (" + DatabaseHelper.numberShoppingList + ")");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Walks the sections the same way as getItem; a header position gets a fresh header view,
		// and an item position always inflates a new row without reusing convertView.
		View view = null;
		int sectionIndex = 0;
		for(Section section : sections)
		{
			if(position == 0)
			{
				view = getHeaderView(section.headline, sectionIndex, convertView, parent);
				break;
			}
			int size = section.list.size() + 1;

			if(position >= size)
			{
				position -= size;
				sectionIndex++;
			}
			else
			{

				final ShoppingList shoppingList = section.list.get(position - 1);

				final LinearLayout lin = (LinearLayout) inflater.inflate(R.layout.shoppinglist_list_item, null);
				view = lin;

				final ImageView checkBoxImage = (ImageView) lin.findViewById(R.id.shoppinglist_imagecheckbox);
				TextView articlenameview = (TextView) lin.findViewById(R.id.shoppinglist_article);
				// Item names are struck through because every row here is already in the cart.
				articlenameview.setPaintFlags(articlenameview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				TextView articlespriceview = (TextView) lin.findViewById(R.id.shoppinglist_price);
				TextView articlemengeview = (TextView) lin.findViewById(R.id.shoppinglist_amount);
				TextView articlenoteview = (TextView) lin.findViewById(R.id.shoppinglist_articlenote);

				// A note that is null or the literal text "null" shows as empty.
				if(shoppingList.getNote() != null && !shoppingList.getNote().trim().equals("null"))
				{
					articlenoteview.setText(shoppingList.getNote());
				}
				else
				{
					articlenoteview.setText("");
				}

				articlenameview.setText(shoppingList.getName());

				String unit = units.get(shoppingList.getUnitId());
				if(shoppingList.getAmount() == 0)
				{
					articlemengeview.setText("");
				}
				else
				{
					DecimalFormat df = new DecimalFormat(",##0");
					String string = null;

					// A fractional amount switches to two decimals: 2.5 shows as "2.50", 3.0 as
					// "3"; the leading comma turns on digit grouping.
					if((shoppingList.getAmount() - ((int) shoppingList.getAmount())) > 0)
					{
						df = new DecimalFormat(",##0.00");
					}
					string = df.format(shoppingList.getAmount());

					articlemengeview.setText(string + " " + unit);
				}

				// With an amount the line total is shown, e.g. price 1.20 × amount 3 shows "3.60"
				// plus the currency sign; without an amount the unit price is shown "pro" unit.
				if(shoppingList.getPrice() > 0)
				{
					DecimalFormat df = new DecimalFormat(",##0.00");
					String string = null;
					if(shoppingList.getAmount() > 0)
					{

						string = df.format(shoppingList.getPrice() * shoppingList.getAmount());
						articlespriceview.setText(string + String.valueOf(Currency.values[SettingsHelper.setting_currency]));
					}
					else
					{
						string = df.format(shoppingList.getPrice());
						articlespriceview.setText(string + String.valueOf(Currency.values[SettingsHelper.setting_currency]) + " pro " + unit);
					}
				}
				else
				{
					articlespriceview.setText("");
				}

				lin.setTag(position);

				checkBoxImage.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_checked));

				View.OnClickListener clickListener = new View.OnClickListener()
				{
					public void onClick(View v)
					{
						lin.setBackgroundColor(context.getResources().getColor(R.color.transparent));
						lin.setBackgroundDrawable(null);

						Animation headanim = AnimationUtils.loadAnimation(context, R.anim.cart_anim);
						lin.startAnimation(headanim);

						checkBoxImage.setTag("checked");
						checkBoxImage.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox));

						// The item leaves the cart and its created and modified stamps are zeroed
						// before backFromCart persists it.
						shoppingList.setInCart(0);
						shoppingList.created = 0;
						shoppingList.modified = 0;

						// This subtraction mirrors how the load methods added the item, so price
						// stays equal to the total of the remaining rows.
						if(shoppingList.amount == 0)
						{
							price = price - shoppingList.price;
						}
						else
						{
							price = price - (shoppingList.price * shoppingList.amount);
						}

						// When the article already has a list entry, the returning item takes a
						// fresh id from getRandomRecipeArticleId and no longer shares that entry's
						// articleId.
						int newId = SettingsHelper.getRandomRecipeArticleId();
						if(shoppingData.get(shoppingList.articleId) != null)
						{
							shoppingList.setArticleId(newId);
						}

						SyncHelper.setNeedToSync(context, true);
						shoppingList.backFromCart(context);

						DatabaseAccess.displayHistory(context);
						updateTabBar();
						// Removal waits 150 ms, giving cart_anim time to start on the row before
						// the row disappears.
						new Handler().postDelayed(new Runnable()
						{
							public void run()
							{
								deleteEntry(shoppingList);

								// An emptied section is dropped and count loses one more for its
								// header, on top of the item decrement in deleteEntry.
								if(section.list.size() < 1)
								{
									sections.remove(section);
									count--;
								}

								notifyDataSetChanged();
								cartHandler.sendEmptyMessage(0);
							}
						}, 150);
					}
				};
				// The listener is stored as the row's tag, replacing the position tag set above;
				// it is not registered with setOnClickListener here.
				lin.setTag(clickListener);

				adcounter++;

				break;
			}

		}
		return view;
	}

	public List<Section> loadShoppingListData(int sortId)
	{

		// sortId 1 groups by category, 2 by store; any other value returns null.
		adcounter = startadnr;

		if(sortId == 1)
		{
			return loadShoppingListCategory();
		}

		if(sortId == 2)
		{
			return loadShoppingListTown();
		}

		return null;

	}

	private List<Section> loadShoppingListTown()
	{
		// The query is ordered by store, so equal stores are adjacent and a new section opens each
		// time the store changes. lastStore starts as a non-null marker so a first item with no
		// store still opens a section; all null-store items share one "Keine Filiale" section.
		// count grows by one per header and one per item; on an exception the sections built so
		// far are returned.
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);

		String lastStore;
		List<Section> sections = new Vector<Section>();
		try
		{
			Dao<ShoppingList, Integer> shoppingDao = dh.getDao(ShoppingList.class);
			QueryBuilder<ShoppingList, Integer> queryBuilder = shoppingDao.queryBuilder();
			queryBuilder.where().eq("isInCart", 1);
			queryBuilder.orderBy("store", true);
			PreparedQuery<ShoppingList> preparedQuery = queryBuilder.prepare();
			List<ShoppingList> shoppingList = shoppingDao.query(preparedQuery);

			List<ShoppingList> sectionList = null;

			lastStore = "Kein";

			for(ShoppingList tmp : shoppingList)
			{

				if(tmp.getAmount() == 0)
				{
					price += tmp.getPrice();
				}
				else
				{
					price += (tmp.getPrice() * tmp.getAmount());
				}

				if(tmp.getStore() == null)
				{

					if(lastStore != null)
					{
						lastStore = null;
						sectionList = new Vector<ShoppingList>();
						sectionList.add(tmp);

						Section section = new Section("Keine Filiale", sectionList);
						sections.add(section);
						count++;
					}
					else
					{
						sectionList.add(tmp);
					}
				}

				else if(tmp.getStore().equals(lastStore))
				{
					sectionList.add(tmp);
				}
				else
				{

					lastStore = tmp.getStore();
					sectionList = new Vector<ShoppingList>();
					sectionList.add(tmp);

					Section section = new Section(tmp.getStore(), sectionList);
					sections.add(section);
					count++;
				}

				count++;
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return sections;

	}

	private List<Section> loadShoppingListCategory()
	{
		// Same grouping as the store variant, keyed on categoryId; lastCategory starts at -1 so
		// the first item always opens a section, whose headline comes from getCategoryName.
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);

		int lastCategory;
		List<Section> sections = new Vector<Section>();
		try
		{
			Dao<ShoppingList, Integer> shoppingDao = dh.getDao(ShoppingList.class);
			QueryBuilder<ShoppingList, Integer> queryBuilder = shoppingDao.queryBuilder();
			queryBuilder.where().eq("isInCart", 1);
			queryBuilder.orderBy("categoryId", true);
			PreparedQuery<ShoppingList> preparedQuery = queryBuilder.prepare();
			List<ShoppingList> shoppingList = shoppingDao.query(preparedQuery);

			List<ShoppingList> sectionList = null;

			lastCategory = -1;

			for(ShoppingList tmp : shoppingList)
			{

				if(tmp.getAmount() == 0)
				{
					price += tmp.getPrice();
				}
				else
				{
					price += (tmp.getPrice() * tmp.getAmount());
				}

				if(tmp.getCategoryId() == lastCategory)
				{
					sectionList.add(tmp);
				}
				else
				{
					lastCategory = tmp.getCategoryId();
					sectionList = new Vector<ShoppingList>();
					sectionList.add(tmp);

					Section section = new Section(getCategoryName(tmp.getCategoryId()), sectionList);
					sections.add(section);
					count++;
				}

				count++;
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return sections;

	}

	private String getCategoryName(int id)
	{
		// Linear search over the cached categories; an id with no match gets "Ohne Kategorie".
		List<Category> categories = DataContainer.getCategories(context);
		for(Category cat : categories)
		{
			if(cat.getId() == id)
			{
				return cat.getName();
			}
		}
		return "Ohne Kategorie";
	}

	private HashMap<Integer, String> loadUnitData()
	{

		HashMap<Integer, String> units = new HashMap<Integer, String>();
		List<Unit> unitList = DataContainer.getUnits(context);

		for(Unit tmp : unitList)
		{
			units.put(tmp.getId(), tmp.getName());
		}

		return units;
	}

	public void deleteEntry(ShoppingList shList)
	{
		// Every section that held the item loses it, and each removal lowers count by one and
		// notifies the list and cartHandler.
		for(Section section : sections)
		{
			if(section.list.remove(shList))
			{
				count--;
				notifyDataSetChanged();
				cartHandler.sendEmptyMessage(0);
			}
		}
	}

	protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent)
	{
		// Always inflates a new header view showing only the caption.
		TextView result = (TextView) inflater.inflate(R.layout.article_list_header, null);
		result.setText(caption);
		return (result);
	}

	public double getPrice()
	{
		return price;
	}

	private HashMap<Integer, ShoppingList> loadShoppingArticle()
	{

		// Only rows with isInCart == 0 are kept, each marked setInDb(true); a later row with the
		// same articleId replaces an earlier one in the map.
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);

		HashMap<Integer, ShoppingList> shoppingData = new HashMap<Integer, ShoppingList>();
		shoppingData.clear();

		try
		{
			Dao<ShoppingList, Integer> shoppingListDao = dh.getDao(ShoppingList.class);

			List<ShoppingList> shoppingList = shoppingListDao.queryForAll();

			for(ShoppingList tmp : shoppingList)
			{
				if(tmp.isInCart() == 0)
				{
					tmp.setInDb(true);
					shoppingData.put(tmp.getArticleId(), tmp);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return shoppingData;
	}

	/**
	 * A header caption plus the items listed under it; deleteEntry removes items from list in
	 * place.
	 */
	class Section
	{
		String headline;
		List<ShoppingList> list;

		Section(String headline, List<ShoppingList> list)
		{
			this.headline = headline;
			this.list = list;
		}
	}
}

/*
 * Maps one row of the shoppinglist table through ORMLite and turns it into an XML fragment for
 * sync and into display texts. moveToCart and backFromCart set isInCart and go through save, which
 * updates the row, marks the app as needing a sync and records the change in the History table
 * under the entry's id. History types are the entry type plus an offset: 1 from getEntryType, 2
 * from backFromCart, 3 from moveToCart. Fields without @DatabaseField, such as inList,
 * showedCatName, dirty and inDb, live only in memory.
 */
package de.telnedor.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import de.telnedor.besorger.R;
import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * An entry of the shopping list, or of the cart when isInCart is 1.
 */
@DatabaseTable(tableName="shoppinglist")
public class ShoppingList extends AbstractDbModel {

	@DatabaseField(generatedId=true)
	public int id;
	@DatabaseField
	public int articleId;
	@DatabaseField
	public String name;
	@DatabaseField
	public double price;
	@DatabaseField
	public String store;
	@DatabaseField
	public int categoryId;
	@DatabaseField
	public int unitId;
	@DatabaseField
	public double amount;
	@DatabaseField
	public String note;
	@DatabaseField
	public int recipeId;
	@DatabaseField
	public String fromUserName="";
	@DatabaseField
	public int isInCart;
	@DatabaseField
	public long created;
	@DatabaseField
	public long modified;

	/** Set while sorting: the entry is already placed in a group. */
	public boolean inList;
	/** The group header shown above this entry. */
	public String showedCatName;
	/** The amount was changed and is not saved yet. */
	public boolean dirty;
	private boolean inDb;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getArticleId() {
		return articleId;
	}
	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	public int getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	public int getUnitId() {
		return unitId;
	}
	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
		// Only the amount setter marks the entry dirty; other setters and direct field writes
		// leave dirty unchanged.
		dirty = true;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public int getRecipeId() {
		return recipeId;
	}
	public void setRecipeId(int recipeId) {
		this.recipeId = recipeId;
	}
	public String getFromUserName() {
		return fromUserName;
	}
	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}
	public int isInCart() {
		return isInCart;
	}
	public void setInCart(int isInCart) {
		this.isInCart = isInCart;
	}
	public boolean isInDb() {
		return inDb;
	}
	public void setInDb(boolean inDb) {
		this.inDb = inDb;
	}

	@Override
	protected int createRandomId() {
		// Ids fall between 100000000 and 149999999, since nextInt(50000000) gives 0 to 49999999.
		return 100000000+new Random().nextInt(50000000);
	}

	@Override
	protected int getEntryType() {
		return 1;
	}

	@Override
	public String toXmlString(int operationType, long date) {
		// Tags come in a fixed order; isInCart, created and modified are not sent, and date is the
		// caller's value rather than a stored field.
		return "<shoppingListEntry>" +
				createXmlTag("operationType", operationType+"") +
				createXmlTag("id", id+"") +
				createXmlTag("articleId", articleId+"") +
				createXmlTag("name", name) +
				createXmlTag("price", price+"") +
				createXmlTag("categoryId", categoryId+"") +
				createXmlTag("unitId", unitId+"") +
				createXmlTag("amount", amount+"") +
				createXmlTag("recipeId", recipeId+"") +
				createXmlTag("note", note) +
				createXmlTag("fromUserName", fromUserName) +
				createXmlTag("store", store) +
				createXmlTag("date", date+"") +
				"</shoppingListEntry>";
	}

	/**
	 * The amount with its unit abbreviation, e.g. "2 kg" or "1,50 l"; "" when no amount is set.
	 */
	public String getAmountWithUnit(Context context) {
		if (amount == 0)
			return "";
		// A fractional part picks two decimals, e.g. 1.5 gives 1.50 and 2.0 gives 2, with
		// separators from the default locale.
		NumberFormat formatter = new DecimalFormat(amount - (int) amount > 0 ? ",##0.00" : ",##0");
		// When the lookup for unitId gives null, only the number is returned.
		String unit = Unit.getUnits(context).get(unitId);
		return formatter.format(amount) + (unit == null ? "" : " " + unit);
	}

	/**
	 * The store and the price, which is the price times the amount when an amount is set.
	 */
	public String getVendorWithPrice(Context context) {
		String priceText;
		if (price > 0.0) {
			// With an amount set the shown price is price times amount, e.g. 1.20 and 3 give 3.60;
			// the currency text is Currency.values indexed by setting_currency.
			NumberFormat formatter = new DecimalFormat(",##0.00");
			priceText = " - " + formatter.format(amount > 0 ? price * amount : price) + " "
					+ Currency.values[SettingsHelper.setting_currency];
		} else {
			priceText = context.getString(R.string._preis);
		}
		// The literal texts "null" and "(null)" count as no store, like null or empty, and get the
		// haendler string instead.
		if (store != null && store.length() > 0 && !store.equals("null") && !store.equals("(null)"))
			return store + priceText;
		return context.getString(R.string.haendler) + priceText;
	}

	/**
	 * Puts the entry into the cart. For the other devices it leaves the list, so its history
	 * becomes a delete as in delete().
	 */
	public void moveToCart(Context context) {
		isInCart = 1;
		save(context, getEntryType()+2);
	}

	/**
	 * Puts the entry back on the list and sends it as changed again.
	 */
	public void backFromCart(Context context) {
		isInCart = 0;
		// created and modified are zeroed before save, so the updated row is stored with both at
		// 0.
		created = 0;
		modified = 0;
		save(context, getEntryType()+1);
	}

	private void save(Context context, int historyType) {
		// The sync flag is set before any database work, so it stays set even when the update
		// below throws an SQLException.
		SyncHelper.setNeedToSync(context, true);
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {
			dh.getDao(ShoppingList.class).update(this);

			Dao<History, Integer> historyDao = dh.getDao(History.class);
			QueryBuilder<History, Integer> qb = historyDao.queryBuilder();
			qb.where().eq("entryId", id);
			// Only the first history row for this id is used; with none, a new History is filled
			// in and stored by createOrUpdate.
			List<History> list = historyDao.query(qb.prepare());
			History h = list.size() == 0 ? new History() : list.get(0);
			// Moving to the cart (type 3) while the row still holds type 1 removes the row and
			// returns, so no history stays for this entry; any other case overwrites type, entryId
			// and time.
			if (historyType == getEntryType()+2 && h.type == getEntryType()) {
				// the insert was never sent, so there is nothing to remove elsewhere
				historyDao.delete(h);
				return;
			}
			h.type = historyType;
			h.entryId = id;
			h.timeStamp = Calendar.getInstance().getTimeInMillis();
			historyDao.createOrUpdate(h);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

/*
 * ORMLite entity for the article table, whose changes are tracked through AbstractDbModel with
 * entry type 4 and random ids in 50,000,000–99,999,999. Updating an article copies its fields onto
 * its open shopping-list entry, and deleting it also deletes its BuyCategoryXArticle links, so
 * each of those records its own history. It also converts to a ShoppingList row, serializes to
 * sync XML, and formats a vendor and price label for display.
 */
package de.telnedor.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import de.telnedor.besorger.R;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Random;

@DatabaseTable(tableName="article")
public class Article extends AbstractDbModel {

	@DatabaseField(generatedId=true)
	public int id;
	@DatabaseField
	public  String name;
	@DatabaseField
	public  double price;
	@DatabaseField
	public String store;
	@DatabaseField
	public int category;
	@DatabaseField
	public int unit;
	@DatabaseField
	public String note;
	@DatabaseField
	public 	boolean isDeleted;
	@DatabaseField
	private int version;
	/**
	 * Written directly by setUploadImage, outside the history and sync tracking that update
	 * performs.
	 */
	@DatabaseField
	public int unsavedImage;


	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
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
	/**
	 * Treats null and the text "null" (ignoring surrounding spaces) as no store.
	 */
	public String getStore() {
		if (store == null){
			return "";
		}
		if (store.trim().equals("null")){
			return "";
		}
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public int getUnit() {
		return unit;
	}
	public void setUnit(int unit) {
		this.unit = unit;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public boolean isDeleted() {
		return isDeleted;
	}
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String toString(){
		return id + " " + name;
	}
	@Override
	protected int createRandomId(){
		// nextInt(50000000) yields 0 to 49,999,999, so ids fall in 50,000,000 to 99,999,999.
		return new Random().nextInt(50000000)+50000000;
	}
	@Override
	protected int getEntryType() {
		return 4;
	}


	public void setUploadImage(Context context, int state){

		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {
			Dao<Article, Integer> artDao = dh.getDao(Article.class);
			unsavedImage = state;
			// A raw SQL update touches only the unsavedImage column, so no history row is written
			// and the sync flag is not set.
			artDao.updateRaw("update article set unsavedImage="+state+" WHERE id="+id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	public int getUploadImage(){
		return unsavedImage;
	}
	@Override
	public void update(Context context) {
		super.update(context);
		// Only a list entry with isInCart 0 is found, so items already in the cart keep their old
		// values.
		ShoppingList shl = getExistingShoppingListEntry(context);
		if (shl != null){
			shl.name = name;
			shl.price = price;
			shl.store = store;
			shl.categoryId = category;
			shl.unitId = unit;
			shl.note = note;
			shl.update(context);
		}
	}

	@Override
	public void delete(Context context) {
		super.delete(context);
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);

		try {
			Dao<BuyCategoryXArticle, Integer> buycatDao = dh.getDao(BuyCategoryXArticle.class);
			QueryBuilder<BuyCategoryXArticle, Integer> qb = buycatDao.queryBuilder();
			qb.where().eq("articleid", id);
			List<BuyCategoryXArticle> list = buycatDao.query(qb.prepare());

			// Each link goes through its own delete, so every removal is recorded in history like
			// a direct delete.
			for (int i=0;i<list.size();i++)
			{
				list.get(i).delete(context);
			}

		}catch(SQLException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Builds an unsaved ShoppingList entry; articleId links it back to this article.
	 */
	public ShoppingList toShlEntry() {
		ShoppingList shl = new ShoppingList();
		shl.articleId = id;
		shl.name = name;
		shl.price = price;
		shl.categoryId = category;
		shl.unitId = unit;
		shl.store = store;
		shl.note = note;
		return shl;
	}
	@Override
	public String toXmlString(int operationType, long date) {
		// Numeric fields always produce tags because "0" and "0.0" are not empty, while a null
		// name, store or note drops its tag; isdeleted is written as true or false.
		String xmlString = "<article>" +
				createXmlTag("operationType", operationType+"") +
				createXmlTag("id", id+"") +
				createXmlTag("name", name) +
				createXmlTag("price", price+"") +
				createXmlTag("store", store) + 
				createXmlTag("categoryId", category+"") +
				createXmlTag("unitId", unit+"") +
				createXmlTag("note", note)+
				createXmlTag("isdeleted",isDeleted+"") +
				createXmlTag("version",version+"") +
				createXmlTag("date", date+"") +
				"</article>";
		return xmlString;
	}
	public static Article getArticle(Context context,int id) {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {

			Dao<Article, Integer> articleDao = dh.getDao(Article.class);
			QueryBuilder<Article, Integer> qb = articleDao.queryBuilder();
			qb.where().eq("id", id);
			List<Article> list = articleDao.query(qb.prepare());

			// Returns null both when no row matches and when the query fails.
			if (list.size() > 0)
			{
				return list.get(0);
			}
			else
			{
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public ShoppingList getExistingShoppingListEntry(Context context) {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {
			Dao<ShoppingList, Integer> shoppingDao = dh.getDao(ShoppingList.class);

			QueryBuilder<ShoppingList, Integer> qb = shoppingDao.queryBuilder();
			qb.where().eq("articleId", this.id).and().eq("isInCart", 0);
			List<ShoppingList> list = shoppingDao.query(qb.prepare());
			
			if (list.size() > 0){
				return list.get(0);
			} else{
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}


	
	public String getVendorWithPrice(Context context){

		String priceText = "";
		if (price > 0.0){
			// Groups thousands and keeps two decimals with default-locale symbols; for example,
			// 1234.5 gives 1,234.50 under an English locale, and with currency setting 0 the text
			// becomes " - 1,234.50 €".
			NumberFormat formatter = new DecimalFormat(",##0.00");   
			String s = formatter.format(price);  
			priceText =" - " +s + " "+Currency.values[SettingsHelper.setting_currency];
		}
		else {
			priceText = context.getString(R.string._preis);
		}
		// The literal "null" and "(null)" count as no store, falling back to the haendler string.
		if (store != null && store.length() > 0 && !store.equals("null")&& !store.equals("(null)")){
			return store + priceText;
		} else {
			return context.getString(R.string.haendler)+ priceText;
		}
	}

}

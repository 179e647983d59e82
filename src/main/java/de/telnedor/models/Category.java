/*
 * ORMLite entity for categories, tracked by AbstractDbModel with entry type 13 and random ids in
 * 300,000,000–349,999,999. hide and restore set the category's deleted flag, optionally record the
 * change through update, and then set the same flag on every article in the category with one bulk
 * statement.
 */
package de.telnedor.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import de.telnedor.persistence.DatabaseHelper;

import java.sql.SQLException;
import java.util.Random;

@DatabaseTable(tableName = "category")
public class Category extends AbstractDbModel{
	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private int parent;
	@DatabaseField
	private String image;
	@DatabaseField
	private boolean isDeleted;
	@DatabaseField
	public int ordering;

	@DatabaseField
	public int color;
	
	/**
	 * Has no DatabaseField annotation, so it is never stored.
	 */
	public boolean didReorder = false;
	@Override
	public int getId() {
		return id;
	}
	@Override
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getParent() {
		return parent;
	}
	public void setParent(int parent) {
		this.parent = parent;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public boolean isDeleted() {
		return isDeleted;
	}
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
	public String toString(){
		return id + " " + " " + ordering + name;
	}
	@Override
	protected int createRandomId(){
		return 300000000+new Random().nextInt(50000000);
	}
	@Override
	protected int getEntryType() {
		return 13;
	}
	public void hide(Context context,boolean notListDelete) {
		isDeleted = true;
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {
			isDeleted = true;
			// With notListDelete set, the flag changes only in memory, and no history or sync flag
			// is written for the category.
			if (!notListDelete)
			{
				update(context);
			}
			dh.getDao(Article.class);
			
			Dao<Article, Integer> articleDao = dh.getDao(Article.class);
			UpdateBuilder<Article, Integer> update = articleDao.updateBuilder();
			update.where().eq("category", getId());
			update.updateColumnValue("isDeleted", true);
			// The bulk update skips Article.update, so the articles get no history rows and their
			// shopping-list entries are left untouched.
			articleDao.update(update.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void restore(Context context,boolean notListDelete) {
		isDeleted = false;
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {
			isDeleted=false;
			// Same rule as in hide: the category's own change is recorded only when notListDelete
			// is false.
			if (!notListDelete)
			{
				update(context);
			}

			dh.getDao(Article.class);
			
			Dao<Article, Integer> articleDao = dh.getDao(Article.class);
			UpdateBuilder<Article, Integer> update = articleDao.updateBuilder();
			update.where().eq("category", getId());
			update.updateColumnValue("isDeleted", false);
			articleDao.update(update.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	private String colorAsHex(){
		// Masking keeps the low 24 bits and drops alpha; for example, 0xFF00FF00 gives "ff00",
		// which is padded to #00FF00.
		String hexColor = Integer.toHexString(color & 0xffffff);
		while(hexColor.length() < 6) {
			hexColor = "0" + hexColor;
		}
		hexColor = hexColor.toUpperCase();
		return "#" + hexColor;
	}
	@Override
	public String toXmlString(int operationType, long date) {
		// Unlike the other entities, isdeleted is written here as 1 or 0, and the color goes out
		// as the hex string from colorAsHex.
		String xmlString = "<category>" +
				createXmlTag("operationType", operationType+"") +
				createXmlTag("id", id+"") +
				createXmlTag("name", name) +
				createXmlTag("image", image) + 
				createXmlTag("isdeleted", isDeleted ? "1" : "0") +
				createXmlTag("ordering", ordering+"") +
				createXmlTag("farbe", colorAsHex()+"") + 
				createXmlTag("date", date+"") +
				"</category>";
		return xmlString;
	}


}

/*
 * Base for ORMLite entities that records every local insert, update and delete in a History table
 * and flags the app as needing sync. Each subclass supplies an entry type, and History.type is
 * that value plus 0, 1 or 2 for insert, update or delete. Each entity has at most one History row,
 * keyed by entryId, which later changes rewrite rather than add to. Subclasses also supply
 * toXmlString, built from createXmlTag, and an id range for createRandomId.
 */
package de.telnedor.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.persistence.DatabaseHelper;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public abstract class AbstractDbModel {

	public abstract int getId();
	public abstract void setId(int id);
	public abstract String toXmlString(int operationType, long date);
	protected abstract int createRandomId();
	protected abstract int getEntryType();

	static String createXmlTag(String name, String content){
		return createXmlTag(name, content, true);
	}

	/**
	 * Returns an empty string for null, empty or literal "null" content, so that field's tag is
	 * left out entirely; with esc, angle brackets become the escaped forms shown.
	 */
	static String createXmlTag(String name, String content, boolean esc){
		if (content == null || content.equals("") || content.equals("null"))
		{
			return "";
		}
		else
		{
			if (esc==true)
			{
			return "<"+name+">" + content.replace(">", "%26gt;").replace("<", "%26lt;") + "</"+name+">";
			}
			else
			{
				return "<"+name+">" + content + "</"+name+">";
			}

		}
	}

	public void insert(Context context) {
		SyncHelper.setNeedToSync(context, true);
		
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {
			Dao<AbstractDbModel, Integer> dao = dh.getDao((Class<AbstractDbModel>) getClass());
			dao.create(this);

			// The DAO first stores the row, then its key is moved to a random id from the
			// subclass's range; the history lookup below uses the new id.
			dao.updateId(this,createRandomId());


			Dao<History, Integer> historyDao = dh.getDao(History.class);

			QueryBuilder<History, Integer> qb = historyDao.queryBuilder();
			qb.where().eq("entryId", getId());
			List<History> list = historyDao.query(qb.prepare());
			// A History row is added only if none exists for this id; an Article, for example,
			// gets type 4.
			if (list.size() == 0){

				History h = new History();
				h.type = getEntryType();//+0
				h.entryId = getId();
				h.timeStamp = Calendar.getInstance().getTimeInMillis();
				historyDao.create(h);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void update(Context context) {
		SyncHelper.setNeedToSync(context, true);
		
		System.out.println("db helper start");
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		System.out.println("db helper fertig");
		try {
			Dao<AbstractDbModel, Integer> dao = dh.getDao((Class<AbstractDbModel>) getClass());
			System.out.println("getdao fertig");
			dao.update(this);
			System.out.println("dao update fertig");

			Dao<History, Integer> historyDao = dh.getDao(History.class);
			System.out.println("getdao history fertig");

			QueryBuilder<History, Integer> qb = historyDao.queryBuilder();
			qb.where().eq("entryId", getId());
			List<History> list = historyDao.query(qb.prepare());
			System.out.println("hisdao query fertig");

			if (list.size() == 0){
				History h = new History();
				h.type = getEntryType()+1;
				h.entryId = getId();
				h.timeStamp = Calendar.getInstance().getTimeInMillis();
				historyDao.create(h);
				System.out.println("hisdao create fertig");
			}
			else {
				// An existing row keeps its type and only gets a new timestamp, so an entry still
				// pending as an insert (type 4 for an Article) stays an insert.
				History h = list.get(0);
				h.timeStamp = Calendar.getInstance().getTimeInMillis();
				historyDao.update(h);
				System.out.println("hisdao update fertig");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete(Context context) {
		SyncHelper.setNeedToSync(context, true);
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {

			Dao<AbstractDbModel, Integer> dao = dh.getDao((Class<AbstractDbModel>) getClass());

			dao.delete(this);

			
			boolean cont = true;
			
			// Removing a ShoppingList entry that has isInCart set writes no history at all.
			if(this instanceof ShoppingList)
			{
				if (((ShoppingList) this).isInCart != 0)
				{
					cont = false;
				}
			}
			// store delete in history
			if (cont)
			{

			Dao<History, Integer> historyDao = dh.getDao(History.class);
			QueryBuilder<History, Integer> qb = historyDao.queryBuilder();
			qb.where().eq("entryId", getId());
			List<History> list = historyDao.query(qb.prepare());
			if (list.size() == 0) {
				History h = new History();
				h.type = getEntryType()+2;
				h.entryId = getId();
				h.timeStamp = Calendar.getInstance().getTimeInMillis();
				historyDao.create(h);
			} else if (list.get(0).type == getEntryType()) {
				// history only holds the pending insert; drop it
				History h = list.get(0);
				historyDao.delete(h);
			} else {
				// Any other pending change becomes a delete; an Article update (type 5), for
				// example, turns into type 6.
				History h = list.get(0);
				h.type = getEntryType()+2;
				h.timeStamp = Calendar.getInstance().getTimeInMillis();
				historyDao.update(h);
			}
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

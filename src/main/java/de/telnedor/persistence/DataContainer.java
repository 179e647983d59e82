/*
 * Caches the category and unit tables in static lists so that later calls skip the database. Each
 * getter returns the cache when it holds entries; otherwise it queries the table, refills the
 * cache and returns the fresh query result. invalidateCache empties both lists to force a reload.
 */
package de.telnedor.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.besorger.R;
import de.telnedor.models.Category;
import de.telnedor.models.Unit;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataContainer {

  private static List<Category> categories = new ArrayList<Category>();
  private static List<Unit> units = new ArrayList<Unit>();

  public static List<Category> getCategories(Context con) {

    // An empty table leaves the cache empty, so the table is queried again on every call.
    if (categories.size() > 0) {
      return categories;
    }

    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(con);

    List<Category> result = null; // variablen deklarieren
    try { // Versuche die folgenden Anweisungen auszuführen
      Dao<Category, Integer> categoryDao = dh.getDao(Category.class);
      result = categoryDao.queryForAll();
    }
    catch (SQLException e) { 
      e.printStackTrace();
    }

    categories.clear();
    categories.addAll(result);
    return result;

  }

  public static List<Unit> getUnits(Context con) {

    if (units != null && units.size() > 0) {
      return units;
    }

    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(con);

    List<Unit> result = null; // variablen deklarieren
    HashMap<Integer, String> abk=new HashMap<Integer, String>();
    // Abbreviations are overridden only when the lang resource is "de"; in other languages each
    // unit uses its name.
    if(con.getString(R.string.lang).equals("de")){
    	abk.put(9, "Do");
		abk.put(15, "Z"); 
		abk.put(17, "Bd");
		abk.put(24, "Fl"); 
		abk.put(26, "Gl");
		abk.put(28, "Bch");
		abk.put(30, "Wf");
		abk.put(32, "Do"); 
		abk.put(38, "Kn");
		abk.put(43, "Tu");	 
		abk.put(46, "Ka"); 
		abk.put(54, "Btl");
		abk.put(56, "Tu");
		abk.put(64, "Ki"); 
		
    }
    try { // Versuche die folgenden Anweisungen auszuführen
      Dao<Unit, Integer> unitDao = dh.getDao(Unit.class);
      QueryBuilder<Unit, Integer> qb = unitDao.queryBuilder();
      // Sorted by id ascending, so the cached list follows id order.
      qb.orderBy("id", true);
      result = unitDao.query(qb.prepare());
      // With the German map, unit 9 gets "Do", while a unit that has no entry, such as 10, gets
      // its own name as its abbreviation.
      for(int i=0;i<result.size();i++){
    	  String abkuerzung=abk.get(result.get(i).getId());
    	  if(abkuerzung!=null)result.get(i).abkuerzung=abkuerzung;
    	  else result.get(i).abkuerzung=result.get(i).getName();
      }
    }
    catch (SQLException e) { 
      e.printStackTrace();
    }

    units.clear();
    units.addAll(result);
    // Callers get the query list itself, not the cache, so changes to it do not reach the cache.
    return result;

  }
  
  /**
   * invalidiert den Unit/ Category Cache
   */
  public static void invalidateCache(){
	  categories.clear();
	  units.clear();
  }

}

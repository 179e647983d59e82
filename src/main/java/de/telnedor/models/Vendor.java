/*
 * Persisted store record with static helpers to load all stores, test whether a store name exists
 * and insert a new store. Name lookups use a static name-to-vendor map that is built on first use
 * and that insert updates once the map exists.
 */
package de.telnedor.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.telnedor.persistence.DatabaseHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName="vendor")
public class Vendor{

    @DatabaseField
    public String name;
    @DatabaseField(generatedId=true)
    public int id;
    @DatabaseField
    public boolean isDeleted;
    
    /**
     * Keyed by name, so when two vendors share a name the one loaded last wins.
     */
    static HashMap<String, Vendor> vendors;

    
    @Override
    public String toString() {
      return name;
    }
    /**
     * Lädt Liste aller Stores
     */
    public static List<Vendor> getStores(Context context){
    	DatabaseHelper dh=DatabaseHelper.createDatabaseHelper(context);
    	List<Vendor> list=null;
		try {
			Dao<Vendor, Integer> vendorDao = dh.getDao(Vendor.class);
			list=vendorDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	// Null when the query throws, since the exception is only printed.
    	return list;
    }
    /**
     * Prüft ob es einen Vendor mit diesem Namen gibt. "null" und "(null)" gelten als vorhanden.
     */
    public static boolean isInList(Context context, String vendorname)
    {
    	// These two strings count as present without touching the database or the cache.
    	if(vendorname.equals("null")||vendorname.equals("(null)"))return true;
    	
    	if(vendors==null)
    	{
    		List<Vendor> v=getStores(context);
    		vendors=new HashMap<String, Vendor>();
        	for (int i=0;i<v.size();i++)
        	{
        		vendors.put(v.get(i).name, v.get(i));
        	}
    	}
        return vendors.containsKey(vendorname);    	
    }
    
    public void insert(Context context) {
    	  //laden der Datenbankverbindung
    	  DatabaseHelper dh=DatabaseHelper.createDatabaseHelper(context);
    	  
    	  //hinzufügen eines Elements
    	  try {
    	   Dao<Vendor, Integer> dao=dh.getDao(Vendor.class);
    	   dao.create(this);
    	   // Only updates a map that is already built; otherwise the next isInList reloads every
    	   // row, including this one.
    	   if(vendors!=null)vendors.put(name, this);
    	   
    	   
    	   
    	  } catch (SQLException ex) {
    	   ex.printStackTrace();
    	  };
    	 
    }
}

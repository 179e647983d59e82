/*
 * Persisted measurement unit plus two lazily built static lookups from unit id to display text,
 * one to the abbreviation and one to the full name. Both are filled from DataContainer.getUnits
 * and kept until invalidateCache resets them.
 */
package de.telnedor.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.telnedor.persistence.DataContainer;

import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName="unit")
public class Unit {

	@DatabaseField(generatedId=true)
	private int id;
	
	@DatabaseField
	private String name;
	
	/**
	 * Not a database column; DataContainer.getUnits sets it to a language-specific abbreviation or
	 * else to the name.
	 */
	public String abkuerzung;
	
	@DatabaseField
	private boolean isDeleted;
	
	private static HashMap<Integer,String> units=null;
	private static HashMap<Integer,String> unitsL=null;
	
	public static HashMap<Integer,String> getUnits(Context context){
		// Built once; later calls return the same map even if the units change, until
		// invalidateCache runs.
		if(units==null){
			units=new HashMap<Integer, String>();
			List<Unit> l=DataContainer.getUnits(context);
			for(Unit tmp:l){
				units.put(tmp.getId(),tmp.abkuerzung);
			}
		}
		return units;
	}
	public static HashMap<Integer,String> getUnitsL(Context context){
		if(unitsL==null){
			unitsL=new HashMap<Integer, String>();
			List<Unit> l=DataContainer.getUnits(context);
			for(Unit tmp:l){
				unitsL.put(tmp.getId(),tmp.name);
			}
		}
		return unitsL;
	}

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

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
	
	public String toString(){
		return id+" "+name;
	}
	
	/**
	 * invalidiert den Unit Cache
	 */
	public static void invalidateCache(){
		// DataContainer keeps its own unit list, so rebuilt maps show new data only after that
		// list is also cleared.
		units=null;
		unitsL=null;
	}
}

/*
 * Turns one logged change record into an XML fragment for export. Types 3, 6, 9, 12, 15 and 20
 * give a short tag holding only the entry id, operation type 3 and the timestamp. Other types look
 * up the referenced row in its table and let that model write its own XML. If the row is gone, the
 * record deletes itself from the history table and yields an empty string.
 */
package de.telnedor.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import de.telnedor.persistence.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "history")
public class History {
	
	@DatabaseField(generatedId=true)	
	private int id;
	@DatabaseField
	public int entryId;
	@DatabaseField
	public int type;
	@DatabaseField
	public long timeStamp;

	public String toString(){
		String s="id: "+id+" entryId: "+entryId+" type: "+type+" timestamp: "+timeStamp;
		return s;
	}
	
	public String toXmlString(Context context) throws SQLException{
		String xmlString ="";
		String typestring=null;
		// these types are written with id and date only, as operation type 3
		if(type==3)typestring="shoppingListEntry";
		if(type==6)typestring="article";
		if(type==9)typestring="theme";
		if(type==12)typestring="buycategoryxarticle";
		if(type==15)typestring="category";
		if(type==20)typestring="suggestion";
		if(typestring!=null){
			xmlString=AbstractDbModel.createXmlTag(typestring, AbstractDbModel.createXmlTag("id", ""+entryId)+AbstractDbModel.createXmlTag("operationType", "3")+AbstractDbModel.createXmlTag("date", ""+timeStamp), false);
		}else{
			DatabaseHelper dh=DatabaseHelper.createDatabaseHelper(context);
			int opType=0;
			// Types 1, 4, 7, 10, 13 and 18 give operation type 1, and types 2, 5, 8, 11, 14 and 19
			// give 2; any other type keeps 0.
			if(type==1||type==4||type==7||type==10||type==13||type==18)opType=1;
			if(type==2||type==5||type==8||type==11||type==14||type==19)opType=2;
			Dao dao=null;
			// For example type 5 queries Article by entryId and, when a row is found, returns that
			// article's XML built with operation type 2 and this timestamp.
			if(type==1||type==2)dao=dh.getDao(ShoppingList.class);
			if(type==4||type==5)dao=dh.getDao(Article.class);
			if(type==7||type==8)dao=dh.getDao(BuyCategory.class);
			if(type==10||type==11)dao=dh.getDao(BuyCategoryXArticle.class);
			if(type==13||type==14||type==15||type==16||type==17)dao=dh.getDao(Category.class);
			if(type==18||type==19)dao=dh.getDao(Vorschlag.class);
			QueryBuilder<AbstractDbModel, Integer> qb=dao.queryBuilder();
			qb.where().eq("id", entryId);
			List<AbstractDbModel> list=dao.query(qb.prepare());
			if(list.size()==0){
				//wenn es kein entrag zu der history gibt, so wird dieser aus der history entfernt
				System.out.println(toString());
				dh.getDao(History.class).delete(this);
				
			}else xmlString+=list.get(0).toXmlString(opType,timeStamp);
		}
			
		
		
		return xmlString;
	}

}

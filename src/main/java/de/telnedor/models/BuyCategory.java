/*
 * ORMLite entity for the buycategory table, tracked by AbstractDbModel with entry type 7 (history
 * types 7 to 9) and random ids in 150,000,000–199,999,999. It serializes to a theme element for
 * sync, writing isdeleted as true or false.
 */
package de.telnedor.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Random;

@DatabaseTable(tableName="buycategory")
public class BuyCategory extends AbstractDbModel {

	/**
	 * Not generated: insert stores the row and then moves it to a random id.
	 */
	@DatabaseField(id=true)
	public  int id;
	@DatabaseField
	public  String name;
	@DatabaseField
	public String image;
	@DatabaseField
	public 	boolean isDeleted;


	public String toString(){
		return id + " " + name;
	}


	@Override
	protected int createRandomId() {
		return 150000000+new Random().nextInt(50000000);
	}


	@Override
	public int getId() {
		return id;
	}


	@Override
	public void setId(int id) {
		this.id=id;

	}


	@Override
	protected int getEntryType() {
		return 7;
	}


	@Override
	public String toXmlString(int operationType, long date) {
		String xmlString = "<theme>" +
				createXmlTag("operationType", operationType+"") +
				createXmlTag("id", id+"") +
				createXmlTag("name", name) +
				createXmlTag("image", image) + 
				createXmlTag("isdeleted",isDeleted+"") + 
				createXmlTag("date", date+"") +
				"</theme>";
		return xmlString;
	}

}

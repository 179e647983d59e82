/*
 * Persisted suggestion linking an article to a suggestion value and written out as a suggestion
 * XML element; count and article are kept in memory only.
 */
package de.telnedor.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Random;

@DatabaseTable(tableName="Vorschlag")
public class Vorschlag extends AbstractDbModel{

	@DatabaseField(generatedId=true)	
	public int id;
	@DatabaseField
	public int articleid;
	@DatabaseField
	public int vorschlag;
	public int count;
	public Article article;
	
	@Override
	protected int createRandomId() {
		// Ids fall between 350000000 and 399999999.
		return 350000000+new Random().nextInt(50000000);
		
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
		// History maps type 18 to this table with operation type 1.
		return 18;
	}

	@Override
	public String toXmlString(int operationType, long timePoint) {
		// The fields appear in a fixed order: operationType, id, articleId, vorschlag, date.
		String xmlString = "<suggestion>" + createXmlTag("operationType", "" + operationType) +
		createXmlTag("id", "" + id)+
		createXmlTag("articleId", "" + articleid)+
		createXmlTag("vorschlag", "" + vorschlag)+
		
	
		createXmlTag("date", "" + timePoint) +
		"</suggestion>";

		return xmlString;
	}

	
}

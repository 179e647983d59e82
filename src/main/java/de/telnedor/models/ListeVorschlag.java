/*
 * Stores a suggested article with a usage count and orders entries so that higher counts come
 * first.
 */
package de.telnedor.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Random;

@DatabaseTable(tableName = "ListeVorschlag")
public class ListeVorschlag extends AbstractDbModel implements
		Comparable<ListeVorschlag> {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public int articleid;
	@DatabaseField
	public int vorschlag;
	@DatabaseField
	public int count;
	public Article article;

	@Override
	protected int createRandomId() {
		// Yields ids from 400000000 to 449999999, since nextInt(50000000) returns 0 to 49999999.
		return 400000000 + new Random().nextInt(50000000);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	protected int getEntryType() {

		return 21;
	}

	@Override
	public String toXmlString(int operationType, long timePoint) {
		// This type produces no XML.
		return null;
	}

	/**
	 * Subtracts this count from the other's, so for counts 5 and 2 the entry with 5 compares as
	 * negative and sorts first.
	 */
	@Override
	public int compareTo(ListeVorschlag another) {
		// Absteigend
		return another.count - this.count;
	}

}

/*
 * Holds one deletion record: an article id, a delrid value and a name.
 */
package de.telnedor.besorger.sync;

public class DeleteObject {

	/**
	 * die Artikel-ID, die gelöscht werden soll
	 */
	public int delid = 0;
	
	public int delrid = 0;

	/** der Artikelname */
	public String delname = "";
	
}

/*
 * Only wraps SaveEntry, whose single field is the list's name.
 */
package de.telnedor.interfaces;

public class SaveListsHandler {

	/** A saved shopping list, shown by its name. */
	public static class SaveEntry {
		public String name;
	}
}

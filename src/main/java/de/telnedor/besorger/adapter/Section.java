/*
 * Pairs a headline with a list of ShoppingList entries; EditBuyArticleAdapter's nested Section
 * shadows this name inside that class.
 */
package de.telnedor.besorger.adapter;

import de.telnedor.models.ShoppingList;

import java.util.List;

public class Section {

	public String headline;
	public List<ShoppingList> list;

	Section(String headline, List<ShoppingList> list) {
		this.headline = headline;
		this.list = list;
	}
}

/*
 * Checks the data rules under the main screen directly through DatabaseAccess and the ShoppingList
 * model, without opening any screen. entry builds an unsaved entry, and shown renders the list in
 * a given ordering along with its group headers. history and historyOf read the change-log rows a
 * sync would send, and sent clears them the way a finished sync does. Department names, units and
 * the "Sonstiges" group come from the German default database.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.telnedor.models.History;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

/** The rules the main screen rests on: order and groups, amounts and prices, the change log. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListRulesTest {

	Context ctx;

	@Before
	public void setUp() {
		AppHost.reset();
		ctx = RuntimeEnvironment.getApplication();
		// Loads the settings into SettingsHelper's static fields, which the ordering then reads,
		// as the later change to sortVendor shows.
		SettingsHelper.getSettings(ctx);
	}

	ShoppingList entry(String name, int categoryId, String store, double price, double amount, int unitId) {
		ShoppingList e = new ShoppingList();
		e.name = name;
		e.categoryId = categoryId;
		e.store = store;
		e.price = price;
		e.amount = amount;
		e.unitId = unitId;
		return e;
	}

	/** Each entry as name[group header]. */
	List<String> shown(int ordering) {
		List<String> rows = new ArrayList<String>();
		for (ShoppingList e : DatabaseAccess.getShoppingList(ctx, ordering, false))
			rows.add(e.name + (e.showedCatName == null ? "" : "[" + e.showedCatName + "]"));
		return rows;
	}

	@Test
	public void listIsSortedByNameGroupedByDepartmentOrByStoreAndDepartment() {
		// Departments in their order: Obst (1) first, then Fleisch (2), then Konserven (17).
		entry("Sosse", 17, "Markt", 0, 0, 0).insert(ctx);
		entry("Apfel", 1, null, 0, 0, 0).insert(ctx);
		// Category 999 with an empty store falls into "Sonstiges", which comes last in both
		// grouped orderings.
		entry("Kram", 999, "", 0, 0, 0).insert(ctx);
		entry("Hack", 2, "Aldi", 0, 0, 0).insert(ctx);
		entry("Banane", 1, "Markt", 0, 0, 0).insert(ctx);
		ShoppingList inCart = entry("Milch", 7, "Markt", 0, 0, 0);
		inCart.insert(ctx);
		// An entry moved into the cart is missing from every ordering below.
		inCart.moveToCart(ctx);

		assertEquals("[Apfel, Banane, Hack, Kram, Sosse]", shown(0).toString());
		assertEquals("[Apfel[Obst], Banane, Hack[Fleisch], Sosse[Konserven], Kram[Sonstiges]]", shown(1).toString());
		// Ordering 2 groups by store, then by department: "Aldi" comes before "Markt", and a null
		// store appears as "Kein Händler" after the named stores. A second group of the same store
		// shows only its department, as "Sosse[Konserven]" does.
		assertEquals("[Hack[Aldi - Fleisch], Banane[Markt - Obst], Sosse[Konserven], Apfel[Kein Händler - Obst], Kram[Sonstiges]]",
				shown(2).toString());
		SettingsHelper.sortVendor = "Markt";
		// Once sortVendor is set, only entries from that store remain.
		assertEquals("[Banane[Markt - Obst], Sosse[Konserven]]", shown(2).toString());
	}

	@Test
	public void amountsShowTheirUnitAndPricesTheirTotal() {
		// An amount of 0 gives empty text whatever the unit; whole amounts have no decimals ("2
		// Fl"), others get two decimals with a comma ("1,50 kg").
		assertEquals("", entry("Mehl", 13, null, 0.79, 0, 37).getAmountWithUnit(ctx));
		assertEquals("2 Fl", entry("Saft", 4, null, 0, 2, 24).getAmountWithUnit(ctx));
		assertEquals("1,50 kg", entry("Äpfel", 1, null, 0, 1.5, 19).getAmountWithUnit(ctx));

		// The price is multiplied by the amount (1.5 × 2 = 3,00 €); with amount 0 the price is
		// shown as it is, "(null)" counts as no store, and price 0 reads "kein Preis".
		assertEquals("Markt - 3,00 €", entry("Saft", 4, "Markt", 1.5, 2, 24).getVendorWithPrice(ctx));
		assertEquals("Kein Händler - 4,00 €", entry("Hack", 2, "(null)", 4, 0, 37).getVendorWithPrice(ctx));
		assertEquals("Kein Händler - kein Preis", entry("Hack", 2, null, 0, 3, 37).getVendorWithPrice(ctx));
	}

	List<History> history() throws Exception {
		return DatabaseHelper.createDatabaseHelper(ctx).getDao(History.class).queryForAll();
	}

	/** The single change log row of the entry, or null. */
	History historyOf(ShoppingList e) throws Exception {
		History found = null;
		for (History h : history())
			if (h.entryId == e.id) {
				// More than one log row for the same entry fails the test.
				assertNull("one row per entry", found);
				found = h;
			}
		return found;
	}

	ShoppingList stored(ShoppingList e) throws Exception {
		Dao<ShoppingList, Integer> dao = DatabaseHelper.createDatabaseHelper(ctx).getDao(ShoppingList.class);
		return dao.queryForId(e.id);
	}

	/** What a sync does once the server has the changes. */
	void sent() {
		DatabaseAccess.HistoryToXml(ctx);
		DatabaseAccess.clearHistory(ctx);
	}

	@Test
	public void everyChangeOfTheListLeavesTheRowASyncSends() throws Exception {
		ShoppingList e = entry("Saft", 4, null, 1.5, 1, 24);
		e.insert(ctx);
		// Type 1 marks an insert that has not been sent; a change after a sync gives type 2, and
		// leaving the others' list gives type 3.
		assertEquals(1, historyOf(e).type);
		e.setAmount(3);
		e.update(ctx);
		assertEquals("an insert not yet sent stays one", 1, historyOf(e).type);
		e.moveToCart(ctx);
		// An unsent insert moved into the cart loses its row altogether.
		assertNull("the other devices never had it", historyOf(e));
		e.backFromCart(ctx);
		// Back from the cart, the entry is logged as a change, not as a new insert.
		assertEquals(2, historyOf(e).type);
		sent();

		e.update(ctx);
		assertEquals(2, historyOf(e).type);
		sent();
		e.moveToCart(ctx);
		assertEquals("the entry leaves the list of the others", 3, historyOf(e).type);
		assertEquals(1, stored(e).isInCart);
		e.backFromCart(ctx);
		assertEquals(0, stored(e).isInCart);
		assertEquals(2, historyOf(e).type);
		sent();
		e.delete(ctx);
		assertEquals(3, historyOf(e).type);

		ShoppingList c = entry("Mehl", 13, null, 0, 0, 37);
		c.insert(ctx);
		sent();
		c.moveToCart(ctx);
		sent();
		c.delete(ctx);
		// After the cart move has been sent, deleting the entry leaves no row at all.
		assertNull("it left the list of the others when it went into the cart", historyOf(c));
	}
}

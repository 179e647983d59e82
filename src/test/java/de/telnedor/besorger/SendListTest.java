/*
 * Drives the sending of a shopping list from start to finish under Robolectric, against a test
 * server that is started fresh before each test. The helpers follow the user's path: onList stores
 * an entry, and send opens the menu's list item and its send submenu. recipientField and sendTo
 * then fill and confirm the recipient dialog and wait for the reply, and entries reads back what
 * the receiving install stored. The tests switch installs with AppHost.freshInstall between sender
 * and receiver, so the order is always: seed the sender, send, reset, sign in the recipient, then
 * deliver the push.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.SettingsHelper;
import example.Servers;

@RunWith(RobolectricTestRunner.class)
public class SendListTest {

	/**
	 * Started anew in setUp, so the accounts, devices and pushes recorded by one test never reach
	 * the next.
	 */
	Servers server;
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		server = Servers.start();
	}

	/**
	 * Stores one entry in the current install's database through the model's own insert; the send
	 * tests need it on the list before the app starts.
	 */
	void onList(String name, double amount, String note) {
		ShoppingList entry = new ShoppingList();
		entry.name = name;
		entry.amount = amount;
		entry.note = note;
		entry.unitId = 7; // g
		entry.insert(app);
	}

	/** Opens the old menu and chooses its list menu -> "verschicken" -> the way given. */
	void send(AppHost host, int way) {
		// Clicks item 1 of the menu's list, then item 1 of the dialog that opens, then item `way`
		// of the next dialog; way 0 leads to the recipient dialog and way 1 to the share intent.
		ListView rows = host.<MenuActivity>start(new Intent(app, MenuActivity.class)).getListView();
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
	}

	/** The recipient field of the dialog that "per Besorger" opens. */
	EditText recipientField(AppHost host) {
		send(host, 0);
		// Takes child 1 of the dialog's custom view as the text field, so a change in that
		// layout's child order breaks this cast.
		return (EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
	}

	/** Sends the list to the recipient; returns the message the app answers with. */
	static String sendTo(EditText field, String recipient) throws Exception {
		// The recipient dialog is captured before the click so the wait below can tell when
		// another dialog has replaced it.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		field.setText(recipient);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the latest dialog is neither the recipient dialog nor the activity's
		// progress dialog, so the message read next is the app's answer to the send.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
				&& ShadowAlertDialog.getLatestAlertDialog() != MenuActivity.progressDialog);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static List<ShoppingList> entries(String name) throws Exception {
		List<ShoppingList> found = new ArrayList<ShoppingList>();
		// The filter matches the exact name, and several entries with that name can come back,
		// which lets a test count duplicates.
		for (ShoppingList entry : DatabaseAccess.getShoppingList(RuntimeEnvironment.getApplication(), -1, false))
			if (name.equals(entry.name))
				found.add(entry);
		return found;
	}

	@Test
	public void aListSentToAnotherUserReachesHerListWithTheSendersName() throws Exception {
		// The recipient's device is registered first and its key is kept, so pushes sent to it can
		// be looked up in server.pushes after the sender's install replaces it.
		PushTest.device(server, "paul@mail.example");
		String paul = PushTest.key();
		AppHost.freshInstall();
		PushTest.account(server, "olga@mail.example");
		// The name and note contain & and angle brackets; reading them back unchanged on the
		// receiving side shows these characters survive the transfer.
		onList("Salz & Pfeffer", 1.5, "grob <fein>");
		AppHost host = new AppHost();
		host.startApp();
		assertEquals("Einkaufsliste an paul@mail.example verschickt", sendTo(recipientField(host), "paul@mail.example"));
		// Exactly one push, "gotlist", went to the recipient's key.
		assertEquals(Arrays.asList("gotlist"), server.pushes.get(paul));

		AppHost.freshInstall();
		PushTest.account(server, "paul@mail.example");
		// Sync is off on the receiving install; the status comparison below shows that receiving a
		// list leaves the sync status unchanged.
		app.getSharedPreferences(SettingsHelper.PREFS_FILE, 0).edit().putBoolean("sync", false).commit();
		host = new AppHost();
		String status = SyncTest.status((ShoppingListNewActivity) host.startApp());
		// Another screen is put on top before the push, so tapping the notification has to bring
		// the list screen back.
		host.start(new Intent(app, ImpressumActivity.class));
		AppHost.push(server, paul);
		ShoppingListNewActivity list = (ShoppingListNewActivity) PushTest.tap(host, PushTest.notice("Neue Einkaufsliste erhalten"));
		AppHost.waitFor(() -> PushTest.shows(list, "Salz & Pfeffer"));
		assertEquals(status, SyncTest.status(list));
		ShoppingList got = entries("Salz & Pfeffer").get(0);
		assertEquals(1.5, got.amount, 0);
		assertEquals("grob <fein>", got.note);
		ListView rows = list.shlFragment.getListView();
		// Clicks the details target of each shown row whose tagged entry has the sent name; the
		// toast must then name the sender's account.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View target = rows.getChildAt(i).findViewById(R.id.detailsClickTarget);
			if (target != null && target.getTag() != null && "Salz & Pfeffer".equals(((ShoppingList) target.getTag()).name))
				target.performClick();
		}
		assertEquals("Artikel von olga@mail.example", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aListReceivedWhileTheAppWasClosedJoinsTheListOnceAtTheNextStart() throws Exception {
		// The recipient is written straight into the server's account and device maps, under a
		// fixed device key that the push below uses.
		server.accounts.put("quirin@mail.example", "");
		server.devices.put("quirin@mail.example", new java.util.HashSet<String>(Arrays.asList("quirin-key")));
		PushTest.account(server, "sven@mail.example");
		onList("Quark", 1, null);
		AppHost host = new AppHost();
		host.startApp();
		sendTo(recipientField(host), "quirin@mail.example");

		AppHost.freshInstall();
		PushTest.account(server, "quirin@mail.example");
		host = new AppHost();
		host.startApp();
		// Added after the start and before the push, this entry must still be there after the
		// received list arrives, so the two lists are merged.
		onList("Milch", 1, null);
		host.start(new Intent(app, ImpressumActivity.class));
		AppHost.push(server, "quirin-key");
		PushTest.notice("Neue Einkaufsliste erhalten");
		// A new host starts the app without the notification being tapped; the list must still
		// arrive exactly once, and the pending flag must be cleared.
		ShoppingListNewActivity list = (ShoppingListNewActivity) new AppHost().startApp();
		AppHost.waitFor(() -> PushTest.shows(list, "Quark"));
		assertTrue(PushTest.shows(list, "Milch"));
		assertEquals(1, entries("Quark").size());
		assertFalse(SettingsHelper.getNeedToCallList(app));
	}

	@Test
	public void anUnknownRecipientIsToldAndTheLastRecipientIsOfferedAgain() throws Exception {
		// The account exists with no device registered, and the send to it still succeeds.
		server.accounts.put("rita@mail.example", "");
		PushTest.account(server, "tina@mail.example");
		onList("Quark", 1, null);
		AppHost host = new AppHost();
		host.startApp();
		assertEquals("Der angegebene Benutzer wurde nicht gefunden.", sendTo(recipientField(host), "niemand@mail.example"));
		assertEquals("Einkaufsliste an rita@mail.example verschickt", sendTo(recipientField(host), "rita@mail.example"));
		// Reopening the dialog after a successful send offers the last recipient.
		assertEquals("rita@mail.example", recipientField(host).getText().toString());
	}

	@Test
	public void theOtherWayHandsTheListsTextToAShareIntent() throws Exception {
		onList("Mehl", 500, null);
		AppHost host = new AppHost();
		host.startApp();
		send(host, 1);
		// The started activity carries the send intent inside EXTRA_INTENT, so the inner intent is
		// read from there.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The text is a header, the group "Sonstiges" underlined with dashes, the amount joined to
		// its unit ("500" and "g" give "500g Mehl"), then a footer.
		assertEquals("Einkaufsliste: \n\n\nSonstiges\n------------------------\n500g Mehl\n\n\nerstellt durch Besorger-App",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}
}

/*
 * Exercises the sync settings screen, reached as drawer entry 5. The tests cover the login demand
 * when sync is turned on without an account, the checkboxes saved to the preferences file, the
 * help icons, and the swipe paging of its ViewPager. prefs reads the same file the screen writes,
 * so the assertions check stored values rather than view state; a second host that opens the
 * screen again checks they are read back.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import de.telnedor.persistence.SettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {

	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(SettingsHelper.PREFS_FILE, 0);

	@Before
	public void setUp() {
		AppHost.reset();
	}

	@Test
	public void switchingSyncOnAsksForAnAccountFirst() {
		AppHost host = new AppHost();
		SyncsettingsNewActivity settings = (SyncsettingsNewActivity) host.drawer(5);
		// With no user stored, the click opens a dialog asking for a login instead of turning sync
		// on.
		settings.findViewById(R.id.settings_activate_sync).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.need_login), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 100 ms of idle time lets the activity started by the button be recorded before follow
		// reads it.
		AppHost.idle(100);
		assertTrue(host.follow() instanceof AccountActivity);
	}

	@Test
	public void theSyncSwitchesAreKept() {
		// A stored user lets sync be switched on without the login dialog.
		prefs.edit().putString("user", "hanna@mail.example").commit();
		AppHost host = new AppHost();
		SyncsettingsNewActivity settings = (SyncsettingsNewActivity) host.drawer(5);
		// The WLAN-only box stays disabled until sync is on.
		assertFalse(settings.findViewById(R.id.settings_sync_onlywlan).isEnabled());
		settings.findViewById(R.id.settings_activate_sync).performClick();
		assertTrue(settings.findViewById(R.id.settings_sync_onlywlan).isEnabled());
		settings.findViewById(R.id.settings_sync_onlywlan).performClick();
		settings.findViewById(R.id.settings_show_notification).performClick();
		// The switches are checked in the file only after leaving the screen with back.
		settings.onBackPressed();
		host.top();

		assertTrue(prefs.getBoolean("enablesync", false));
		assertTrue(prefs.getBoolean("setting_sync_onlywlan", false));
		assertTrue(prefs.getBoolean("shownotify", false));
		assertFalse(prefs.getBoolean("sync", true));
		settings = (SyncsettingsNewActivity) new AppHost().drawer(5);
		assertTrue(((CheckBox) settings.findViewById(R.id.settings_activate_sync)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.settings_sync_onlywlan)).isChecked());
	}

	@Test
	public void theHelpTextsOpen() {
		SyncsettingsNewActivity settings = (SyncsettingsNewActivity) new AppHost().drawer(5);
		ArrayList<View> icons = new ArrayList<View>();
		// Help icons are found by their content description, the "hilfe" string; there must be
		// exactly four, in layout order, each opening its own text.
		settings.getWindow().getDecorView().findViewsWithText(icons, settings.getString(R.string.hilfe), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		int[] texts = { R.string.synctext, R.string.onlywlantext, R.string.syncautomatictext, R.string.syncnotifytext };
		assertEquals(texts.length, icons.size());
		for (int i = 0; i < texts.length; i++) {
			icons.get(i).performClick();
			TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.infobox_text);
			// The help texts are HTML, so they are compared in their rendered form.
			assertEquals(Html.fromHtml(settings.getString(texts[i])).toString(), text.getText().toString());
		}
	}

	@Test
	public void theLoginPageOpensAgainAfterTwoQuickSwipesBackFromANewAccount() {
		SyncsettingsNewActivity settings = (SyncsettingsNewActivity) new AppHost().drawer(5);
		View screen = settings.getWindow().getDecorView();
		ViewPager pager = (ViewPager) settings.findViewById(R.id.viewpager);
		// "Konto" and then "Neues Konto" lead to page 2. Two quick drags to the right go back to
		// page 0, and tapping "Konto" again must then show the login fragment.
		AppHost.click(screen, "Konto");
		AppHost.frames(settings, 1000);
		AppHost.click(screen, "Neues Konto");
		AppHost.frames(settings, 1000);
		assertEquals(2, pager.getCurrentItem());
		// Each drag runs from x 20 to x 300 at y 200, moving back one page.
		AppHost.drag(pager, 20, 200, 300, 200);
		AppHost.drag(pager, 20, 200, 300, 200);
		AppHost.frames(settings, 1000);
		assertEquals(0, pager.getCurrentItem());

		AppHost.click(screen, "Konto");
		AppHost.frames(settings, 1000);
		assertTrue(settings.fragments.get(pager.getCurrentItem()) instanceof AccountLoginFragment);
	}
}

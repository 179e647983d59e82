/*
 * Keeps a stack of ActivityControllers, bottom first, and moves them through their lifecycles as
 * the system would: start pauses and stops the activity below and sets up the new one, and settle
 * destroys finished ones and resumes the one uncovered. follow drains the activities the app asked
 * to start, so a tap that opens a screen is completed by calling follow. The main looper moves
 * only when idle, frames or waitFor run it, so results posted to the UI thread appear only then.
 */
package de.telnedor.besorger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.telnedor.persistence.DatabaseHelper;

/**
 * Does the host's part for tests and the launcher: starts activities as Android would, runs the
 * main looper, and draws the screen.
 */
public final class AppHost {

	final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	/** Clears what the app keeps in static fields between runs in one process. */
	public static void reset() {
		DatabaseHelper.resetDbHelper();
		StartActivity.shouldFinish = false;
		BeendenActivity.appStarten = false;
		ArticleActivity.startTab = 0;
		ImageEditFragment.currentImageEditFragment = null;
		ShoppingListNewActivity.currentInstance = null;
		de.telnedor.besorger.sync.SyncHelper.syncIsRunning = false;
		de.telnedor.besorger.sync.SyncNew.syncStatus = 0;
		RecipeListActivity.rezeptlistitems.clear();
		com.android.vending.billing.IInAppBillingService.Stub.owned.clear();
	}

	/** Makes the app a fresh install on another device: no database, settings, pictures, push id or notifications. */
	public static void freshInstall() {
		Application app = RuntimeEnvironment.getApplication();
		// The database is closed first, reset then drops the static helper, and only then is the
		// file deleted.
		DatabaseHelper.createDatabaseHelper(app).close();
		reset();
		app.deleteDatabase("besorger.db");
		// commit writes synchronously, so the cleared settings hold before the method returns.
		for (String prefs : new String[] { "de.telnedor.besorger", "gcm-standin" })
			app.getSharedPreferences(prefs, 0).edit().clear().commit();
		for (File f : app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles())
			f.delete();
		app.getSystemService(NotificationManager.class).cancelAll();
	}

	/** Runs the services the app started, as Android would (an IntentService works on its own thread). */
	@SuppressWarnings("unchecked")
	public static void runServices() throws ClassNotFoundException {
		Intent intent;
		// Each round pops one started service intent, so services started by services run too;
		// startCommand passes flags 0 and start id 1.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create()
					.startCommand(0, 1);
	}

	/** Hands the app the messages the server keeps for the device key, as the GCM receiver would, and runs them. */
	public static void push(example.Servers server, String key) throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// Each stored type becomes one RECEIVE intent to the app's GCMIntentService; the key is
		// then removed so a second push does not deliver it again.
		for (String type : server.pushes.getOrDefault(key, new ArrayList<String>()))
			app.startService(new Intent(GCMBaseIntentService.RECEIVE).setClassName(app, app.getPackageName() + ".GCMIntentService")
					.putExtra("type", type));
		server.pushes.remove(key);
		runServices();
	}

	/** Runs the main looper while other threads work, until the condition holds (at most 20 s). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round idles the main looper so posts from worker threads run, then tests the
		// condition, then sleeps 20 ms; past 20000 ms it throws IllegalStateException.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("timed out");
			Thread.sleep(20);
		}
	}

	/** Clicks the clickable view that shows exactly this text. */
	public static void click(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views containing the text regardless of case, so the
		// equality check keeps only an exact match; the first clickable one wins.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v.isClickable() && ((TextView) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		throw new IllegalArgumentException("no button " + text);
	}

	/** Launches the launcher activity, lets the splash run, and follows what it starts. */
	public Activity startApp() {
		start(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), StartActivity.class));
		// Idling advances the looper clock by two seconds, so the start screen's delayed posts
		// become due before follow starts what it asked for.
		idle(2000);
		return follow();
	}

	/** Starts the app and opens the drawer's entry at the position; returns the screen it opens. */
	public Activity drawer(int position) {
		return drawer(startApp(), position);
	}

	/** Starts one activity and moves the one below it to the background. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
				clearTop(cls);
			ActivityController<T> c = Robolectric.buildActivity(cls, intent);
			if (!stack.isEmpty()) {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				// An activity below that is already finishing is left for settle to destroy
				// instead of being paused.
				if (!below.get().isFinishing())
					below.pause().stop();
			}
			// setup creates, starts, resumes and shows the new activity; the settle after it
			// catches one that finished during its own startup and resumes the one below.
			c.setup();
			stack.add(c);
			settle();
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** FLAG_ACTIVITY_CLEAR_TOP: the topmost activity of that class and all above it finish. */
	void clearTop(Class<?> cls) {
		// Searches from the top; the matching activity itself also finishes, so start then builds
		// a new instance. Without a match nothing happens.
		for (int i = stack.size() - 1; i >= 0; i--)
			if (stack.get(i).get().getClass() == cls) {
				for (int j = i; j < stack.size(); j++)
					stack.get(j).get().finish();
				return;
			}
	}

	/** Opens the screen's navigation drawer, taps an entry and starts what the app asks for. */
	public Activity drawer(Activity screen, int position) {
		openDrawer(screen);
		ListView list = (ListView) screen.findViewById(R.id.left_drawer);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return follow();
	}

	/** Unless the drawer is open, taps the action bar's home button and lets it slide open; fails when it does not open. */
	public static void openDrawer(Activity screen) {
		DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
		if (!drawer.isDrawerOpen(GravityCompat.START)) {
			// The home button's click starts the slide; 500 ms of drawn frames let the animation
			// reach the open state.
			homeButton(screen).performClick();
			frames(screen, 500);
		}
		if (!drawer.isDrawerOpen(GravityCompat.START))
			throw new IllegalStateException("the drawer did not open");
	}

	/** The action bar's home button. */
	public static ImageButton homeButton(Activity screen) {
		// The first ImageButton child of the toolbar is taken as the home button.
		Toolbar bar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ImageButton)
				return (ImageButton) bar.getChildAt(i);
		throw new IllegalStateException("no home button");
	}

	/** Starts every activity the app has asked for; returns the one on top. */
	public Activity follow() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (next.getComponent() != null)
				start(next);
		return top();
	}

	public Activity top() {
		settle();
		// Returns the topmost activity not finishing, or null when the stack is empty or all are
		// finishing.
		for (int i = stack.size() - 1; i >= 0; i--)
			if (!stack.get(i).get().isFinishing())
				return stack.get(i).get();
		return null;
	}

	/** Stops and destroys the finished activities and brings the one below back to the front. */
	void settle() {
		boolean uncovered = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				c.pause().stop().destroy();
				stack.remove(i);
				// uncovered is set only when the removed entry was the top: with three entries,
				// removing index 2 leaves size 2, equal to i.
				uncovered |= i == stack.size();
			}
		}
		if (uncovered && !stack.isEmpty()) {
			// The uncovered activity is restarted and resumed, and settle runs again since that
			// activity may finish itself while resuming.
			stack.get(stack.size() - 1).restart().resume();
			settle();
		}
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper for the given time while the window draws a frame every 16 ms, as a
	 * device's screen does: a ViewPager's smooth scroll moves on only when it is drawn.
	 */
	public static void frames(Activity activity, long millis) {
		View root = activity.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1 by 1, since a window not yet laid out has size 0.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
		// e.g. 1000 ms gives 63 frames, at t = 0, 16, ..., 992.
		for (long t = 0; t < millis; t += 16) {
			idle(16);
			root.draw(canvas);
		}
	}

	/** Picks an entry of the screen's options menu as it stands; fails when the menu has no such entry. */
	public static void menu(Activity screen, int id) {
		// The menu is rebuilt through onCreateOptionsMenu on each call, so it reflects the
		// screen's current state.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		if (menu.findItem(id) == null)
			throw new IllegalArgumentException("no menu entry " + screen.getResources().getResourceEntryName(id));
		screen.onOptionsItemSelected(menu.findItem(id));
	}

	/** Drags a finger across the view in ten steps. */
	public static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// All events share the down time; e.g. from x 20 to 300 each move adds 28 px, reaching 48,
		// 76, ..., 300 after ten 10 ms pauses.
		for (int i = 1; i <= 10; i++) {
			idle(10);
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The window is measured and laid out to the display size before drawing, so the picture
		// does not depend on an earlier layout pass.
		root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The texts of the visible text views below the given view. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		// An invisible or gone view hides its whole subtree; texts come in depth-first order, and
		// buttons count as text views.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}

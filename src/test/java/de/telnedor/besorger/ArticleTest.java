/*
 * Exercises ArticleActivity's ViewPager through its views and checks the outcome in the ORMLite
 * tables through DAOs from DatabaseHelper. Pages are addressed by index in screen.fragments: 0 is
 * the catalogue, 1 the favourites, 3 a theme's articles and 4 its edit list. Index 2 holds the
 * themes list, the favourites' edit list or the suggestion search, depending on the flow. Details,
 * picture and search pages appear as the current item, read through page(). Every action is
 * followed by settle so page changes end before assertions. Favourites are the BuyCategory with id
 * 16, which the themes list leaves out.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.telnedor.models.Article;
import de.telnedor.models.BuyCategory;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.Category;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.models.Vendor;
import de.telnedor.models.Vorschlag;
import de.telnedor.persistence.DatabaseHelper;

/** The article screen (drawer entry 1): catalogue, favourites, themes, details, suggestions, photo. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	AppHost host;
	ArticleActivity screen;
	ViewPager pager;

	@Before
	public void setUp() {
		AppHost.reset();
		host = new AppHost();
		// Drawer entry 1 opens the article screen, whose first visit shows an introduction that
		// must be closed before any tap reaches the page.
		screen = (ArticleActivity) host.drawer(host.startApp(), 1);
		closeHelp();
		pager = (ViewPager) screen.findViewById(R.id.viewpager);
	}

	/** Closes the introduction a page shows on its first visit. */
	void closeHelp() {
		// Asserting first makes a page that no longer shows its introduction fail here instead of
		// in a later lookup.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
	}

	void settle() {
		// Runs AppHost.frames with 1000 on the screen so page switches and scrolling finish before
		// the next view lookup.
		AppHost.frames(screen, 1000);
	}

	void pick(int menuEntry) {
		AppHost.menu(screen, menuEntry);
		settle();
	}

	void back() {
		screen.onBackPressed();
		settle();
	}

	void swipeBack() {
		// A left-to-right drag across the pager at height 200, from x 20 to 300, is the swipe that
		// goes back one page.
		AppHost.drag(pager, 20, 200, 300, 200);
		settle();
	}

	void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	/** Types a name into the open name dialog and confirms it. */
	void enter(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.category_edit)).setText(name);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	Fragment page() {
		// Resolves to whatever fragment the pager shows now, so the same call returns details,
		// picture or search pages as flows move on.
		return screen.fragments.get(pager.getCurrentItem());
	}

	ListView list(int page) {
		// The cast holds only for list pages; calling it on a detail page index throws
		// ClassCastException.
		return ((AbstractBesorgerListFragment) screen.fragments.get(page)).getListView();
	}

	int tabbar() {
		return screen.findViewById(R.id.tabbar).getVisibility();
	}

	/** The names the rows of a list show. */
	static List<String> shown(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Builds a view for every adapter position, not only the visible children, so rows
		// scrolled off screen are included in order.
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.articlenameview)).getText().toString());
		return names;
	}

	/** The row of the article, scrolled into view. */
	View row(ListView list, String name) {
		// A name that is not shown gives -1, and the lookup then ends in a null row.
		int position = shown(list).indexOf(name);
		list.setSelection(position);
		AppHost.frames(screen, 100);
		// Scrolling with setSelection and running frames lays the row out, and the adapter
		// position is turned into a child index by subtracting the first visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	void tap(ListView list, String name) {
		row(list, name).findViewById(R.id.listclick).performClick();
	}

	/** Opens the details of an article of the catalogue with the arrow of its row. */
	ArticleDetailFragment details(String name) {
		row(list(0), name).findViewById(R.id.detailsClickTarget).performClick();
		settle();
		return (ArticleDetailFragment) page();
	}

	TextView field(int id) {
		return (TextView) page().getView().findViewById(id);
	}

	/** Selects the entry of a spinner whose row shows the text. */
	static void choose(Spinner spinner, String text) {
		// The loop does not stop at a match, so with duplicate texts the last matching entry stays
		// selected; no match leaves the selection unchanged.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (((TextView) spinner.getAdapter().getView(i, null, spinner).findViewById(R.id.category_name)).getText().toString().equals(text))
				spinner.setSelection(i);
	}

	<T> Dao<T, Integer> dao(Class<T> type) throws Exception {
		return DatabaseHelper.createDatabaseHelper(screen).getDao(type);
	}

	Article article(String name) throws Exception {
		List<Article> found = dao(Article.class).queryForEq("name", name);
		// Returns null when no article has exactly that name, otherwise the first match.
		return found.isEmpty() ? null : found.get(0);
	}

	/** The names of a theme's articles, sorted. */
	List<String> members(int theme) throws Exception {
		List<String> names = new ArrayList<String>();
		// Joins the link table to Article: every link with the theme's catid contributes the name
		// of its articleid.
		for (BuyCategoryXArticle link : dao(BuyCategoryXArticle.class).queryForEq("catid", theme))
			names.add(dao(Article.class).queryForId(link.articleid).name);
		Collections.sort(names);
		return names;
	}

	List<ShoppingList> entries(Article article) throws Exception {
		return dao(ShoppingList.class).queryForEq("articleId", article.id);
	}

	List<String> onTheList() throws Exception {
		List<String> names = new ArrayList<String>();
		for (ShoppingList entry : dao(ShoppingList.class).queryForAll())
			names.add(entry.name);
		Collections.sort(names);
		return names;
	}

	@Test
	public void allListsEveryArticleAndItsMenuMakesANewOneOrSearches() throws Exception {
		List<String> names = new ArrayList<String>();
		// Expected catalogue: articles not marked deleted, sorted by name ascending, compared to
		// the order the list shows.
		for (Article a : dao(Article.class).queryBuilder().orderBy("name", true).where().eq("isDeleted", false).query())
			names.add(a.name);
		assertEquals(names, shown(list(0)));

		pick(R.id.action_new_article);
		assertTrue(page() instanceof ArticleDetailFragment);
		assertEquals(View.GONE, tabbar());
		// Typed in lower case; leaving the page stores it as Zucchini, returns to page 0 and shows
		// the tab bar again.
		field(R.id.articledetails_text_name).setText("zucchini");
		back();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.VISIBLE, tabbar());
		assertTrue(article("Zucchini") != null);
		assertTrue(shown(list(0)).contains("Zucchini"));

		// The search menu entry opens a separate SearchActivity; the assertions right after
		// setText show that its fragment's artList is filtered at once.
		AppHost.menu(screen, R.id.action_suche);
		SearchActivity search = (SearchActivity) host.follow();
		((EditText) search.findViewById(R.id.sucheEditText)).setText("zucc");
		List<Article> found = ((SearchFragment) search.fragments.get(0)).artList;
		assertEquals(1, found.size());
		assertEquals("Zucchini", found.get(0).name);
	}

	@Test
	public void favouritesAreEditedMadeAndPutOnTheList() throws Exception {
		// The second tab text switches the pager to the favourites page.
		screen.findViewById(R.id.fragment2text).performClick();
		settle();
		List<String> favourites = members(16);
		assertEquals(favourites, shown(list(1)));

		pick(R.id.action_edit_articles);
		assertTrue(page() instanceof ArticleEditFragment);
		// Each tap in the edit list toggles membership: Zucker is added and Butter removed, so the
		// expected list is built the same way and sorted before comparing.
		tap(list(2), "Zucker");
		tap(list(2), "Butter");
		back();
		assertEquals(1, pager.getCurrentItem());
		favourites.remove("Butter");
		favourites.add("Zucker");
		Collections.sort(favourites);
		assertEquals(favourites, members(16));
		assertEquals(favourites, shown(list(1)));

		// A new favourite is made through the details page; leaving it creates the article Zimt
		// and links it to theme 16.
		pick(R.id.action_new_favorit);
		field(R.id.articledetails_text_name).setText("Zimt");
		back();
		assertTrue(members(16).contains("Zimt"));
		assertTrue(shown(list(1)).contains("Zimt"));

		pick(R.id.action_add_all);
		// After confirming, the shopping list holds exactly the favourites' names, compared
		// sorted.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(members(16), onTheList());
	}

	@Test
	public void themesAreMadeFilledRenamedAndDeletedAfterAsking() throws Exception {
		screen.findViewById(R.id.fragment3text).performClick();
		settle();
		// The themes tab shows its own introduction on its first visit.
		closeHelp();
		List<String> names = new ArrayList<String>();
		// Expected themes: every BuyCategory except id 16, sorted by name.
		for (BuyCategory theme : dao(BuyCategory.class).queryBuilder().orderBy("name", true).where().ne("id", 16).query())
			names.add(theme.name);
		assertEquals(names, shown(list(2)));

		pick(R.id.action_new_buycat);
		// The name is capitalised on save, so the new theme is looked up as Umzug.
		enter("umzug");
		int umzug = dao(BuyCategory.class).queryForEq("name", "Umzug").get(0).id;
		// The click is made with a null view and the position alone; it opens the theme page 3,
		// hides the tab bar and shows no articles yet.
		list(2).performItemClick(null, shown(list(2)).indexOf("Umzug"), 0);
		settle();
		assertEquals(3, pager.getCurrentItem());
		assertEquals(View.GONE, tabbar());
		assertEquals(0, shown(list(3)).size());

		pick(R.id.action_edit_articles);
		// Opening the edit list and going back without taps must leave the theme empty.
		back();
		assertEquals(0, shown(list(3)).size());
		pick(R.id.action_edit_articles);
		assertEquals(4, pager.getCurrentItem());
		tap(list(4), "Kekse");
		tap(list(4), "Kaffee");
		back();
		// Both taps link the articles to the theme; members sorts, so Kaffee comes before Kekse.
		assertEquals(Arrays.asList("Kaffee", "Kekse"), members(umzug));
		assertEquals(Arrays.asList("Kaffee", "Kekse"), shown(list(3)));

		pick(R.id.action_add_all);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Kaffee", "Kekse"), onTheList());

		pick(R.id.action_rename);
		// The rename dialog is prefilled with the stored name.
		assertEquals("Umzug", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.category_edit)).getText().toString());
		enter("auszug");
		assertEquals("Auszug", dao(BuyCategory.class).queryForId(umzug).name);
		assertTrue(shown(list(2)).contains("Auszug"));

		pick(R.id.action_deleteThema);
		// Confirming the deletion returns to the themes list on page 2, shows the tab bar and
		// removes the BuyCategory row.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.VISIBLE, tabbar());
		assertNull(dao(BuyCategory.class).queryForId(umzug));
		assertFalse(shown(list(2)).contains("Auszug"));
	}

	/** The theme's name beside the back button, checked to be drawn in full on the laid-out screen. */
	String caption() throws Exception {
		// The screenshot comes first so the caption has a laid-out width; the width must then be
		// at least the measured width of its text, meaning no letter is cut off.
		AppHost.screenshot(screen, new File("target/theme-page.png"));
		TextView caption = (TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.fertigViewCaption);
		assertTrue(caption.getWidth() >= caption.getPaint().measureText(caption.getText().toString()));
		// Compared after trimming, so spaces around the name in the caption do not count.
		return caption.getText().toString().trim();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "de-w360dp-h640dp-xhdpi")
	public void aThemePageShowsItsWholeNameAndFollowsARename() throws Exception {
		screen.findViewById(R.id.fragment3text).performClick();
		settle();
		closeHelp();
		list(2).performItemClick(null, shown(list(2)).indexOf("Geburtstag"), 0);
		settle();
		assertEquals("Geburtstag", caption());

		pick(R.id.action_rename);
		enter("gartenfest");
		assertEquals("Gartenfest", caption());
		pick(R.id.action_rename);
		// Opening the rename dialog again shows the new name, proving the dialog reads the current
		// name and not the one the page opened with.
		assertEquals("Gartenfest", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.category_edit)).getText().toString());
	}

	@Test
	public void detailsShowTheArticleAndLeavingSavesItIntoItsListEntry() throws Exception {
		// a sync from another device stores an empty shop and note as "(null)"
		Article milch = article("Milch");
		milch.store = "(null)";
		milch.note = "(null)";
		dao(Article.class).update(milch);
		// The tap puts Milch on the shopping list, giving it an entry that leaving the details
		// must update.
		tap(list(0), "Milch");

		ArticleDetailFragment details = details("Milch");
		assertEquals("Milch", field(R.id.articledetails_text_name).getText().toString());
		// The stored "(null)" texts are shown as empty fields.
		assertEquals("", field(R.id.articledetails_text_store).getText().toString());
		assertEquals("", field(R.id.articledetails_text_notes).getText().toString());
		Spinner unit = (Spinner) details.getView().findViewById(R.id.articledetails_spinner_unit);
		Spinner category = (Spinner) details.getView().findViewById(R.id.articledetails_spinner_type);
		assertEquals("l", ((TextView) unit.getSelectedView().findViewById(R.id.category_name)).getText().toString());
		assertEquals("Molkereiprodukte", ((TextView) category.getSelectedView().findViewById(R.id.category_name)).getText().toString());
		ListAdapter shops = ((AutoCompleteTextView) field(R.id.articledetails_text_store)).getAdapter();
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < shops.getCount(); i++)
			offered.add(shops.getItem(i).toString());
		// The shop field offers these names in this order.
		assertEquals(Arrays.asList("Supermarkt", "Discounter", "Drogerie", "Wochenmarkt"), offered);

		// The help button beside the price opens a dialog whose texts include Preis.
		details.getView().findViewById(R.id.artikelhilfe_preis).performClick();
		assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Preis"));
		ShadowDialog.getLatestDialog().dismiss();

		// Two ups take the amount from 0 to 2, stored later as 2.0.
		details.getView().findViewById(R.id.articledetails_button_up).performClick();
		details.getView().findViewById(R.id.articledetails_button_up).performClick();
		choose(unit, "kg");
		choose(category, "Getränke");
		field(R.id.articledetails_text_price).setText("1.19");
		field(R.id.articledetails_text_store).setText("hofladen");
		field(R.id.articledetails_text_notes).setText("frisch");
		// Swiping back leaves the details and saves every changed field.
		swipeBack();
		assertEquals(0, pager.getCurrentItem());

		int kg = dao(Unit.class).queryForEq("name", "kg").get(0).getId();
		int drinks = dao(Category.class).queryForEq("name", "Getränke").get(0).getId();
		milch = article("Milch");
		// All fields are compared in one string: price 1.19, shop and note capitalised, and unit
		// and category as ids.
		assertEquals("1.19 Hofladen Frisch " + kg + " " + drinks, milch.price + " " + milch.store + " " + milch.note + " " + milch.unit + " " + milch.category);
		ShoppingList entry = entries(milch).get(0);
		assertEquals("Milch 2.0 1.19 Hofladen Frisch " + kg + " " + drinks,
				entry.name + " " + entry.amount + " " + entry.price + " " + entry.store + " " + entry.note + " " + entry.unitId + " " + entry.categoryId);
		// The typed shop becomes exactly one Vendor row.
		assertEquals(1, dao(Vendor.class).queryForEq("name", "Hofladen").size());
	}

	@Test
	public void theMenuMarksAnArticleAsFavouriteAndTakesTheMarkAway() throws Exception {
		details("Zucker");
		// The details menu links the article to theme 16; going back makes the favourites page
		// show it, and the second menu entry removes the link again.
		pick(R.id.action_toFav);
		back();
		assertTrue(members(16).contains("Zucker"));
		assertTrue(shown(list(1)).contains("Zucker"));

		details("Zucker");
		pick(R.id.action_removeFromFav);
		back();
		assertFalse(members(16).contains("Zucker"));
		assertFalse(shown(list(1)).contains("Zucker"));
	}

	@Test
	public void deletingAfterAskingRemovesTheArticleWithItsListEntryAndThemes() throws Exception {
		// Butter is put on the list and is first shown to belong to more than one theme, so the
		// deletion has an entry and several links to remove.
		tap(list(0), "Butter");
		Article butter = article("Butter");
		assertTrue(dao(BuyCategoryXArticle.class).queryForEq("articleid", butter.id).size() > 1);
		details("Butter");
		field(R.id.articledetails_edit_amount).setText("2");

		pick(R.id.action_deleteArticle);
		// Declining keeps the details page open and the article stored.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(page() instanceof ArticleDetailFragment);
		assertTrue(article("Butter") != null);

		pick(R.id.action_deleteArticle);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming returns to the catalogue and removes the article, its list entry and its
		// theme links; the favourites page no longer shows it either.
		assertEquals(0, pager.getCurrentItem());
		assertNull(article("Butter"));
		assertEquals(0, entries(butter).size());
		assertEquals(0, dao(BuyCategoryXArticle.class).queryForEq("articleid", butter.id).size());
		assertFalse(shown(list(0)).contains("Butter"));
		assertFalse(shown(list(1)).contains("Butter"));
	}

	List<String> suggestionButtons() {
		// The button labelled Vorschläge reveals the three suggestion buttons, whose texts are
		// read afterwards.
		AppHost.click(page().getView(), "Vorschläge");
		List<String> texts = new ArrayList<String>();
		for (int id : new int[] { R.id.vorschlagbtn1, R.id.vorschlagbtn2, R.id.vorschlagbtn3 })
			texts.add(field(id).getText().toString());
		return texts;
	}

	List<String> suggestions(Article article) throws Exception {
		List<String> names = new ArrayList<String>();
		// Each Vorschlag row of the article holds the id of a suggested article in vorschlag;
		// names keep the query's order.
		for (Vorschlag suggestion : dao(Vorschlag.class).queryForEq("articleid", article.id))
			names.add(dao(Article.class).queryForId(suggestion.vorschlag).name);
		return names;
	}

	/** Opens a suggestion, looks for the article on the page that opens and takes it. */
	void change(int button, String name) {
		suggestionButtons();
		field(button).performClick();
		settle();
		// The search page opened from a suggestion is marked vorschlagEdit and starts with an
		// empty field; the typed name must be the first result on page 2, and taking it returns to
		// the details.
		assertTrue(((SearchFragment) page()).vorschlagEdit);
		assertEquals("", ((EditText) screen.findViewById(R.id.sucheEditText)).getText().toString());
		((EditText) screen.findViewById(R.id.sucheEditText)).setText(name);
		assertEquals(name, shown(list(2)).get(0));
		tap(list(2), name);
		settle();
		assertTrue(page() instanceof ArticleDetailFragment);
	}

	@Test
	public void suggestionsAreShownChangedDiscardedAndAdded() throws Exception {
		Article spaghetti = article("Spaghetti");
		details("Spaghetti");
		assertEquals(Arrays.asList("Tomatensoße", "Hackfleisch", "Käse"), suggestionButtons());

		change(R.id.vorschlagbtn1, "Reis");
		// Replacing the first suggestion keeps its place before the other two.
		assertEquals(Arrays.asList("Reis", "Hackfleisch", "Käse"), suggestions(spaghetti));

		suggestionButtons();
		field(R.id.vorschlagbtn3).performClick();
		settle();
		// The third button opens the search with its field shown; the discard entry removes Käse
		// and returns to the details.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sucheEditTextLayout).getVisibility());
		pick(R.id.action_discard_suggestion);
		assertTrue(page() instanceof ArticleDetailFragment);
		assertEquals(Arrays.asList("Reis", "Hackfleisch"), suggestions(spaghetti));

		// With only two suggestions left, the third button offers Neuer Vorschlag, and choosing
		// Mais adds it in third place.
		assertEquals(Arrays.asList("Reis", "Hackfleisch", "Neuer Vorschlag"), suggestionButtons());
		change(R.id.vorschlagbtn3, "Mais");
		assertEquals(Arrays.asList("Reis", "Hackfleisch", "Mais"), suggestions(spaghetti));
	}

	/** A picture of the size, its left half red and its right half blue. */
	static Bitmap picture(int width, int height) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// The blue rectangle starts at width / 2; for 200 that is x 100 to 200, so columns 0 to 99
		// stay red.
		canvas.drawRect(width / 2, 0, width, height, blue);
		return picture;
	}

	static void write(Bitmap picture, String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		// Written as JPEG at quality 95, so colours shift slightly; red() allows for that.
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	File kept(Article article) {
		// The kept picture is named "picture", the article id and "de.jpg" in the app's external
		// Pictures folder.
		return new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture" + article.id + "de.jpg");
	}

	ImageEditFragment imagePage(String name) {
		details(name).getView().findViewById(R.id.articledetails_picture).performClick();
		settle();
		return (ImageEditFragment) page();
	}

	static boolean red(int color) {
		// The thresholds accept JPEG-shifted reds and reject blues and mixed edges.
		return Color.red(color) > 200 && Color.blue(color) < 60;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureFromTheGalleryIsCutToTheFrameAndKeptForUpload() throws Exception {
		ImageEditFragment image = imagePage("Milch");
		assertEquals(View.GONE, tabbar());
		// A swipe on the picture page does not leave it; the page stays the same object.
		swipeBack();
		assertSame(image, page());

		File picked = new File(screen.getCacheDir(), "picked.jpg");
		write(picture(200, 200), picked.getPath());
		AppHost.click(image.getView(), "Galerie");
		// The gallery button starts an ACTION_GET_CONTENT activity for a result, which the test
		// answers with a Uri to the written file.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();

		// the frame, 75 px wide in the middle, is moved 60 px right, then its top left corner
		// is pulled 40 px up and left
		View shown = image.getView().findViewById(R.id.artikelbild);
		// The frame's position and size are read from the fragment; the first drag starts at the
		// frame's centre, the second at its top left corner after the 60 px move.
		float x = image.rectX, y = image.rectY, size = image.rectSize;
		AppHost.drag(shown, x + size / 2, y + size / 2, x + size / 2 + 60, y + size / 2);
		AppHost.drag(shown, x + 60, y, x + 20, y - 40);
		back();
		assertTrue(page() instanceof ArticleDetailFragment);
		swipeBack();
		assertEquals(0, pager.getCurrentItem());

		Article milch = article("Milch");
		Bitmap kept = BitmapFactory.decodeFile(kept(milch).getPath());
		// Pulling the corner 40 px out grows the 75 px frame to 75 + 40 = 115 px per side.
		assertEquals(115, kept.getWidth());
		assertEquals(115, kept.getHeight());
		// Column 5 lies in the red half of the source, column 40 in the blue half.
		assertTrue(red(kept.getPixel(5, 50)));
		assertFalse(red(kept.getPixel(40, 50)));
		// A newly kept picture sets unsavedImage to 1; after the picture is deleted it becomes 2.
		assertEquals(1, milch.unsavedImage);
	}

	@Test
	public void thePicturePageOfAnArticleWithoutAPictureOffersNoDeleting() throws Exception {
		imagePage("Milch");
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// The menu is built fresh for the picture page, and with no kept picture it has no delete
		// entry.
		assertNull(menu.findItem(R.id.action_delete_image));
	}

	/** The media store the system asks to take in a file before it hands it to another app. */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return result;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoFromTheCameraIsKeptAndTheMenuDeletesIt() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// Registers an activity for ACTION_IMAGE_CAPTURE, and the Media provider under
		// MediaStore.AUTHORITY, so the camera button has both to work with.
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

		AppHost.click(imagePage("Milch").getView(), "Kamera");
		Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The test writes a 300 by 200 picture to the EXTRA_OUTPUT path the app put in the intent,
		// then returns RESULT_OK with no data.
		write(picture(300, 200), ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
		settle();
		back();
		back();
		Article milch = article("Milch");
		Bitmap kept = BitmapFactory.decodeFile(kept(milch).getPath());
		// The frame was not moved, so the kept picture has the frame's starting width of 75.
		assertEquals(75, kept.getWidth());
		assertEquals(1, milch.unsavedImage);

		ImageEditFragment image = imagePage("Milch");
		// With a kept picture, the Kamera button is hidden; deleting it brings the button back,
		// and two backs save, removing the file.
		assertFalse(AppHost.visibleTexts(image.getView()).contains("Kamera"));
		pick(R.id.action_delete_image);
		assertTrue(AppHost.visibleTexts(image.getView()).contains("Kamera"));
		back();
		back();
		assertFalse(kept(milch).exists());
		assertEquals(2, article("Milch").unsavedImage);
	}

	@Test
	public void turningThePhoneAfterPickingAPictureKeepsTheArticleScreen() throws Exception {
		ImageEditFragment image = imagePage("Milch");
		File picked = new File(screen.getCacheDir(), "picked.jpg");
		write(picture(200, 200), picked.getPath());
		AppHost.click(image.getView(), "Galerie");
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();

		// turning the phone makes the screen anew, with a new picture page
		host.stack.get(host.stack.size() - 1).recreate();
		Activity turned = host.top();
		assertTrue(turned != screen && turned instanceof ArticleActivity);
		// The static currentImageEditFragment must no longer point to the picture page of the
		// destroyed screen.
		assertNotSame(image, ImageEditFragment.currentImageEditFragment);
	}

	@Test
	public void detailsOfferEachUnitOnceAfterThePicturePage() throws Exception {
		ArticleDetailFragment details = details("Milch");
		// The unit count is taken before visiting the picture page and must be the same after
		// returning to the details.
		int units = ((Spinner) details.getView().findViewById(R.id.articledetails_spinner_unit)).getAdapter().getCount();
		details.getView().findViewById(R.id.articledetails_picture).performClick();
		settle();
		back();
		assertTrue(page() instanceof ArticleDetailFragment);
		assertEquals(units, ((Spinner) details.getView().findViewById(R.id.articledetails_spinner_unit)).getAdapter().getCount());
	}

	@Test
	public void thePlusButtonCountsPast999() throws Exception {
		details("Milch");
		// 999 plus one must show as 1000, and swiping back stores 1000 in the list entry.
		field(R.id.articledetails_edit_amount).setText("999");
		page().getView().findViewById(R.id.articledetails_button_up).performClick();
		assertEquals("1000", field(R.id.articledetails_edit_amount).getText().toString());
		swipeBack();
		assertEquals(1000, entries(article("Milch")).get(0).amount, 0);
	}
}

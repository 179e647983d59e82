/*
 * Runs a two-way sync of shopping data with a server. startSync checks the running flag and the
 * WLAN-only setting, turns the local change history into XML, and starts a worker thread that runs
 * run(). run() posts that XML and reads the reply into answer. On success, or after an
 * IOException, it sends a message to the handler built in startSync. The handler parses the reply
 * and creates, updates or deletes local shopping list entries, articles, themes, theme-article
 * links, categories and suggestions. The static syncStatus and SyncHelper.syncIsRunning report the
 * outcome, and pending article images are then handed to ImageSender.
 */
package de.telnedor.besorger.sync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import de.telnedor.besorger.R;
import de.telnedor.besorger.ShoppingListNewActivity;
import de.telnedor.config.ConnectivityHelper;
import de.telnedor.models.Article;
import de.telnedor.models.BuyCategory;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.Category;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Vendor;
import de.telnedor.models.Vorschlag;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * run() reads xml, context, answer and handler, and only startSync sets them, so startSync must
 * fill these fields before the thread starts, which it does just before calling start.
 */
public class SyncNew implements Runnable {

	/**
	 * Status values set in this class: 1 while the request runs, 10 while image uploads are handed
	 * off, 0 after a finished sync without uploads, -1 on I/O failure, -2 on a rejected login, -4
	 * on parse or other errors, -6 on database errors, -15 when not in WLAN.
	 */
	public static int syncStatus;

	/**
	 * Filled line by line on the worker thread, each line followed by "\n", and read by the
	 * handler afterwards. On failure it is replaced by the bare marker "ioError", "loginError" or
	 * "Not in Wlan" with no newline, which the handler compares against exactly.
	 */
	StringBuffer answer;
	/**
	 * Built once on the calling thread in startSync, before the worker starts, and sent unchanged
	 * as the POST body.
	 */
	String xml;
	Context context;

	/**
	 * Created inside startSync, so its messages are handled on the thread that called startSync.
	 * The parsing and database writes therefore happen there rather than on the worker thread.
	 */
	Handler handler;

	/**
	 * Returns at once if a sync is already marked running, or if WLAN-only syncing is on and the
	 * device is not in WLAN. In the WLAN case the status becomes -15 and an activity caller is
	 * told through didSync. Otherwise the running flag is set before the thread starts, so a
	 * second call made in the meantime is turned away.
	 */
	public void startSync(final Context context) {
		if (SyncHelper.syncIsRunning) {
			System.out.println("ssync already running...");

			return;
		} else if (SettingsHelper.setting_sync_onlywlan && !ConnectivityHelper.isInWlan(context)) {
			syncStatus = -15;
			SyncHelper.syncIsRunning = false;

			if (context instanceof ShoppingListNewActivity) ((ShoppingListNewActivity) context).didSync("Not in Wlan");
			return;
		}

		SyncHelper.syncIsRunning = true;

		this.context = context;
		syncStatus = 1;

		// Der String Builder nimmt den komme weise von den URL entgegen
		answer = new StringBuffer();

		xml = DatabaseAccess.HistoryToXml(context);

		handler = new Handler() {

			public void handleMessage(Message msg) {

				// Used only for the picture file name under opType 7. "en" becomes "enus", and any
				// other value is used as it is.
				String lang = context.getString(R.string.lang);

				if (lang.equals("en"))
					lang = "enus";

				Article art = null;
				ShoppingList shl = null;

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Coalescing merges CDATA into the neighbouring text, so the first child of each
				// element holds its whole value and item(0) is enough to read it.
				factory.setCoalescing(true);
				// Stays 0 when the reply has no serverzeit element, and that 0 is then stored as
				// the last sync time.
				long serverzeit = 0;
				// Both flags go to setNeedDisplaySyncHint after the try, even when the sync failed
				// partway through.
				boolean neueMenge = false;
				boolean neueNotiz = false;

				try {
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputSource is = new InputSource(new StringReader(answer.toString()));
					// The error markers are not XML. Throwing SAXException sends them to the SAX
					// catch below, which maps "ioError" to -1 and "loginError" to -2.
					if (answer.toString().equals("ioError") || answer.toString().equals("loginError")) throw new SAXException();

					NodeList nl;
					// Articles to be marked for their image are collected here and handled only
					// after every record has been saved.
					ArrayList<Article> neuesBild = new ArrayList<Article>();
					
					nl = builder.parse(is).getChildNodes();

					// The document's first child is taken as the root element, and its children
					// are the records. Whitespace text nodes between them are named "#text" and
					// match none of the branches below.
					nl = nl.item(0).getChildNodes();

					for (int i = 0; i < nl.getLength(); i++) {

						String type = nl.item(i).getNodeName();

						if (type.equals("serverzeit")) {
							serverzeit = Long.parseLong(nl.item(i).getChildNodes().item(0).getNodeValue());
							System.out.println(serverzeit);
						}

						if (type.equals("shoppingListEntry")) {
							shl = new ShoppingList();
							// opType stays 0 when a record has no operationType element. 0 matches
							// no branch, so such a record is parsed but neither saved nor deleted.
							int opType = 0;
							NodeList nl2 = nl.item(i).getChildNodes();
							for (int j = 0; j < nl2.getLength(); j++) {
								if (nl2.item(j).getNodeName().equals("operationType")) {
									// Numeric fields have no null or format check. An empty
									// element or non-numeric text throws, ends the whole sync with
									// status -4, and leaves records already written in place.
									opType = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("id")) {
									shl.id = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("articleId")) {
									shl.articleId = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("name")) {
									Node no = nl2.item(j).getChildNodes().item(0);
									if (no != null) {
										String nv = no.getNodeValue();
										if (nv != null) {
											// Empty text and the literal strings "null" and
											// "(null)" leave name unset, so a placeholder from the
											// server never becomes a visible name.
											if (!nv.equals("") && !nv.equals("null") && !nv.equals("(null)")) {
												shl.name = nl2.item(j).getChildNodes().item(0).getNodeValue();
											}
										}
									}
								}
								if (nl2.item(j).getNodeName().equals("price")) {
									shl.price = Double.parseDouble(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("categoryId")) {
									shl.categoryId = Integer.parseInt(nl2.item(j).getChildNodes().item(0)
											.getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("unitId")) {
									shl.unitId = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("amount")) {
									double amount = Double.parseDouble(nl2.item(j).getChildNodes().item(0).getNodeValue());
									// In effect this is true when the incoming amount is neither 0
									// nor 1 and shl.amount is still 0 when the element is read.
									// For example, 2.5 on a fresh entry sets neueMenge, while 1
									// never does.
									if (amount != 0 && amount != 1 && (shl.amount == 0 || amount == 1)) {
										neueMenge = true;
									}
									shl.amount = amount;
								}
								if (nl2.item(j).getNodeName().equals("recipeId")) {
									shl.recipeId = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("note")) {
									Node no = nl2.item(j).getChildNodes().item(0);
									if (no != null) {
										String nv = no.getNodeValue();
										if (nv != null) {
											// An empty note is still stored, which clears the
											// note, but only a non-empty note sets neueNotiz.
											if (!nv.equals("null") && !nv.equals("(null)")) {
												if (!nv.equals("")) {
													neueNotiz = true;
												}
												shl.note = nv;
											}
										}
									}
								}
								if (nl2.item(j).getNodeName().equals("fromUserName")) {
									Node no = nl2.item(j).getChildNodes().item(0);
									if (no != null) {
										String nv = no.getNodeValue();
										if (nv != null) {
											if (!nv.equals("null") && !nv.equals("(null)")) {
												shl.fromUserName = nv;
											}
										}
									}
								}
								if (nl2.item(j).getNodeName().equals("store")) {
									Node no = nl2.item(j).getChildNodes().item(0);
									if (no != null) {
										String nv = no.getNodeValue();
										if (nv != null) {
											if (!nv.equals("null") && !nv.equals("(null)")) {
												shl.store = no.getNodeValue();
												// A store name not seen before is added as a Vendor,
												// so the vendor list grows with every new store
												// named in synced entries or articles.
												if (shl.store != null && shl.store.length() > 0) {
													if (!Vendor.isInList(context, shl.store)) {
														Vendor v = new Vendor();
														v.name = shl.store;
														v.insert(context);
													}
												}
											}
										}
									}
								}
								System.out.println("articleId: ");
							}
							DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
							Dao<ShoppingList, Integer> shldao = dh.getDao(ShoppingList.class);
							// The server's id is captured before createOrUpdate, so updateId can
							// set the row back to that id if saving changed shl.id. opType 1 and 2
							// are treated the same, as an upsert.
							int id = shl.id;
							if ((opType == 1 || opType == 2) && nl2 != null) {
								shldao.createOrUpdate(shl);
								shldao.updateId(shl, id);
							} else if (opType == 3) {
								// Eintraege, die schon im Wagen liegen, bleiben erhalten
								DeleteBuilder<ShoppingList, Integer> deletebuilder = shldao.deleteBuilder();
								// Deletion matches by id in the database rather than through the
								// parsed object.
								deletebuilder.where().eq("id", shl.id).and().eq("isInCart", 0);
								shldao.delete(deletebuilder.prepare());
							}
							System.out.println();
						} // shoppingListEntry
						if (type.equals("article")) {
							art = new Article();
							int opType = 0;
							NodeList nl2 = nl.item(i).getChildNodes();
							for (int j = 0; j < nl2.getLength(); j++) {
								if (nl2.item(j).getNodeName().equals("operationType")) {
									opType = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("id")) {
									art.id = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("name")) {
									Node no = nl2.item(j).getChildNodes().item(0);
									if (no != null) {
										String nv = no.getNodeValue();
										if (nv != null) {
											if (!nv.equals("") && !nv.equals("null") && !nv.equals("(null)")) {
												art.name = nl2.item(j).getChildNodes().item(0).getNodeValue();
											}
										}
									}
								}
								if (nl2.item(j).getNodeName().equals("price")) {
									art.price = Double.parseDouble(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("categoryId")) {
									art.category = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("unitId")) {
									art.unit = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("note")) {
									Node no = nl2.item(j).getChildNodes().item(0);
									if (no != null) {
										String nv = no.getNodeValue();
										if (nv != null) {

											if (!nv.equals("null") && !nv.equals("(null)")) {
												art.note = no.getNodeValue();
											}
										}
									}
								}
								if (nl2.item(j).getNodeName().equals("store")) {
									Node no = nl2.item(j).getChildNodes().item(0);
									if (no != null) {
										String nv = no.getNodeValue();
										if (nv != null) {
											if (!nv.equals("null") && !nv.equals("(null)")) {
												art.store = no.getNodeValue();
												if (art.store != null && art.store.length() > 0) {
													if (!Vendor.isInList(context, art.store)) {
														Vendor v = new Vendor();
														v.name = art.store;
														v.insert(context);
													}
												}
											}
										}
									}
								}

							}

							DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
							Dao<Article, Integer> artdao = dh.getDao(Article.class);
							int id = art.id;
							// Articles are saved only when the reply gave them a usable name, so a
							// nameless opType 1 or 2 article is skipped entirely.
							if ((opType == 1 || opType == 2) && art.name != null) {
								Article a = Article.getArticle(context, id);
								if (a != null) {
									// Den alten unsynced flag wiederherstellen.
									art.unsavedImage = a.unsavedImage;
								}

								artdao.createOrUpdate(art);
								artdao.updateId(art, id);
							} else if (opType == 3) {
								// Deletes by the parsed object, whose id is the only field certain
								// to be set.
								artdao.delete(art);
							} else if (opType == 6) {
								// fehlendes Bild nachladen
								neuesBild.add(art);
							} else if (opType == 7) {
								// veraltetes Bild loeschen
								File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
								// For example, article 42 with lang "de" maps to picture42de.jpg
								// in the app's external pictures directory. The result of delete
								// is ignored, so a missing file is not an error.
								String filename = storageDir.getAbsolutePath() + "/" + "picture" + art.id + lang
										+ ".jpg";
								File f = new File(filename);
								f.delete();
							}

							System.out.println();
						} // article
						if (type.equals("theme")) {
							BuyCategory buyc = new BuyCategory();
							int opType = 0;
							NodeList nl2 = nl.item(i).getChildNodes();
							for (int j = 0; j < nl2.getLength(); j++) {
								if (nl2.item(j).getNodeName().equals("operationType")) {
									opType = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("id")) {
									buyc.id = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("name")) {
									// Unlike the name fields above, this value is taken as it is,
									// with no filtering of "null" or empty text.
									buyc.name = nl2.item(j).getChildNodes().item(0).getNodeValue();
								}
							}
							DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
							Dao<BuyCategory, Integer> buycdao = dh.getDao(BuyCategory.class);
							int id = buyc.id;
							if ((opType == 1 || opType == 2)) {
								buycdao.createOrUpdate(buyc);
								buycdao.updateId(buyc, id);
							} else if (opType == 3) {
								buycdao.delete(buyc);
							}
							System.out.println();
						} // themes
						if (type.equals("buycategoryxarticle")) {
							BuyCategoryXArticle buyx = new BuyCategoryXArticle();
							int opType = 0;

							NodeList nl2 = nl.item(i).getChildNodes();
							for (int j = 0; j < nl2.getLength(); j++) {
								if (nl2.item(j).getNodeName().equals("operationType")) {
									opType = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("id")) {
									buyx.id = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("themaId")) {
									// themaId is stored as catid, the theme side of the link row.
									buyx.catid = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("articleId")) {
									buyx.articleid = Integer.parseInt(nl2.item(j).getChildNodes().item(0)
											.getNodeValue());
								}
							}
							DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
							Dao<BuyCategoryXArticle, Integer> buycdao = dh.getDao(BuyCategoryXArticle.class);
							int id = buyx.id;
							if ((opType == 1 || opType == 2)) {
								buycdao.createOrUpdate(buyx);
								buycdao.updateId(buyx, id);
							} else if (opType == 3) {
								buycdao.delete(buyx);
							}
							System.out.println();
						} // buycategoryxarticle

						if (type.equals("category")) {
							Category cat = new Category();
							int opType = 0;
							NodeList nl2 = nl.item(i).getChildNodes();
							for (int j = 0; j < nl2.getLength(); j++) {
								if (nl2.item(j).getNodeName().equals("operationType")) {
									opType = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("id")) {
									cat.setId(Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue()));
								}
								if (nl2.item(j).getNodeName().equals("name")) {
									cat.setName(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("farbe")) {
									// Farbe kommt entweder als "#RRGGBB" oder als Dezimalzahl
									String s = nl2.item(j).getChildNodes().item(0).getNodeValue();
									// "#00FF00" and "65280" both give 65280.
									if (s.startsWith("#"))
										cat.color = Integer.parseInt(s.substring(1), 16);
									else
										cat.color = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("ordering")) {
									cat.ordering = (Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue()));
								}
								if (nl2.item(j).getNodeName().equals("isdeleted")) {
									// hide or restore runs as soon as this element is read. At
									// that point cat holds only the fields that came before it in
									// the reply, and it is called before cat itself is saved
									// below.
									boolean deleted = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue()) != 0;
									cat.setDeleted(deleted);
									if (deleted) {
										cat.hide(context, true);
									} else {
										cat.restore(context, true);
									}
								}
							}
							DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
							Dao<Category, Integer> buycdao = dh.getDao(Category.class);
							int id = cat.getId();
							if ((opType == 1 || opType == 2)) {

								buycdao.createOrUpdate(cat);
								buycdao.updateId(cat, id);
							} else if (opType == 3) {
								buycdao.delete(cat);
							}
							System.out.println();
						} // category

						if (type.equals("suggestion")) { // vorschlag
							Vorschlag vorschlag = new Vorschlag();
							int opType = 0;
							NodeList nl2 = nl.item(i).getChildNodes();
							for (int j = 0; j < nl2.getLength(); j++) {
								if (nl2.item(j).getNodeName().equals("operationType")) {
									opType = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("id")) {
									vorschlag.id = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("vorschlag")) {
									// The vorschlag element is parsed as an integer, so
									// non-numeric text ends the sync with -4 like any other
									// numeric field.
									vorschlag.vorschlag = Integer.parseInt(nl2.item(j).getChildNodes().item(0).getNodeValue());
								}
								if (nl2.item(j).getNodeName().equals("articleId")) {
									vorschlag.articleid = Integer.parseInt(nl2.item(j).getChildNodes().item(0)
											.getNodeValue());
								}

							}
							DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
							Dao<Vorschlag, Integer> vorschlagdao = dh.getDao(Vorschlag.class);
							int id = vorschlag.id;
							if ((opType == 1 || opType == 2)) {
								vorschlagdao.createOrUpdate(vorschlag);
								vorschlagdao.updateId(vorschlag, id);
							} else if (opType == 3) {
								vorschlagdao.delete(vorschlag);
							}
						} // suggestion

					} // for loop
					
					// Runs after the loop, so every article in the reply is already saved when
					// setUploadImage is called on it with 3.
					for (int i=0; i<neuesBild.size(); i++) {
						neuesBild.get(i).setUploadImage(context, 3);
					}
					

					// These steps are reached only if every record was processed without an
					// exception. On any failure the history is kept for the next sync's XML, and
					// the last sync time is not advanced.
					SyncHelper.setNeedToSync(context, false);
					SyncHelper.setLastSyncNow(context, serverzeit);
					DatabaseAccess.clearHistory(context);
					
					// With pending uploads, syncIsRunning is left true and the status set to 10
					// while ImageSender takes over. Otherwise the sync finishes here with 0.
					List<Article> bilderUploads = DatabaseAccess.getArticlesWithUnsyncedImage(context);
					if (bilderUploads != null && bilderUploads.size()>0) {
						syncStatus = 10;
						new ImageSender(context).starteSendImage(bilderUploads);
					} else {
						SyncHelper.syncIsRunning = false;
						syncStatus = 0;						
					}

				} catch (ParserConfigurationException e) {
					// This catch and those below each clear the running flag and call didSync.
					// didSync is then called a second time at the end with the raw answer, so an
					// activity caller gets two callbacks on failure and one on success.
					SyncHelper.syncIsRunning = false;
					syncStatus = -4;

					e.printStackTrace();
					if (context instanceof ShoppingListNewActivity) ((ShoppingListNewActivity) context).didSync(e
							.getMessage());
				} catch (SAXException e) {
					SyncHelper.syncIsRunning = false;
					// "Not in Wlan" arrives here when run() found no WLAN and left that marker for
					// the parser to reject.
					if (answer.toString().equals("ioError"))
						syncStatus = -1;
					else if (answer.toString().equals("loginError"))
						syncStatus = -2;
					else if (answer.toString().equals("Not in Wlan"))
						syncStatus = -15;
					else
						syncStatus = -4;

					e.printStackTrace();
					if (context instanceof ShoppingListNewActivity) ((ShoppingListNewActivity) context)
							.didSync(e.getMessage() + answer);
				} catch (IOException e) {
					SyncHelper.syncIsRunning = false;
					syncStatus = -1;

					e.printStackTrace();
					if (context instanceof ShoppingListNewActivity) ((ShoppingListNewActivity) context)
							.didSync(e.getMessage());
				} catch (SQLException e) {
					SyncHelper.syncIsRunning = false;
					syncStatus = -6;

					e.printStackTrace();
					if (context instanceof ShoppingListNewActivity) ((ShoppingListNewActivity) context)
							.didSync(e.getMessage());
				} catch (Exception e) {
					SyncHelper.syncIsRunning = false;
					// Runtime errors from malformed records, such as NumberFormatException or
					// NullPointerException, end here with -4.
					syncStatus = -4;
					e.printStackTrace();
					if (context instanceof ShoppingListNewActivity) ((ShoppingListNewActivity) context)
							.didSync(e.getMessage());
				}

				// Runs after success and failure alike, using whatever the flags held when
				// processing stopped.
				SyncHelper.setNeedDisplaySyncHint(neueMenge, neueNotiz, context);

				if (context instanceof ShoppingListNewActivity) ((ShoppingListNewActivity) context).didSync(answer
						.toString());

			};
		};

		Thread t = new Thread(this);
		t.start();

	}

	@SuppressWarnings("unused")
	private void sendErrorLogToJulian(Exception ex, String answer) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		String stacktracestring = result.toString();

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "errors@mail.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Fehlerlog Besorger Sync");
		emailIntent.putExtra(Intent.EXTRA_TEXT, stacktracestring);

		FileOutputStream fos;
		try {
			fos = context.openFileOutput("answer.txt", Context.MODE_WORLD_READABLE);
			fos.write(answer.getBytes());
			fos.close();
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
					Uri.fromFile(context.getFileStreamPath("answer.txt")));

			context.startActivity(Intent.createChooser(emailIntent, "E-mail verschicken:"));
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "Fehler beim Senden des Fehlerlogs :(", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Runs on the worker thread and repeats the WLAN check right before the request. If that check
	 * fails, the request is skipped, but the handler is still notified with the "Not in Wlan"
	 * marker, which it turns into -15.
	 */
	public void run() {

		System.out.println(xml);
		try {

			if (SettingsHelper.setting_sync_onlywlan && !ConnectivityHelper.isInWlan(context)) {
				syncStatus = -15;
				SyncHelper.syncIsRunning = false;
				answer = new StringBuffer("Not in Wlan");
			} else {

				// The last sync time stored by an earlier successful handler run is sent as
				// lastsync, together with the GCM registration id as key.
				long tmplastsynctime = SyncHelper.getLastSync(context);

				final String regId = GCMRegistrar.getRegistrationId(context);		    

				String URL2 = "http://sync.example/besorger_sync_neu";

				String lang = context.getString(R.string.lang);

				// "en" selects the _enus script, "engb" the _engb script, and every other language
				// the base script name.
				if (lang.equals("en")) {
					URL2 += "_enus";
				} else if (lang.equals("engb")) {
					URL2 += "_engb";
				}
				// Query values are appended exactly as the helpers return them. Only the POST body
				// below is URL-encoded.
				URL2 += ".php" + "?email=" + SettingsHelper.getUTF8Username() + "&key=" + regId
						+ "&passwort=" + SettingsHelper.getPWSha512() + "&lastsync=" + tmplastsynctime;

				URL url = new URL(URL2);
				// Jetzt wird die Verbindung opened und in conn gespeichert.
				URLConnection conn = url.openConnection();
				// Jetzt setzen wir das Output auf true
				conn.setDoOutput(true);
				// Jetzt holen wir uns einen OutputStream Writer
				OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());

				// Jetzt schreiben wir unsere benötigten Werte als POST an den
				// Writer; "<" und ">" stehen im XML als %26lt; und %26gt; (createXmlTag), sie und "&" werden zu
				// XML-Entities, und das XML wird als Formularwert kodiert, damit auch "+" und "%" unverändert ankommen
				writer.write("xmllist=" + URLEncoder.encode(xml.replace("&", "&amp;").replace("%26lt;", "&lt;").replace("%26gt;", "&gt;"), "UTF-8"));
				
				// The flush pushes the body out before getResponseCode sends the request and reads
				// the status.
				writer.flush();

				// the server refuses a wrong login with HTTP 403
				if (((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
					throw new IOException("loginError");

				// Eine neue BufferedReader um die Antwort Seite lesen zu
				// können, wird initialisiert
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				// Each reply line is stored with "\n", so the reply's own line terminators are
				// normalized before parsing.
				String line = null;
				// Man steigt aus der Schleife raus sobald die Antwort Seite
				// komplett ausgelesen wurde.
				while ((line = reader.readLine()) != null) {
					// String schreiben
					System.out.println(line);
					// und rein in den StringBuffer
					answer.append(line + "\n");
				}
				// der Writer und Reader werden geschlossen da sie nicht mehr
				// benötigt werden.
				writer.close();
				// Both streams are closed only on the normal path. After an exception they are
				// left to the catch below.
				reader.close();

				// Das handler.sendEmptyMessage ruft den Handler auf und
				// started dort die Methode handlemessage
			}
			// Reached both after a completed request and on the WLAN branch, so the handler always
			// finishes the sync and clears the running flag.
			handler.sendEmptyMessage(0);

		} catch (IOException e) {
			// This -1 is overwritten by the handler, which maps the marker to -1 or -2.
			syncStatus = -1;

			// Only the 403 check above throws an IOException whose message is exactly
			// "loginError". Any other I/O failure becomes "ioError".
			answer = new StringBuffer("loginError".equals(e.getMessage()) ? "loginError" : "ioError");
			// wenn es hier zu einem Fehler kommt wird eine Fehlermeldung
			// geschrieben
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}

	}
}

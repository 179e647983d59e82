/*
 * Runs a two-way sync of the local shopping list with a remote server. A Handler timer started by
 * startSyncTimer checks every timerduration milliseconds and, when sync is enabled and SyncHelper
 * reports pending changes, runs startSync on a worker thread. startSync fetches the server time
 * and posts every not-in-cart ShoppingList row as URL-encoded XML. It then applies the server's
 * answer: deletions, inserts or updates of rows, and matching Article entries. Static fields share
 * state across threads: syncStatus reports progress, syncIsRunning blocks overlapping runs,
 * needToRefreshShoppinglist asks the UI to reload, and shoppingArticles caches local rows for
 * matching.
 */
package de.telnedor.besorger.sync;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.config.AnalyticsHelper;
import de.telnedor.models.Article;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SyncMainHandler {
	/**
	 * Progress code: 1 at start, 2 once the server answered, 3 on success; each failing step
	 * leaves its own negative value.
	 */
	public static int syncStatus;
	/**
	 * Local not-in-cart rows keyed by article id, rebuilt by loadShoppingArticle; a later row with
	 * the same id replaces an earlier one.
	 */
	private static HashMap<Integer, ShoppingList> shoppingArticles = new HashMap<Integer, ShoppingList>();
	/**
	 * Poll interval in milliseconds, here 5000.
	 */
	public static int timerduration = 1000 * 5;
	public static Boolean needToRefreshShoppinglist = false;
	static Handler handler;
	static Activity act;
	static Runnable myrunabble;
	
	/**
	 * Set by startSync and cleared on its way out, so timer ticks and direct calls skip a sync
	 * while one is in progress.
	 */
	static Boolean syncIsRunning = false; 

	/**
	 * Must run on a thread with a Looper, since new Handler() binds to the calling thread. A
	 * second call while the handler exists posts nothing, but replaces myrunabble, which the
	 * pending tick reposts.
	 */
	public static void startSyncTimer(final Activity activity) {
		act = activity;
		myrunabble = new Runnable() {
			public void run() {
				// With sync switched off the runnable does not repost itself, and the loop only
				// restarts after stopSyncTimer clears handler and startSyncTimer is called again.
				if (SettingsHelper.setting_bSync) {
					if (SyncHelper.getNeedToSync(activity) && !syncIsRunning) {
						// The network work runs off the Handler's thread, so the tick below is
						// reposted whether or not a sync started.
						Thread t = new Thread(new Runnable() {
							
							public void run() {
								Log.d("mysync","SETNEETTOSYNC TRUE");
								// Cleared before syncing so that changes made during the sync set
								// the flag again and trigger another run.
								SyncHelper.setNeedToSync(activity, false);
								startSync(act);
								syncIsRunning = false;
							}
						});
						t.start();
						
					}
					handler.postDelayed(myrunabble, timerduration);
				}

			}
		};

		// Only the first call, or the first after stopSyncTimer, creates the handler and fires the
		// first tick immediately.
		if (handler == null) {
			handler = new Handler();
			handler.postDelayed(myrunabble, 0);

		}

	}

	/**
	 * Drops the handler as well, so a later startSyncTimer starts a fresh loop.
	 */
	public static void stopSyncTimer() {
		if (handler != null && myrunabble != null) {
			handler.removeCallbacks(myrunabble);
			handler = null;
		}
	}

	/**
	 * Returns -1 only when the server time could not be fetched; every other outcome, failures
	 * included, returns 0, so callers read syncStatus for the result.
	 */
	public static int startSync(Activity activity) {
		if(syncIsRunning) {
			return 0;
		}
		
		syncIsRunning = true;
		SyncHelper.setNeedToSync(activity, false);
		SettingsHelper.pushFromServer = false;
		SettingsHelper.setSettings(activity);
		syncStatus = 1;
		Log.d("mysync", "startSync: ");
		DatabaseHelper databaseHelper = DatabaseHelper
				.createDatabaseHelper(activity);
		try {
			SyncMainHandler.needToRefreshShoppinglist = true;
			// A result of 0 is TimeXMLParser's failure value.
			long currentserverzeit = TimeXMLParser.getServerTime();
			if (currentserverzeit == 0) {
				syncStatus = -1;
				SyncMainHandler.needToRefreshShoppinglist = true;
				syncIsRunning = false;
				return -1;
			}
			// The previous sync time is kept to send as lastsync and to restore if the exchange
			// fails; the stored value is advanced to the server time up front.
			long tmplastsynctime = SyncHelper.getLastSync(activity);
			SyncHelper.setLastSyncNow(activity, currentserverzeit);

			loadShoppingArticle(activity);
			Dao<ShoppingList, Integer> articleDao = databaseHelper
					.getDao(ShoppingList.class);

			// XML zusammenbauen...
			QueryBuilder<ShoppingList, Integer> queryBuilder = articleDao
					.queryBuilder();
			queryBuilder.where().eq("isInCart", 0);
			List<ShoppingList> artsToSend = articleDao.query(queryBuilder
					.prepare());
			Log.d("mysync", "COUNT artsToSend:" + artsToSend.size());
			int idx = 0;
			String xmlstring = "<shoppinglist>";
			for (ShoppingList art : artsToSend) {
				xmlstring += "<shoppinglistitem>";
				xmlstring += "<articleid>" + art.getArticleId() + "</articleid>";
				// Text fields are HTML-escaped so characters such as < or & do not break the XML;
				// a null name is sent as the text null.
				xmlstring += "<name>" + TextUtils.htmlEncode(String.valueOf(art.getName())) + "</name>";
				Log.d("mysync", idx++ + " - " + art.getName());
				xmlstring += "<price>" + art.getPrice() + "</price>";
				xmlstring += "<categoryid>" + art.getCategoryId()
						+ "</categoryid>";
				xmlstring += "<unitid>" + art.getUnitId() + "</unitid>";
				xmlstring += "<amount>" + art.getAmount() + "</amount>";
				if (art.note == null) {
					xmlstring += "<note></note>";
				} else {
					xmlstring += "<note>" + TextUtils.htmlEncode(art.getNote()) + "</note>";
				}
				if (art.getFromUserName() == null) {
					xmlstring += "<fromUserName></fromUserName>";
				} else {
					xmlstring += "<fromUserName>" + TextUtils.htmlEncode(art.getFromUserName())
							+ "</fromUserName>";
				}
				xmlstring += "<recipeid>" + art.getRecipeId() + "</recipeid>";
				xmlstring += "<created>" + art.created + "</created>";
				xmlstring += "<modified>" + art.modified + "</modified>";
				// A store holding the literal text null is sent empty.
				if (art.getStore() == null
						|| art.getStore().trim().equals("null")) {
					xmlstring += "<store></store>";
				} else {
					xmlstring += "<store>" + TextUtils.htmlEncode(art.getStore()) + "</store>";
				}
				xmlstring += "</shoppinglistitem>";

			}

			xmlstring += "</shoppinglist>";
			// Doubling percent signs makes the following String.format treat them as literal and
			// turn them back, so "50% off" becomes "50%% off" and then "50% off" again;
			// backslashes are removed.
			xmlstring = xmlstring.replace("%", "%%").replace("\\", "");

			xmlstring = String.format(xmlstring, "UTF8");

			// The XML travels in the POST body as form field xmllist; URLEncoder form-encodes it,
			// e.g. a space becomes +.
			xmlstring = "xmllist=" + URLEncoder.encode(xmlstring, "UTF8");
			Log.d("mysync", xmlstring);

			try {
				AnalyticsHelper.trackEvent("Anfrage",
						"PI_Einkaufsliste_Versenden", "Liste_senden", 0,
						activity);
				// The GCM registration id goes in the key parameter, next to the credentials, the
				// previous server sync time and the device clock.
				String regid = GCMRegistrar.getRegistrationId(activity);
				String URL2 = "http://sync.kitchen.example/benutzer_sync2.php?email="
						+ SettingsHelper.getUTF8Username()
						+ "&key="
						+ regid
						+ "&passwort="
						+ SettingsHelper.getPWSha512()
						+ "&lastsync="
						+ tmplastsynctime
						+ "&currtime="
						+ Calendar.getInstance().getTimeInMillis();

				URL url = new URL(URL2);
				// credentials stay out of the log
				Log.d("mysync", "SYNCURL: " + url.getPath());
				URLConnection conn = url.openConnection();
				// Enabling output makes the connection send the written body as a POST.
				conn.setDoOutput(true);
				OutputStreamWriter writer = new OutputStreamWriter(
						conn.getOutputStream());

				// write parameters
				writer.write(xmlstring);
				writer.flush();

				// Get the response
				StringBuffer answer = new StringBuffer();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					answer.append(line + "\n");
					Log.d("mysync", line);
				}
				writer.close();
				reader.close();
				// Marks that an answer arrived; the catch below uses it to tell a processing
				// failure from a transfer failure.
				syncStatus = 2;

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// no DOCTYPE (and so no external entities) in the server answer
				try {
					// If the parser rejects the feature, parsing continues with the factory
					// defaults.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// parser does not support the feature
				}

				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(answer.toString()));
				Document doc = db.parse(is);
				// An empty fehlercode element sets -3 and throws; a missing one fails with a
				// NullPointerException, which the catch turns into -6.
				NodeList nodeLst = doc.getElementsByTagName("fehlercode");
				Element fstElmnt = (Element) nodeLst.item(0);
				NodeList fstNm = fstElmnt.getChildNodes();
				if (fstNm.item(0) == null) {
					syncStatus = -3;
					throw new Exception("doof");
				}
				int fehlercode = Integer.parseInt(fstNm.item(0).getNodeValue());
				// Any nonzero code fails the sync: 4 is reported as -4, others as -2, and the
				// catch keeps that value because it only rewrites 1 or 2.
				if (fehlercode != 0) {
					if (fehlercode == 4)
						syncStatus = -4;
					else
						syncStatus = -2;
					throw new Exception("Fehler vom Server...");
				}
				// Verarbeitung

				DatabaseHelper databaseHelper3 = DatabaseHelper
						.createDatabaseHelper(activity);

				Dao<ShoppingList, Integer> articleDao3 = databaseHelper3
						.getDao(ShoppingList.class);
				
				// Reloaded so matching sees the rows as they are after the request.
				loadShoppingArticle(activity);
				DeleteXMLParser deleteParser = new DeleteXMLParser();

				List<Integer> deleteId = new ArrayList<Integer>();
				deleteId.addAll(deleteParser.loadShoppingList(doc));
				for (Integer delint : deleteId) {
					ShoppingList shl = shoppingArticles.get(delint);
					// Ids with no local row, and id 0, are ignored.
					if(shl != null && delint!=0) {
						needToRefreshShoppinglist = true;
						articleDao3.delete(shl);
					}
					
				}

				Dao<Article, Integer> articleDao2 = databaseHelper3
						.getDao(Article.class);
				SyncHandler handler = new SyncHandler();
				List<ShoppingList> shoppinglists = new ArrayList<ShoppingList>();
				shoppinglists.addAll(handler.loadShoppingList(doc));
				for (ShoppingList slist : shoppinglists) {
					try {
						Log.d("mysync", "SIZE" + shoppingArticles.size());
						// Matched by articleId: unknown items are inserted, known ones get every
						// synced field overwritten except isInCart and fromUserName.
						ShoppingList shl = shoppingArticles.get(slist.articleId);
						Log.d("mysync", "DA" + shl);
						if (shl == null) {
							articleDao3.create(slist);
							needToRefreshShoppinglist = true;
						} else {
							needToRefreshShoppinglist = true;
							shl.amount = slist.amount;
							shl.articleId = slist.articleId;
							shl.name = slist.name;
							shl.price = slist.price;
							shl.categoryId = slist.categoryId;
							shl.unitId = slist.unitId;
							shl.note = slist.note;
							shl.store = slist.store;
							shl.recipeId = slist.recipeId;
							shl.created = slist.created;
							shl.modified = slist.modified;

							
							articleDao3.update(shl);
						}

						// Only plain catalog items (positive article id, no recipe, no sender
						// name) are mirrored into the Article table.
						if (slist.getArticleId() > 0 && slist.getRecipeId()==0
								&& (slist.getFromUserName()==null || slist.getFromUserName().trim().equals("")) ) {

							Article article = articleDao2.queryForId(slist.articleId);
							boolean isNew = false;
							if (article == null) {
								isNew = true;
								article = new Article();
							}
							article.category = slist.categoryId;
							article.name = slist.name;
							article.note = slist.note;
							article.price = slist.price;
							article.setStore(slist.store);
							article.unit = slist.unitId;

							if (isNew) {
								articleDao2.create(article);
								// create assigns its own id, so updateId moves the new row to the
								// server's article id to keep both tables keyed alike.
								articleDao2.updateId(article,
										slist.articleId);
							} else {
								articleDao2.update(article);
							}
						}

					} catch (Exception e) {
						// A failing item is logged and skipped so the remaining items still apply.
						Log.d("mysync", "MSG " + e.getMessage());
					}

				}

				// The answer's time element becomes the new last-sync time; an empty element
				// stores 0.
				long serverzeit = 0;
				NodeList timeNodes = doc.getElementsByTagName("time");
				NodeList timeChildren = ((Element) timeNodes.item(0)).getChildNodes();
				if (timeChildren.item(0) != null) {
					serverzeit = Long.parseLong(timeChildren.item(0).getNodeValue());
				}
				SyncHelper.setLastSyncNow(activity, serverzeit);
				// Alles auf OK setzen, was geändert wurde....
				String updatestatus = "UPDATE ShoppingList set  modified = "
						+ (serverzeit + 1)
						+ " WHERE isInCart = 0 AND modified < "
						+ (serverzeit - 1)
						+ " AND modified >" + currentserverzeit;

				// Rows edited during the exchange get a modified time just past the server's, e.g.
				// start 1000 and answer 1010 move rows modified 1001 to 1008 to 1011; any hit
				// flags another sync.
				int iupstatus = articleDao3.updateRaw(updatestatus);
				if (iupstatus > 0) {
					SyncHelper.setNeedToSync(activity, true);

				}
				Log.d("bsg", "ANZAHL: " + iupstatus + " QUERY: " + updatestatus);
				syncStatus = 3;

				SyncMainHandler.needToRefreshShoppinglist = true;
			} catch (Exception ex) {
				// Restoring the previous last-sync time makes the next run send the same lastsync
				// again.
				if (syncStatus == 2)
					syncStatus = -6;
				else if(syncStatus == 1)
					syncStatus = -7;
				SyncHelper.setLastSyncNow(activity, tmplastsynctime);
				SyncMainHandler.needToRefreshShoppinglist = true;
				ex.printStackTrace();
			}

		} catch (Exception e) {
			// Reached for database or encoding errors before the request, leaving syncStatus at 1.
			SyncMainHandler.needToRefreshShoppinglist = true;
			e.printStackTrace();
		}
		SyncMainHandler.needToRefreshShoppinglist = true;

		syncIsRunning = false;

		return 0;
	}

	/**
	 * Rebuilds shoppingArticles from all rows not in the cart, marking each as already stored; a
	 * query error leaves the map empty.
	 */
	private static void loadShoppingArticle(Context context) {
		DatabaseHelper databaseHelper = DatabaseHelper
				.createDatabaseHelper(context);
		shoppingArticles.clear();
		List<ShoppingList> tmpshoppinglist = new ArrayList<ShoppingList>();
		tmpshoppinglist.clear();
		try {
			Dao<ShoppingList, Integer> articleDao2 = databaseHelper
					.getDao(ShoppingList.class);
			List<ShoppingList> shoppingList = articleDao2.queryForAll();
			tmpshoppinglist.addAll(shoppingList);
			for (ShoppingList tmp : tmpshoppinglist) {
				if (tmp.isInCart() == 0) {
					tmp.setInDb(true);
					shoppingArticles.put(tmp.getArticleId(), tmp);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

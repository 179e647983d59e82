/*
 * Downloads a sync status XML document from the given URL and reads its version, error code and
 * status values along with its article, shopping-list and receiver entries. It then merges the
 * articles and shopping-list entries into the local ORMLite database. After the entries are stored
 * locally, it asks the server to empty its list on a background thread. Depending on the status,
 * it either adopts the server's version or uploads local articles newer than it. loadStatus drives
 * everything; the two private loaders fill id-keyed maps that the merge steps consult, and all
 * results live in instance fields that persist between calls.
 */
package de.telnedor.interfaces;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.besorger.sync.SyncMainHandler;
import de.telnedor.config.AnalyticsHelper;
import de.telnedor.models.Article;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StatusRequestHandler {
	
	/**
	 * Articles parsed from the response, in document order; they are later written to the
	 * database, and ClearList empties only this list.
	 */
	public List<Article> articles = new ArrayList<Article>();
	private List<ShoppingList> shoppingslist = new ArrayList<ShoppingList>();
	/**
	 * Receiver entries parsed from ritem elements; loadStatus returns this same list object, so
	 * repeated calls on one instance keep appending to it.
	 */
	public List<ReciveList> recivelists = new ArrayList<ReciveList>();
	private int fehlercode = 0;
	/**
	 * 0 means the server version is adopted, 1 means local articles are uploaded, and -1 is set
	 * when the download or parse fails; an empty status element keeps the previous value.
	 */
	private int status     = 0;
	/**
	 * Used twice: saved as the sync version when status is 0, and as the exclusive lower bound of
	 * the upload query when status is 1.
	 */
	private int serverversion =0;
	/**
	 * Filled by loadCurrentArticles and keyed by article id; it decides update versus create for
	 * articles and whether a shopping entry's article is known.
	 */
	private HashMap<Integer, Article> articlesInDb = new HashMap<Integer, Article>();
	/**
	 * Keyed by articleId and holding only rows not in the cart; if several rows share an
	 * articleId, the last one loaded replaces the others.
	 */
	private HashMap<Integer, ShoppingList> shoppinglistInDb = new HashMap<Integer, ShoppingList>();

	String TAG = "StatusRequestHandler";
	/**
	 * Only the article list is emptied; the shopping entries, receiver entries and both lookup
	 * maps keep their content across calls on the same instance.
	 */
	public void ClearList() {
		articles.clear();
	}
	
	/**
	 * Runs in fixed order: parse the response, store articles, store shopping entries, then start
	 * the clear-list thread, then handle the version or upload. Database work runs even after a
	 * parse failure, using whatever entries were parsed before it.
	 */
	public List<ReciveList> loadStatus(String urlstr,final Context context) {
		Log.d(TAG, "START " + SettingsHelper.getSyncVersionWithoutInc(context));
		// These static flags are set before any network access, so they are raised even if the
		// download fails.
		SyncMainHandler.syncStatus = 1;
		SyncMainHandler.needToRefreshShoppinglist = true;


		InputStream is =null;
		try {
			URL url = new URL(urlstr);
			is = url.openStream();  // throws an IOException
			// The whole response is buffered as text, one newline per line, before parsing, so the
			// parser never reads from the network stream.
			StringBuffer answer = new StringBuffer();
			BufferedReader reader = new BufferedReader
					(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
			answer.append(line + "\n");
			}
			reader.close();
			
			// getBytes without an argument re-encodes the text with the platform default charset
			// before it is handed to the XML reader.
			ByteArrayInputStream answerbytes = new ByteArrayInputStream(answer.toString().getBytes());
			Document doc = Utils.readXml(answerbytes);
			// normalize text representation
			doc.getDocumentElement().normalize();
			
			// Only the first dbversion element is read; if the element is missing, item(0) is null
			// and the resulting exception jumps to the catch with status -1.
			NodeList dbvnodelist = doc.getElementsByTagName("dbversion");
			NodeList dbnode = dbvnodelist.item(0).getChildNodes();
			if(dbnode.getLength()>0)
				serverversion = Integer.parseInt(dbnode.item(0).getNodeValue());
			Log.d(TAG, "dbversion:" + dbnode.item(0).getNodeValue());

			dbvnodelist = doc.getElementsByTagName("fehlercode");
			dbnode = dbvnodelist.item(0).getChildNodes();
			if(dbnode.getLength()>0)
				fehlercode = Integer.parseInt(dbnode.item(0).getNodeValue());
			Log.d(TAG, "fehlercode:" + dbnode.item(0).getNodeValue());

			
			dbvnodelist = doc.getElementsByTagName("status");
			dbnode = dbvnodelist.item(0).getChildNodes();
			if(dbnode.getLength()>0)
				status = Integer.parseInt(dbnode.item(0).getNodeValue());
			Log.d(TAG, "status:" + dbnode.item(0).getNodeValue());
			
			
			
					
			// Get artikel from the server response
			NodeList nodeLst = doc.getElementsByTagName("artikel");
			// Each child tag is read from the first matching descendant of the artikel element; if
			// a required child tag is absent, item(0) is null, and that ends the whole parse
			// through the catch below.
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);
				
				// Only element nodes become articles; other node types in the list are skipped.
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					
					Article newArt = new Article();
					Element fstElmnt = (Element) fstNode;
					
					
					NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("artikelid");
					NodeList fstNm = fstNmElmntLst.item(0).getChildNodes();
					// An empty artikelid element leaves the Article's default id in place instead
					// of failing.
					if(fstNm.item(0)!=null)
						newArt.setId(Integer.parseInt(fstNm.item(0).getNodeValue().trim()));
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("name");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newArt.setName(fstNm.item(0).getNodeValue().trim());
					}
					fstNmElmntLst = fstElmnt.getElementsByTagName("haendler");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newArt.setStore(fstNm.item(0).getNodeValue().trim());
					}
					fstNmElmntLst = fstElmnt.getElementsByTagName("preis");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newArt.setPrice(Double.parseDouble(fstNm.item(0).getNodeValue().trim()));
					}
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("kategorie");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newArt.setCategory(Integer.parseInt(fstNm.item(0).getNodeValue().trim()));
					}
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("einheit");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newArt.setUnit(Integer.parseInt(fstNm.item(0).getNodeValue().trim()));
					}
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("notiz");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newArt.setNote(fstNm.item(0).getNodeValue().trim());
					}
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("geloescht");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null){
							// Only the exact text "0" means not deleted; any other text, such as
							// "1" or "2", marks the article deleted.
							if(fstNm.item(0).getNodeValue().trim().equals("0"))
								newArt.setDeleted(false);
							else
								newArt.setDeleted(true);
						}
					}


					fstNmElmntLst = fstElmnt.getElementsByTagName("version");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newArt.setVersion(Integer.parseInt(fstNm.item(0).getNodeValue().trim()));
					}
					articles.add(newArt);
				}
			}
			// get shoppinglist
			nodeLst = doc.getElementsByTagName("sleitem");
			// Shopping-list entries follow the same rules as articles: the first matching
			// descendant is read, empty tags keep defaults, and a missing tag aborts the parse.
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);
				
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					
					ShoppingList newSLE = new ShoppingList();
					Element fstElmnt = (Element) fstNode;
					
					
					NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("sleartikelid");
					NodeList fstNm = fstNmElmntLst.item(0).getChildNodes();
					if(fstNm.item(0)!=null)
						newSLE.setArticleId(Integer.parseInt(fstNm.item(0).getNodeValue().trim()));
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("slename");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newSLE.setName(fstNm.item(0).getNodeValue().trim());
					}
					fstNmElmntLst = fstElmnt.getElementsByTagName("slepreis");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newSLE.setPrice(Double.parseDouble(fstNm.item(0).getNodeValue().trim()));
					}
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("slekategorieid");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newSLE.setCategoryId(Integer.parseInt(fstNm.item(0).getNodeValue().trim()));
					}
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("sleeinheitid");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newSLE.setUnitId(Integer.parseInt(fstNm.item(0).getNodeValue().trim()));
					}
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("slemenge");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newSLE.setAmount(Double.parseDouble(fstNm.item(0).getNodeValue().trim()));
					}
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("slenotiz");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newSLE.setNote(fstNm.item(0).getNodeValue().trim());
					}
					
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("sleladen");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newSLE.setStore(fstNm.item(0).getNodeValue().trim());
					}
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("slerezeptid");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newSLE.setRecipeId(Integer.parseInt(fstNm.item(0).getNodeValue().trim()));
					}
					
					shoppingslist.add(newSLE);
				}
			}
			// get recivelists
			nodeLst = doc.getElementsByTagName("ritem");
			// Receiver entries carry a nick, an email and an id; rnick is required in the same way
			// as artikelid above.
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);
				
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					
					ReciveList newRL = new ReciveList();
					Element fstElmnt = (Element) fstNode;
					
					
					NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("rnick");
					NodeList fstNm = fstNmElmntLst.item(0).getChildNodes();
					if(fstNm.item(0)!=null)
						newRL.nick = fstNm.item(0).getNodeValue().trim();
					
					fstNmElmntLst = fstElmnt.getElementsByTagName("remail");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newRL.email = fstNm.item(0).getNodeValue().trim();
					}
					fstNmElmntLst = fstElmnt.getElementsByTagName("rid");
					if(fstNmElmntLst!=null){
						fstNm = fstNmElmntLst.item(0).getChildNodes();
						if(fstNm.item(0)!=null)
							newRL.id = Integer.parseInt(fstNm.item(0).getNodeValue().trim());
					}
					
					recivelists.add(newRL);
				}
			}
			
			
		} 
		catch (Exception e1) {		
			// Antwort nicht vollständig gelesen: weder Serverversion übernehmen noch hochladen
			status = -1;
			// Entries parsed before the failure stay in the lists. For example, if three articles
			// parse and the fourth throws, those three are still stored below.
			e1.printStackTrace();		
		}  
		finally {
			// Closing here covers the exception path; on success the reader has already closed the
			// underlying stream.
			if (is != null) { 
				try {
					is.close();
					is = null;
				} catch (IOException e) {

				}
			}
		}
		
		
			DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
			
			
			// The lookup map is only needed when there are articles to merge; if the list is
			// empty, the loop below does nothing.
			if(articles.size()>0){

				loadCurrentArticles(context);
			}

			
			try{
				Dao<Article, Integer> articleDao = dh.getDao(Article.class);




				for(Article art : articles){

					if(articlesInDb.get(art.id) != null){
						articleDao.update(art);
					}
					else{
						// The server id, for example 42, is saved before create, because create
						// may change the id field; updateId then sets the stored row's id back to
						// 42.
						int artid = art.id;
						articleDao.create(art);
						articleDao.updateId(art, artid);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			
			
			
			// die Liste auf dem Server wird erst geleert, wenn alle Einträge lokal gespeichert sind
			Thread leeren = null;
			if(shoppingslist.size()>0){
				// Both maps are reloaded here, so articles written just above count as known when
				// shopping entries are matched.
				loadCurrentArticles(context);
				loadCurrentShoppingList(context);
				
				// The thread is only created here; it is started after the storing loop completes,
				// so an exception in that loop leaves the server list untouched.
				leeren = new Thread(new Runnable() {
					public void run() {
						// The request sends the URL-encoded username and the password hash as
						// query parameters; the response is ignored and errors are only printed.
						HttpClient hc = new DefaultHttpClient();
						try {
							   AnalyticsHelper.trackEvent("Anfrage", "PI_Eigene_Liste_abrufen", "Sync", 0, context);

							String user = URLEncoder.encode(
									SettingsHelper.setting_sUsername, "UTF8");
							
							String URLPostUpdatePWD = "http://app.shopsync.example/benutzer_einkaufsliste_leeren.php?email=" + user
									+ "&passwort=" + SettingsHelper.getPWSha512();
							HttpGet post = new HttpGet(URLPostUpdatePWD);
							hc.execute(post);
						} catch (Exception e) {
							e.printStackTrace();
						}			        		  					
					}
				});						





			}
			
			try{
				Dao<ShoppingList, Integer> shoppinglistDao = dh.getDao(ShoppingList.class);
				ShoppingList tmp;
				ShoppingList sle;
				int i = 0;
				// For example, an open local entry for article 7 with amount 2, matching in
				// category and unit, plus an incoming amount of 3, becomes one row with amount 5.
				// If the category or unit differs, a new row with articleId 0 is created.
				while(i < shoppingslist.size()){
					sle= shoppingslist.get(i);

					if(articlesInDb.get(sle.getArticleId()) != null){	          		
						tmp = shoppinglistInDb.get(sle.getArticleId());
						if (tmp!=null) {
							if (tmp.getCategoryId()==sle.getCategoryId() && sle.getUnitId()==tmp.getUnitId()) {


								// The text fields are passed as bind arguments in the order store,
								// note, name, matching the three question marks. The numbers are
								// written into the SQL text.
								String update = "UPDATE ShoppingList set ";
								update += "price = "+sle.getPrice()+", ";
								update += "unitId = "+sle.getUnitId()+", ";
								update += "store = ?, ";
								update += "note = ?, ";
								update += "name = ?, ";


								Double amount_save = sle.getAmount() + tmp.getAmount();
								update += "amount = "+amount_save+ ", ";


								update += "categoryId = "+sle.getCategoryId();
								update += " WHERE ";
								update += "isInCart = 0 AND ";
								// The WHERE clause matches every not-in-cart row with this
								// articleId, not only the row held in the map.
								update += "articleId = "+sle.getArticleId();

								shoppinglistDao.updateRaw(update, sle.getStore(), sle.getNote(), sle.getName());
							} else {
								//es wird ein neuer eintrag auf der einkaufsliste benötigt. hierzu wird die artikelid auf 0 gesetzt und ein neuer eintrag erstellt.
								sle.setArticleId(0);
								shoppinglistDao.create(sle);
							}


						} else {
							// The article is known but has no open entry, so the entry is stored
							// with its article id unchanged.
							shoppinglistDao.create(sle);
						}
					} else {
						// The article is unknown locally, so the entry is stored with articleId 0
						// and is not linked to any article.
						sle.setArticleId(0);
						shoppinglistDao.create(sle);
					}
					i++;
				}
				if (leeren != null)
					leeren.start();
			}catch(Exception e){
				e.printStackTrace();
			}

		// When status is -1 after a failed parse, neither branch runs, so the stored sync version
		// stays unchanged.
		if(status == 0) {
			// es sind keine artikel hochzuladen - die version des servers übernehmen
			SettingsHelper.setSyncVersion(serverversion,context);
			
			
			SettingsHelper.setNeedToIncSyncVersion(true,context);
		} else
		if (status == 1) { // es liegen Artikel vor, die hochgeladen werden müssen
			
			Log.d(TAG, "UPLOAD Articles ab: " + serverversion);
		// hier die Lokal veränderten daten auch senden.
		// alle artikel mit einer versionsnummer die größer als serverversion ist
			
			

			
			
			
		List<Article> artsToSend=null;
		
		try {
			
			Dao<Article, Integer> articleDao =dh.getDao(Article.class);
			QueryBuilder<Article, Integer> queryBuilder =	articleDao.queryBuilder(); 
			// With serverversion 10, articles with versions 11 and 12 are selected, and version 10
			// is not.
			queryBuilder.where().gt("version", serverversion); 

			artsToSend = articleDao.query(queryBuilder.prepare());
		
			Log.d(TAG, "COUNT artsToSend:" + artsToSend.size());
			if (artsToSend.size() > 0) {	
				// The XML is built by concatenation; text fields are HTML-encoded, and
				// String.valueOf turns a null field into the text "null".
				String xmlstring ="<artikelliste>";
				 for(Article art : artsToSend) {
					 xmlstring += "<artikel>";
					 xmlstring += "<artikelid>"+art.id+"</artikelid>";
					 xmlstring += "<name>"+TextUtils.htmlEncode(String.valueOf(art.name))+"</name>";
					 xmlstring += "<preis>"+art.price+"</preis>";
					 xmlstring += "<haendler>"+TextUtils.htmlEncode(String.valueOf(art.getStore()))+"</haendler>";
					 xmlstring += "<kategorie>"+art.category+"</kategorie>";
					 xmlstring += "<einheit>"+art.unit+"</einheit>";
					 xmlstring += "<notiz>"+TextUtils.htmlEncode(String.valueOf(art.note))+"</notiz>";
					 if(art.isDeleted)
						 xmlstring += "<geloescht>1</geloescht>";
					 else
						 xmlstring += "<geloescht>0</geloescht>";
					 xmlstring += "<version>"+art.getVersion()+"</version>";
					 xmlstring +="</artikel>";
				 }
				 xmlstring += "</artikelliste>";
				 
				 
					try {
						// Each % is doubled before String.format, and format turns it back into
						// one %. With no format specifiers left, the text comes out unchanged and
						// the "UTF8" argument is not used.
						xmlstring = String.format(xmlstring.replace("%", "%%"), "UTF8");
							
							// The body is sent as a form field named xmllist, holding the XML
							// URL-encoded as UTF-8.
							xmlstring = "xmllist="+URLEncoder.encode(xmlstring, "UTF8");
							   AnalyticsHelper.trackEvent("Anfrage", "PI_Artikel_Hochladen", "Sync", 0, context);

							// The query carries the username, the password hash and the local sync
							// version read without incrementing it.
							String URL2 = "http://app.shopsync.example/benutzer_update_artikel.php?email="+SettingsHelper.getUTF8Username()+"&passwort="+SettingsHelper.getPWSha512()+"&version="+SettingsHelper.getSyncVersionWithoutInc(context);
							URL url = new URL(URL2);
							URLConnection conn = url.openConnection();
							// Enabling output makes the connection send the request body; for HTTP
							// this turns the request into a POST.
							conn.setDoOutput(true);
							OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
							writer.write(xmlstring);
							writer.flush();
							String line;
							// Get the server response
							StringBuffer answer = new StringBuffer();
								// The response is read to the end but not inspected; reading it is
								// what completes the exchange.
								BufferedReader reader = new BufferedReader(new InputStreamReader(
										conn.getInputStream()));
								while ((line = reader.readLine()) != null) {
									// Process line...
									answer.append(line + "\n");
								}
							writer.close();
							reader.close();
							

									
					} catch (Exception e1) {
						e1.printStackTrace();
					}  

			}
		} catch(Exception e) {
			e.printStackTrace();
		}	
		 
		
		
		}	
			
			
			
			
		// danach soll die Version inkrementiert werden
			SettingsHelper.setNeedToIncSyncVersion(true,context);
		
		
		
		// The returned list is the instance field itself, so callers see later additions made by
		// this instance.
		return recivelists;
		
			
			
	}

	/**
	 * Every stored article is put into the map by id; the map is never cleared, so a later call
	 * overwrites entries with the same id and keeps the others. On error, the map keeps whatever
	 * was loaded before the error.
	 */
	private void loadCurrentArticles(Context context) {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {
			Dao<Article, Integer> articleDao = dh.getDao(Article.class);
			List<Article> articleList = articleDao.queryForAll();
			
			
			for(Article tmp : articleList){
				articlesInDb.put(tmp.id, tmp);
			}
		} catch (Exception e) {
		
			e.printStackTrace();
		}
	}
	
	private void loadCurrentShoppingList(Context context) {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {
			Dao<ShoppingList, Integer> shoppingDao = dh.getDao(ShoppingList.class);
			
			 QueryBuilder<ShoppingList, Integer> queryBuilder =	shoppingDao.queryBuilder(); 
			 // Only entries not yet in the cart are loaded, so quantities are only merged into
			 // open entries.
			 queryBuilder.where().eq("isInCart", 0);
			
			List<ShoppingList> shoppingList = shoppingDao.query(queryBuilder.prepare());
			

			
			for(ShoppingList tmp : shoppingList){
				shoppinglistInDb.put(tmp.getArticleId(), tmp);
			}
		} catch (Exception e) {
		
			e.printStackTrace();
		}
	}
	
	
	
	
}

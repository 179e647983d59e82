/*
 * Exports the shopping-list items that are not in the cart and carry an empty fromUserName as an
 * XML document, which can be written to a file or POSTed to a URL. loadShoppingList queries the
 * database through ORMLite, writeShoppingListToXml serialises the result to a string, and
 * getShoppingListXML chains the two for writeShoppingListXML or other callers. An empty string
 * signals that no XML could be produced. sendHTTPPost takes any string and does not depend on the
 * other methods.
 */
package de.telnedor.persistence;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import de.telnedor.models.ShoppingList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class XMLTool {
	
	/**
	 * Used only to obtain the database helper in loadShoppingList.
	 */
	Context context;
	
	public XMLTool(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Overwrites the file at filepath. Returns true only after the writer is closed and false on
	 * any exception, or without touching the file when no XML could be built.
	 */
	public boolean writeShoppingListXML(String filepath) {
		File objDatei = new  File(filepath);
		try {
			String xml = getShoppingListXML();
			if (xml.length() == 0)
				return false;
			FileOutputStream fileOut = new FileOutputStream(objDatei);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fileOut);
			myOutWriter.write(xml);
			if ( myOutWriter != null ) {
				myOutWriter.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * If loading fails and yields null, the serializer's loop throws inside its catch, so this
	 * returns "" and writeShoppingListXML returns false.
	 */
	public String getShoppingListXML() {
		String xml = "";
		List<ShoppingList> list = loadShoppingList();
		xml = writeShoppingListToXml(list);
		return xml;
	}
    /**
     * Selects rows where isInCart = 0 and fromUserName equals the empty string. Rows whose
     * fromUserName is SQL NULL do not match "=", so they are excluded. It returns null on
     * SQLException, and each name and sender is printed for debugging.
     */
    private List<ShoppingList> loadShoppingList(){

    	DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
        Dao<ShoppingList, Integer> shoppingDao;
		try {
			shoppingDao = dh.getDao(ShoppingList.class);
			
			QueryBuilder<ShoppingList, Integer> queryBuilder = shoppingDao.queryBuilder();
		    Where<ShoppingList, Integer> where = queryBuilder.where();
		    where.eq("isInCart", 0);
		    where.and();
		    where.eq("fromUserName","");
		    
		    List<ShoppingList> sl = null;

		    PreparedQuery<ShoppingList> preparedQuery = queryBuilder.prepare();
		    sl = shoppingDao.query(preparedQuery);
	        
	        Log.d("loadShoppingList",String.valueOf(sl.size()));
	        
	        for (ShoppingList tmp : sl){ 
	        	
	        	System.out.println(tmp.getName());
	        	System.out.println(tmp.getFromUserName());
	        	
	        }
	        
	        return sl;
	        
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    /**
     * Produces a shoppinglist root with version="1" and one shoppinglistitem per entry, whose
     * children are name, amount, articleid, fromusername, note, price, store, unitid and
     * categoryid in that order. Null strings become empty elements, and numbers are written
     * through string concatenation. Any exception returns "", so partial XML is never returned.
     */
    private String writeShoppingListToXml(List<ShoppingList> sl) {
		String xml = "";
		XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
	    try {
			serializer.setOutput(writer);
		    // The true argument writes standalone="yes" in the XML declaration.
		    serializer.startDocument("UTF-8", true);
		    serializer.startTag("", "shoppinglist");

		    serializer.attribute("", "version", "1");
		    
		    for(ShoppingList tmp : sl) {
			    serializer.startTag("", "shoppinglistitem");
		    	
	            serializer.startTag("", "name");
	            if(tmp.getName() == null) {
	            	serializer.text("");
	            } else {
	            	serializer.text(tmp.getName());
	            }
	            serializer.endTag("", "name");
	      
	            serializer.startTag("", "amount");
	            serializer.text(tmp.getAmount() + "");
	            serializer.endTag("", "amount");
	            
	            serializer.startTag("", "articleid");
	            serializer.text(tmp.getArticleId() + "");
	            serializer.endTag("", "articleid");
	            
	            serializer.startTag("", "fromusername");
	            if(tmp.getFromUserName() == null) {
	            	serializer.text("");
	            } else {
	            	serializer.text(tmp.getFromUserName());
	            }
	            serializer.endTag("", "fromusername");
	            
	            serializer.startTag("", "note");
	            if(tmp.getNote() == null) {
	            	serializer.text("");
	            } else {
	            	serializer.text(tmp.getNote());
	            }
	            serializer.endTag("", "note");
	            
	            serializer.startTag("", "price");
	            serializer.text(tmp.getPrice()+"");
	            serializer.endTag("", "price");
	    
	            serializer.startTag("", "store");
	            if(tmp.getStore() == null) {
	            	serializer.text("");
	            } else {
	            	serializer.text(tmp.getStore());
	            }
	            serializer.endTag("", "store");
	            
	            serializer.startTag("", "unitid");
	            serializer.text(tmp.getUnitId()+"");
	            serializer.endTag("", "unitid");

	            serializer.startTag("", "categoryid");
	            serializer.text(tmp.getCategoryId()+"");
	            serializer.endTag("", "categoryid");
	            
			    serializer.endTag("", "shoppinglistitem");		
		    }

		    serializer.endTag("", "shoppinglist");
		    serializer.endDocument();
		        
		    xml = writer.toString();
       	    
	    } catch (Exception e) {
			e.printStackTrace();
			return "";
	    }		
    	return xml;
    }
    
    /**
     * Sends "xmllist=" followed by the URL-encoded data as the request body. Returns false on a
     * malformed URL or any IOException and true otherwise; the response is read fully and only
     * printed.
     */
    public boolean sendHTTPPost(String address, String data) {
    	// Starts true and is cleared only by the two catch blocks, so other runtime exceptions
    	// propagate to the caller.
    	boolean success = true;
		Log.d("DATEN",data);
		try {
			String s = "";
			// Encodes the payload as a form value, e.g. "<a>" becomes "%3Ca%3E", so markup
			// characters survive the request body.
			s += "xmllist=" + URLEncoder.encode(data,"UTF8");
			Log.d("DATEN - UTF8" + "",s);
			URL url = new URL(address);
			URLConnection conn = url.openConnection();
			// Enabling output makes an HTTP URLConnection send the request as POST.
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(
					conn.getOutputStream());
			wr.write(s);
			wr.flush();
			StringBuffer answer = new StringBuffer();
			// Reading the input stream completes the exchange. For HTTP, an error status makes
			// getInputStream throw IOException, so the method returns false.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				answer.append(line + "\n");
			}
			wr.close();
			rd.close();
			System.out.println(answer.toString());
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			success = false;
		} catch (IOException ex) {
			ex.printStackTrace();
			success = false;
		}		
    	return success;	
    }
}

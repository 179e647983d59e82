/*
 * Fetches the server's current time as a long from the first time element of a small XML document;
 * any network, parse or number error, or an empty element, yields 0, which callers treat as
 * failure.
 */
package de.telnedor.besorger.sync;

import android.util.Log;

import de.telnedor.interfaces.Utils;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TimeXMLParser {

	public static long getServerTime() {
		String urlstr = "http://sync.kitchen.example/zeit.php";
		URL url;
		try {
			url = new URL(urlstr);
			Document doc = Utils.readXml(url
					.openStream());
			long serverzeit = 0;
			Log.d("mysync", "loadShoppingList");
			// Normalizing merges adjacent text nodes so the first child holds the whole number.
			doc.getDocumentElement().normalize();
			Element fstNmElmnt = (Element) doc.getElementsByTagName("time")
					.item(0);
			NodeList fstNm = fstNmElmnt.getChildNodes();
			if (fstNm.item(0) != null) {
				serverzeit = Long.parseLong(fstNm.item(0).getNodeValue().trim());
				return serverzeit;
			}
			
		} catch (Exception e) {
			// wenn nicht in ordnung ist es 0 (aka Fehler)
		}	
				
			
			return 0;
			
	}
}

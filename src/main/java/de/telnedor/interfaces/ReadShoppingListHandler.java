/*
 * Downloads an XML document from a URL and turns each "item" element into a ShoppingList filled
 * from its child tags. Results collect in the public entries list, which the load method fills and
 * returns by reference, so repeated loads on one instance append unless ClearList runs first.
 */
package de.telnedor.interfaces;

import de.telnedor.models.ShoppingList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadShoppingListHandler {

	/**
	 * loadShoppingList appends here and returns this same list, so a caller's result sees later
	 * loads on the same handler.
	 */
	public List<ShoppingList> entries = new ArrayList<ShoppingList>();

	/**
	 * Reset List.
	 */
	public void ClearList() {
		this.entries.clear();
	}
	
	public List<ShoppingList> loadShoppingList(String urlstr)
	{	
	 	InputStream is  = null;
		try {
			 URL url = new URL(urlstr);
			 is = url.openStream();
			final Document doc = Utils.readXml(is);

			// Merges adjacent text nodes so that item(0) of each tag below holds its whole text,
			// not a fragment.
			doc.getDocumentElement().normalize();
			// Matches item elements at any depth, in document order.
			NodeList rezeptList = doc.getElementsByTagName("item");
			for (int s = 0; s < rezeptList.getLength(); s++) {
				Node rezeptNode = rezeptList.item(s);

				if (rezeptNode.getNodeType() == Node.ELEMENT_NODE) {
					ShoppingList newSL = new ShoppingList();

					NodeList rezeptNm = null;

					Element rezeptElmnt = (Element) rezeptNode;
					Element rezeptNmElmnt = null;
					NodeList rezeptNmElmntLst = null;

					//ArticleId
					rezeptNmElmnt = (Element) rezeptElmnt.getElementsByTagName("artikelid").item(0);
					// The artikelid tag is required: if it is absent, item(0) is null and this
					// call throws, which ends the whole load.
					rezeptNm = rezeptNmElmnt.getChildNodes();
					// An empty tag has no child node, so the field keeps its ShoppingList default,
					// and text such as "12 " is trimmed before parsing.
					if (rezeptNm.item(0) != null)
						newSL.setArticleId(Integer.parseInt(rezeptNm.item(0)
								.getNodeValue().trim()));
					//Name
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("name");
					// Each tag is looked up among all descendants of the item, and the first match
					// in document order is used.
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newSL.setName(rezeptNm.item(0)
									.getNodeValue().trim());
					}
					//Price
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("preis");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						// Price and amount are parsed as double and the ids as int, so "2.5" in an
						// int tag throws NumberFormatException and stops the load.
						if (rezeptNm.item(0) != null)
							newSL.setPrice(Double.parseDouble(rezeptNm.item(0)
									.getNodeValue().trim()));
					}
					//Category-ID
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("kategorieid");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newSL.setCategoryId(Integer.parseInt(rezeptNm
									.item(0).getNodeValue().trim()));
					}
					//Einheit-ID
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("einheitid");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newSL.setUnitId(Integer.parseInt(rezeptNm.item(0)
									.getNodeValue().trim()));
					}	
					//Menge
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("menge");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newSL.setAmount(Double.parseDouble(rezeptNm.item(0)
									.getNodeValue().trim()));
					}
					//Laden
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("laden");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newSL.setStore(rezeptNm.item(0)
									.getNodeValue().trim());
					}
					//Notiz
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("notiz");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newSL.setNote(rezeptNm.item(0)
									.getNodeValue().trim());
					}
					//fromUserName
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("fromUserName");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newSL.setFromUserName(rezeptNm.item(0)
									.getNodeValue().trim());
					}
									
					// Only fully parsed entries are added, so one failing midway is dropped along
					// with all later items.
					entries.add(newSL);
				}
			}
		} catch (Exception e) {
			// Network, parse and number errors all end here and are only printed, so a failed load
			// looks like a short or empty list.
			e.printStackTrace();
		}
		finally
		{
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
		return entries;
	}
}

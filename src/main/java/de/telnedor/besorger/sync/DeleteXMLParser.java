/*
 * Collects the integer text of the deleteid child of every deleteitem element in a parsed DOM
 * document into one list that is kept between calls. loadShoppingList appends to that list and
 * returns it, so callers call ClearList between documents to avoid duplicates.
 */
package de.telnedor.besorger.sync;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parsed XML und gibt Liste zurück
 *
 */
public class DeleteXMLParser {
	
	public List<Integer> toDeleteItems; 
	
	public DeleteXMLParser() {
		toDeleteItems = new ArrayList<Integer>();
	}
	
	/**
	 * clear the Array
	 */
	public void ClearList() {
		toDeleteItems.clear();
	}

	public List<Integer> loadShoppingList(Document doc) {
		try {

			doc.getDocumentElement().normalize();
			NodeList nodeLst = doc.getElementsByTagName("deleteitem");
			
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);
				
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

					Element fstElmnt = (Element) fstNode;
					
					// temporaerliste fuer loeschende items
					Element fstNmElmnt = (Element) fstElmnt
					.getElementsByTagName("deleteid").item(0);
					NodeList fstNm = fstNmElmnt.getChildNodes();
					// A deleteitem without a deleteid child, or with non-numeric text, throws; the
					// catch below ends the loop and the ids read so far are returned.
					if(fstNm.item(0) != null) {
						toDeleteItems.add(Integer.parseInt((fstNm.item(0).getNodeValue()).trim()));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return toDeleteItems;
	}

}

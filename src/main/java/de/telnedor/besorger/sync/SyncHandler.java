/*
 * Turns every item element of a parsed DOM document into a ShoppingList and appends it to a list
 * kept between calls. For each item it reads the first artikelid, name, preis, kategorieid,
 * einheitid, menge, laden, notiz, rezeptid, erstellt and bearbeitet child, trims its first text
 * node and parses it as int, double, long or string. A child element with no text leaves that
 * field at the ShoppingList default. The list is never reset inside loadShoppingList, so callers
 * call ClearList before each new document.
 */
package de.telnedor.besorger.sync;

import de.telnedor.models.ShoppingList;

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
public class SyncHandler {
	
	/**
	 * loadShoppingList returns this same instance, so a caller holding the result sees later
	 * ClearList and load calls.
	 */
	public List<ShoppingList> shoppinglistitems; 
	
	public SyncHandler() {
		shoppinglistitems = new ArrayList<ShoppingList>();
	}
	
	/**
	 * clear the Array
	 */
	public void ClearList() {
		shoppinglistitems.clear();
	}

	public List<ShoppingList> loadShoppingList(Document doc) {
		try {

			doc.getDocumentElement().normalize();
			NodeList nodeLst = doc.getElementsByTagName("item");
			
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);
				
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

					ShoppingList newSL = new ShoppingList();
					Element fstElmnt = (Element) fstNode;
					Element fstNmElmnt = (Element) fstElmnt
					.getElementsByTagName("artikelid").item(0);
					// artikelid must be present: without it item(0) is null, this line throws and
					// the whole parse stops in the catch block.
					NodeList fstNm = fstNmElmnt.getChildNodes();
					if(fstNm.item(0) != null) {
						newSL.setArticleId(Integer.parseInt((fstNm.item(0).getNodeValue()).trim()));
					}
					NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("name");
					// A missing name child leaves item(0) null, so the next line throws and
					// parsing stops, keeping the items added before.
					if(fstNmElmntLst != null) {
					Element fstNmElmnt1 = (Element) fstNmElmntLst.item(0);
					fstNm = fstNmElmnt1.getChildNodes();
						if(fstNm.item(0) != null)
							newSL.setName(fstNm.item(0).getNodeValue().trim());
					}
		            
		            
		            // preis and menge are parsed as double, e.g. " 1.5 " trims to 1.5, while a
		            // comma decimal such as 1,5 throws NumberFormatException and stops the parse.
		            fstNmElmntLst = fstElmnt.getElementsByTagName("preis");
		            if(fstNmElmntLst != null) {
		            	Element fstNmElmnt1 = (Element) fstNmElmntLst.item(0);
		            	fstNm = fstNmElmnt1.getChildNodes();
		            	if(fstNm.item(0) != null)
		            		newSL.setPrice(Double.parseDouble((fstNm.item(0).getNodeValue()).trim()));
					}
		            
		            fstNmElmntLst = fstElmnt.getElementsByTagName("kategorieid");
		            if(fstNmElmntLst != null) {
		            	Element fstNmElmnt1 = (Element) fstNmElmntLst.item(0);
		            	fstNm = fstNmElmnt1.getChildNodes();
		            	if(fstNm.item(0) != null) {
		            		newSL.setCategoryId(Integer.parseInt((fstNm.item(0).getNodeValue()).trim()));
		            	}
		            }
		            
		            fstNmElmntLst = fstElmnt.getElementsByTagName("einheitid");
		            if(fstNmElmntLst != null) {
		            	Element fstNmElmnt1 = (Element) fstNmElmntLst.item(0);
		            	fstNm = fstNmElmnt1.getChildNodes();
		            	if(fstNm.item(0)!= null)
		            		newSL.unitId = Integer.parseInt((fstNm.item(0).getNodeValue()).trim());
		            }
		            
		            fstNmElmntLst = fstElmnt.getElementsByTagName("menge");
		            if(fstNmElmntLst != null) {
		            	Element fstNmElmnt1 = (Element) fstNmElmntLst.item(0);
		            	fstNm = fstNmElmnt1.getChildNodes();
		            	if(fstNm.item(0) != null)
		            		newSL.setAmount(Double.parseDouble((fstNm.item(0).getNodeValue()).trim()));
		            }
		            
		            fstNmElmntLst = fstElmnt.getElementsByTagName("laden");
		            if(fstNmElmntLst != null) {
		            	Element fstNmElmnt1 = (Element) fstNmElmntLst.item(0);
		            	fstNm = fstNmElmnt1.getChildNodes();
		            	if(fstNm.item(0) != null)
		            		newSL.setStore((fstNm.item(0).getNodeValue()).trim());
		            }
		            
		            fstNmElmntLst = fstElmnt.getElementsByTagName("notiz");
		            if(fstNmElmntLst != null) {
		            	Element fstNmElmnt1 = (Element) fstNmElmntLst.item(0);
		            	fstNm = fstNmElmnt1.getChildNodes();
		            	if(fstNm.item(0) != null)
		            		newSL.setNote((fstNm.item(0).getNodeValue()).trim());
		            }
		            
		            fstNmElmntLst = fstElmnt.getElementsByTagName("rezeptid");
		            if(fstNmElmntLst != null) {
		            	Element fstNmElmnt1 = (Element) fstNmElmntLst.item(0);
		            	fstNm = fstNmElmnt1.getChildNodes();
		            	if(fstNm.item(0) != null)
		            		newSL.setRecipeId(Integer.parseInt((fstNm.item(0).getNodeValue()).trim()));
		            }
		            
		            // erstellt and bearbeitet are parsed as long into created and modified; text
		            // outside the long range throws.
		            fstNmElmntLst = fstElmnt.getElementsByTagName("erstellt");
		            if(fstNmElmntLst != null) {
		            	Element fstNmElmnt1 = (Element) fstNmElmntLst.item(0);
		            	fstNm = fstNmElmnt1.getChildNodes();
		            	if(fstNm.item(0) != null)
		            		newSL.created = Long.parseLong((fstNm.item(0).getNodeValue()).trim());
		            }
		            
		            fstNmElmntLst = fstElmnt.getElementsByTagName("bearbeitet");
		            if(fstNmElmntLst != null) {
		            	Element fstNmElmnt1 = (Element) fstNmElmntLst.item(0);
		            	fstNm = fstNmElmnt1.getChildNodes();
		            	if(fstNm.item(0) != null)
		            		newSL.modified = Long.parseLong((fstNm.item(0).getNodeValue()).trim());
		            }
		            // zu liste hinzu
		            shoppinglistitems.add(newSL);
				}
			}
		} catch (Exception e) {
			// The item being read when an exception occurs is not added, later items are skipped,
			// and items parsed earlier stay in the list.
			e.printStackTrace();
		}

		return shoppinglistitems;
	}

}

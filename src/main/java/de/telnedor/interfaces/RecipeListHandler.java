/*
 * Downloads an XML recipe list from a URL and turns each "item" element into a Recipe: first its
 * scalar tags, then every nested "zutat" element as an Ingredient. Parsed recipes collect in the
 * public rezepte list, which the load method returns by reference, so repeated loads on one
 * instance append unless ClearList is called first. Any exception ends parsing, and the recipes
 * finished before it are kept and returned.
 */
package de.telnedor.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecipeListHandler {

	/**
	 * loadRezepte appends here and returns this same list instance; MyRecipeListInterface and
	 * RecipeListInterface each create a fresh handler per call.
	 */
	public List<Recipe> rezepte = new ArrayList<Recipe>();

	/**
	 * Reset List.
	 */
	public void ClearList() {
		this.rezepte.clear();
	}
	

	
	/**
	 * Opens the stream and parses it, and always closes the stream in finally, ignoring any close
	 * error.
	 */
	public List<Recipe> loadRezepte(String urlstr)
	{
		InputStream is  = null;
		try {
			 URL url = new URL(urlstr);
			 is = url.openStream();
			final Document doc = Utils.readXml(is);

			// Normalizing joins adjacent text nodes so each tag's first child carries its full
			// text.
			doc.getDocumentElement().normalize();
			NodeList rezeptList = doc.getElementsByTagName("item");
			for (int s = 0; s < rezeptList.getLength(); s++) {
				Node rezeptNode = rezeptList.item(s);

				if (rezeptNode.getNodeType() == Node.ELEMENT_NODE) {
					Recipe newrezept = new Recipe();

					Element rezeptElmnt = (Element) rezeptNode;
					Element rezeptNmElmnt = null;
					NodeList rezeptNmElmntLst = null;
					NodeList rezeptNm = null;

					//IdRezept
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("idrezept");
					// idrezept is required: without it item(0) is null and getChildNodes throws,
					// ending the whole load.
					rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
					rezeptNm = rezeptNmElmnt.getChildNodes();
					// An empty tag has no child, so the Recipe default stays: portion stays 1 and
					// preis stays 0.
					if (rezeptNm.item(0) != null)
						newrezept.idrezept = Integer.parseInt(rezeptNm.item(0)
								.getNodeValue().trim());
					//NameRezept
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("namerezept");
					// Lookups search all descendants, including those inside zutat elements, and
					// take the first match in document order.
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newrezept.namerezept = rezeptNm.item(0)
									.getNodeValue().trim();
					}
					//Portion
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("portion");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						// Numeric tags go through Integer.parseInt after trimming, so "4 " gives
						// 4, while "4.5" throws and stops the load.
						if (rezeptNm.item(0) != null)
							newrezept.portion = Integer.parseInt(rezeptNm.item(0)
									.getNodeValue().trim());
					}
					//VorbereitungsZeit
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("vzeit");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newrezept.vzeit = Integer.parseInt(rezeptNm.item(0)
									.getNodeValue().trim());
					}
					//KochZeit
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("kzeit");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newrezept.kzeit = Integer.parseInt(rezeptNm.item(0)
									.getNodeValue().trim());
					}
					//GarZeit
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("gzeit");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newrezept.gzeit = Integer.parseInt(rezeptNm.item(0)
									.getNodeValue().trim());
					}
					//schwierigkeit
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("schwierigkeit");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newrezept.schwierigkeit = Integer.parseInt(rezeptNm.item(0)
									.getNodeValue().trim());
					}
					//Preis
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("preis");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newrezept.preis = Integer.parseInt(rezeptNm.item(0)
									.getNodeValue().trim());
					}
					//Zeit
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("zeit");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newrezept.zeit = Integer.parseInt(rezeptNm.item(0)
									.getNodeValue().trim());
					}
					//Zubereitung
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("zubereitung");
					if (rezeptNmElmntLst != null) {
						rezeptNmElmnt = (Element) rezeptNmElmntLst.item(0);
						rezeptNm = rezeptNmElmnt.getChildNodes();
						if (rezeptNm.item(0) != null)
							newrezept.zubereitung = rezeptNm.item(0)
									.getNodeValue().trim();
					}
					
					
					//Zutaten
					rezeptNmElmntLst = rezeptElmnt.getElementsByTagName("zutat");

					// Walks the recipe's zutat descendants in document order and adds each as an
					// Ingredient in that same order.
					for (int s1 = 0; s1 < rezeptNmElmntLst.getLength(); s1++) {

						Node rezeptNode1 = rezeptNmElmntLst.item(s1);
						if (rezeptNode1.getNodeType() == Node.ELEMENT_NODE) {

							Element rezeptElmnt1 = (Element) rezeptNode1;
							Ingredient newzutat = new Ingredient();
							
							NodeList rezeptNmElmntLst1 = null;
							NodeList rezeptNm1 = null;
							//Menge
							rezeptNmElmntLst1 = rezeptElmnt1.getElementsByTagName("menge");
							// Inside a zutat, menge, idmass, namezutat and idkategorie are all
							// required: a missing one makes item(0) null and the call throws.
							rezeptNm1 = rezeptNmElmntLst1.item(0).getChildNodes();
							// menge is parsed as a double, so "0.5" becomes 0.5, while idmass and
							// idkategorie must be integers.
							if (rezeptNm1.item(0) != null)
								newzutat.menge = Double.parseDouble(rezeptNm1.item(0)
										.getNodeValue().trim());
							//Masseinheit
							rezeptNmElmntLst1 = rezeptElmnt1.getElementsByTagName("idmass");
							rezeptNm1 = rezeptNmElmntLst1.item(0).getChildNodes();
							if (rezeptNm1.item(0) != null)
								newzutat.idmass = Integer.parseInt(rezeptNm1.item(0)
										.getNodeValue().trim());
							//Name
							rezeptNmElmntLst1 = rezeptElmnt1.getElementsByTagName("namezutat");
							rezeptNm1 = rezeptNmElmntLst1.item(0).getChildNodes();
							if (rezeptNm1.item(0) != null)
								newzutat.namezutat = rezeptNm1.item(0)
										.getNodeValue().trim();
							//Kategorie
							rezeptNmElmntLst1 = rezeptElmnt1.getElementsByTagName("idkategorie");
							rezeptNm1 = rezeptNmElmntLst1.item(0).getChildNodes();
							if (rezeptNm1.item(0) != null)
								newzutat.idkategorie = Integer.parseInt(rezeptNm1.item(0)
										.getNodeValue().trim());

							newrezept.zutaten.add(newzutat);
						}

					}
					
					// A recipe is added only after all its ingredients have parsed, so one failing
					// midway is lost together with every later item.
					rezepte.add(newrezept);
				}
			}
		} catch (Exception e) {
			// Network, XML and number errors are printed and swallowed, so a failed request
			// returns the list as far as it got, possibly empty.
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
		return rezepte;
	}

}

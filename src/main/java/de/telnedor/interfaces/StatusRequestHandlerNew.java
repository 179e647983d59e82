/*
 * Downloads XML from a URL and turns each ritem element into a ReciveList built from its rnick,
 * remail and rid text. The response is read whole, re-encoded with the platform charset and parsed
 * by Utils.readXml. Results go into the public recivelists field, which is also what gets
 * returned, so a second call on the same instance appends to the first call's list.
 */
package de.telnedor.interfaces;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StatusRequestHandlerNew {
	public List<ReciveList> recivelists = new ArrayList<ReciveList>();
	public List<ReciveList> loadStatus(String urlstr,Context context)
	{
		try
		{
			InputStream is = null;
			URL url = new URL(urlstr);

			is = url.openStream();
			StringBuffer answer = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while((line = reader.readLine()) != null)
			{
	
				answer.append(line + "\n");
			}
			reader.close();

			Document doc = Utils.readXml(new ByteArrayInputStream(answer.toString().getBytes()));
	
			// Merges adjacent text nodes so that each item(0) below holds a field's full text.
			doc.getDocumentElement().normalize();
			
			NodeList nodeLst = doc.getElementsByTagName("ritem");
			for (int s = 0; s < nodeLst.getLength(); s++) {

			      Node fstNode = nodeLst.item(s);
			      
			    
			      if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
			    	  ReciveList newRL = new ReciveList();
			
			    	  Element fstElmnt = (Element) fstNode;
			    	  NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("rnick");
			    	  // A missing rnick child, or a non-numeric rid below, throws and ends the
			    	  // loop in the catch, keeping only the items parsed before it.
			    	  NodeList fstNm = ((Element)fstNmElmntLst.item(0)).getChildNodes();
			
			    	  if (fstNm.item(0)!= null)
			    	  newRL.nick = fstNm.item(0).getNodeValue().trim();
			    	  
			    	  fstNmElmntLst= fstElmnt.getElementsByTagName("remail");
			    	  if (fstNmElmntLst!=null)
			    	  {
			    		  fstNm = ((Element)fstNmElmntLst.item(0)).getChildNodes();
				    	  if (fstNm.item(0)!= null)
				    		  newRL.email = fstNm.item(0).getNodeValue().trim();
			    	  
			    	  }
			    	  fstNmElmntLst= fstElmnt.getElementsByTagName("rid");
			    	  if (fstNmElmntLst!=null)
			    	  {
			    		  fstNm = ((Element)fstNmElmntLst.item(0)).getChildNodes();
				    	  if (fstNm.item(0)!= null)
				    		  newRL.id = Integer.parseInt(fstNm.item(0).getNodeValue().trim());
			    	  
			    	  }
			
			    	recivelists.add(newRL);
			      }

			}
		}catch(Exception e)
		{
			// Failures are only printed; the caller gets whatever was parsed so far, possibly
			// nothing.
			e.printStackTrace();
		}
		return recivelists;
	}
}

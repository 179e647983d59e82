/*
 * Answers every external entity lookup with empty content, so a parser using it inserts nothing
 * for such references.
 */
package de.telnedor.interfaces;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class MyResolver implements EntityResolver {

	public InputSource resolveEntity(String pId, String sId)
			throws SAXException, IOException {
		return new InputSource(new StringReader(""));
	}
}

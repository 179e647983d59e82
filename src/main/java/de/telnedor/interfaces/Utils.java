/*
 * Parses an XML stream into a DOM Document with coalescing on, so CDATA sections merge with the
 * surrounding text; entities go through MyResolver, and parse errors reach the caller.
 */
package de.telnedor.interfaces;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Utils {

	public static Document readXml(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setCoalescing(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new MyResolver());
		return builder.parse(is);
	}
}

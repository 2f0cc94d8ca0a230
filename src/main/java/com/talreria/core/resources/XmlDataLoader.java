package com.talreria.core.resources;

import com.talreria.core.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the xml documents the content service sends: Apple property lists (parse) and plain
 * documents (loadXmlResourceContent).
 */
public class XmlDataLoader {

	/**
	 * Reads a property list and returns its root dictionary. dict becomes HashMap, array
	 * ArrayList, string String, integer Integer (Long when it does not fit), real Double,
	 * true/false Boolean and date Date; other elements become null.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, ?> parse(InputStream data) throws Exception {
		Element root = loadXmlResourceContent(data).getDocumentElement();
		// The root is <plist> holding one value; a bare <dict> is taken as it is.
		Element value = "plist".equals(root.getTagName()) ? firstChildElement(root) : root;
		return (HashMap<String, ?>) parseValue(value);
	}

	public Document loadXmlResourceContent(InputStream data) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// The plist DOCTYPE names Apple's DTD; it is not fetched.
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every external entity resolves to empty text, not only the DTD, so parsing reads
				// nothing beyond the given stream.
				return new InputSource(new StringReader(""));
			}
		});
		return builder.parse(data);
	}

	private Object parseValue(Element element) throws Exception {
		String tag = element.getTagName();
		if ("dict".equals(tag)) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			String key = null;
			// Keys and values alternate: each <key> names the element after it.
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element child = (Element) node;
				if ("key".equals(child.getTagName())) {
					// A second <key> before any value replaces the first.
					key = child.getTextContent();
				} else {
					// A value with no key before it is stored under the null key.
					dict.put(key, parseValue(child));
					// Clearing the key lets each key name only one value.
					key = null;
				}
			}
			return dict;
		} else if ("array".equals(tag)) {
			ArrayList<Object> array = new ArrayList<Object>();
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					array.add(parseValue((Element) node));
				}
			}
			return array;
		} else if ("string".equals(tag)) {
			return element.getTextContent();
		} else if ("integer".equals(tag)) {
			// Non-numeric or out-of-range text throws NumberFormatException.
			long value = Long.parseLong(element.getTextContent().trim());
			// The value fits when the narrowing cast keeps it: 42 becomes Integer, while
			// 3000000000 stays Long.
			if (value == (int) value) {
				return Integer.valueOf((int) value);
			}
			return Long.valueOf(value);
		} else if ("real".equals(tag)) {
			return Double.valueOf(element.getTextContent().trim());
		} else if ("true".equals(tag)) {
			return Boolean.TRUE;
		} else if ("false".equals(tag)) {
			return Boolean.FALSE;
		} else if ("date".equals(tag)) {
			return Utils.parseDate(element.getTextContent().trim());
		}
		// An unknown tag such as data yields null, so its key stays in the dict with a null value.
		return null;
	}

	/**
	 * Skips text and comment nodes. Returns null when the parent holds no element.
	 */
	private static Element firstChildElement(Element parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) node;
			}
		}
		return null;
	}
}

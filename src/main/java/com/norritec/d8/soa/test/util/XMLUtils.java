package com.norritec.d8.soa.test.util;

import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.jaxp.JXDocumentBuilder;
import oracle.xml.jaxp.JXDocumentBuilderFactory;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {
	
	/**
	 * Create a JX XMLDocument.
	 * 
	 * @return A JX XMLDocument.
	 * @throws ParserConfigurationException
	 */
	public static XMLDocument newDocument() throws ParserConfigurationException {
		
		// The casts assume the Oracle JAXP classes are the configured implementation; any other
		// factory fails with ClassCastException.
		JXDocumentBuilderFactory factory = (JXDocumentBuilderFactory)JXDocumentBuilderFactory.newInstance();
		JXDocumentBuilder documentBuilder = (JXDocumentBuilder)factory.newDocumentBuilder();
		return (XMLDocument)documentBuilder.newDocument();
	}
	
	/**
	 * Search for a direct child node of an element.
	 * @param context The parent XMLElement to search within.
	 * @param name The name of the child to find.
	 * @return An XMLElement or null (if not found).
	 */
	public static XMLElement findFirstChildByLocalName(final XMLElement context, final String name) {
		NodeList list = context.getChildNodes();
		for(int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			// Matches on local name only, ignoring namespace, and returns the first matching
			// element in document order.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals(name)) {
				return (XMLElement)node;
			}
		}
		return null;
	}
	
	/**
	 * Convert a stack trace (Throwable) into an XMLElement
	 * 
	 * @param t A Throwable object with a stack trace
	 * @return An XMLElement containing the stack trace, or null if a ParserConfigurationException was thrown.
	 */
	public static XMLElement stackTrace(final Throwable t) {
		try {
			XMLDocument doc = XMLUtils.newDocument();
			XMLElement root = (XMLElement)doc.createElement("stacktrace");
			doc.appendChild(root);
			
			// One trace element per frame, innermost call first; causes are not included, and an
			// empty stack trace gives an empty root.
			for(StackTraceElement ste : t.getStackTrace()) {
				XMLElement trace = (XMLElement)doc.createElement("trace");
				root.appendChild(trace);
				trace.appendChild(doc.createTextNode(ste.toString()));
			}
			// The element belongs to a new document, so callers must import or adopt it before
			// adding it to another DOM.
			return root;
		} catch (ParserConfigurationException e) {
			return null;
		}
	}
	
}

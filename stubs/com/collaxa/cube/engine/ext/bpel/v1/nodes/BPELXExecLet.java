/*
 * Stand-in for the Oracle SOA Suite BPEL engine, not Oracle's code: the base of an
 * ExecLet (a BPEL Java embedding). It holds the variables of one process instance
 * and writes the instance's audit trail to standard output.
 *
 * A simple variable holds its value; an XML variable holds its document's root
 * element, whatever the part. A query is read step by step by local name (the
 * prefixes belong to the BPEL process, which is not here): the first step is the
 * root element, "@name" is an attribute, and an element or attribute that is not
 * there yet is created, as the process's assign initialises an output variable.
 */
package com.collaxa.cube.engine.ext.bpel.v1.nodes;

import com.oracle.bpel.client.BPELFault;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class BPELXExecLet {

    private final Map<String, Object> variables = new LinkedHashMap<String, Object>();

    public abstract void execute() throws BPELFault;

    /** The instance's variables by name, as the engine holds them. */
    public Map<String, Object> getVariables() {
        return variables;
    }

    public Object getVariableData(String name) throws BPELFault {
        return variables.get(name);
    }

    /** An attribute, or an element with text and no child elements, gives its text; any other element itself. */
    public Object getVariableData(String name, String query) throws BPELFault {
        Node node = select(name, query);
        boolean text = node instanceof Attr || (((Element) node).getElementsByTagName("*").getLength() == 0
                && node.getTextContent().trim().length() > 0);
        return text ? node.getTextContent() : node;
    }

    public Object getVariableData(String name, String part, String query) throws BPELFault {
        return getVariableData(name, query);
    }

    public void setVariableData(String name, Object value) throws BPELFault {
        variables.put(name, value);
    }

    public void setVariableData(String name, Object value, boolean flag) throws BPELFault {
        setVariableData(name, value);
    }

    /** Sets the attribute, or the element's text, that the query names to the value's string form. */
    public void setVariableData(String name, String part, String query, Object value) throws BPELFault {
        select(name, query).setTextContent(String.valueOf(value));
    }

    public void setVariableData(String name, String part, String query, Object value, boolean flag) throws BPELFault {
        setVariableData(name, part, query, value);
    }

    public void addAuditTrailEntry(String message) {
        System.out.println(message);
    }

    public void addAuditTrailEntry(String message, Object detail) {
        System.out.print(message + " ");
        print(detail);
    }

    public void addAuditTrailEntry(Throwable t) {
        System.out.println(t);
    }

    /** Prints a value to standard output: an XML node serialized, anything else as its string form. */
    public static void print(Object value) {
        try {
            if (value instanceof XMLNode)
                ((XMLNode) value).print(System.out);
            else
                System.out.println(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Node select(String name, String query) throws BPELFault {
        String[] steps = query.replaceFirst("^/", "").split("/");
        Node node = (Node) variables.get(name);
        if (node == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document doc = factory.newDocumentBuilder().newDocument();
                node = doc.appendChild(doc.createElementNS(null, localName(steps[0])));
            } catch (ParserConfigurationException e) {
                throw new BPELFault(new QName(null, name), e);
            }
            variables.put(name, node);
        }
        for (int i = 1; i < steps.length; i++) {
            Element parent = (Element) node;
            String local = localName(steps[i]);
            if (steps[i].startsWith("@")) {
                if (!parent.hasAttribute(local))
                    parent.setAttribute(local, "");
                node = parent.getAttributeNode(local);
            } else {
                node = null;
                for (Node child = parent.getFirstChild(); child != null && node == null; child = child.getNextSibling())
                    if (local.equals(child.getLocalName()))
                        node = child;
                if (node == null)
                    node = parent.appendChild(parent.getOwnerDocument().createElementNS(null, local));
            }
        }
        return node;
    }

    private static String localName(String step) {
        return step.replaceFirst("^@?([^:]*:)?", "");
    }
}

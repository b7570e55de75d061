package com.norritec.d8.soa.test;

import com.collaxa.cube.engine.ext.bpel.v1.nodes.BPELXExecLet;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Joins the processes as the engine does: input variables in, one execute… method, output variables out. */
class Processes {
	/**
	 * M1 has two channels, kWh without uomName and kVArh without decimals; M2 is in group south
	 * with no channels.
	 */
	static final String METERS = "<Meters xmlns='http://xmlns.oracle.com/sgg/test/Meters'>"
			+ "<Meter id='M1' utility='Acme' groupName='north'><Comment>Feeder 7</Comment><Channels>"
			+ "<Channel uomCode='kWh' decimals='3'/><Channel uomCode='kVArh' uomName='Reactive'/></Channels></Meter>"
			+ "<Meter id='M2' groupName='south'/></Meters>";

	/**
	 * Static, so instanceIDs stay unique across every test in the JVM, starting at 1.
	 */
	private static final AtomicLong INSTANCE = new AtomicLong();

	/** A new instance of the process, given a new instanceID and the XML variables as name, value pairs. */
	static <T extends BPELXExecLet> T give(T process, String... variables) throws Exception {
		process.setVariableData("instanceID", Long.toString(INSTANCE.incrementAndGet()));
		// Pairs of name and XML text; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < variables.length; i += 2)
			process.setVariableData(variables[i], xml(variables[i + 1]));
		return process;
	}

	static EmbeddingDropZone process(String... variables) throws Exception {
		return give(new EmbeddingDropZone(), variables);
	}

	static Element xml(String text) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed for getElementsByTagNameNS and for local names.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
	}

	/** Loads the index afresh, with forceReload. */
	static EmbeddingDropZone load(String meters) throws Exception {
		EmbeddingDropZone process = process("MetersElement", meters,
				"loadMeterIndexInputVariable", "<LoadMeterIndexRequest forceReload='true'/>");
		process.executeLoadMeterIndexLoad();
		return process;
	}

	/** The text of an output variable, such as {@code <IsMeterDefinedResult>true</IsMeterDefinedResult>}. */
	static String text(BPELXExecLet process, String variable) throws Exception {
		// A variable that was never set gives a NullPointerException here.
		return ((Element) process.getVariableData(variable)).getTextContent();
	}

	/** An attribute of each child element of an XML variable. */
	static List<String> attributes(BPELXExecLet process, String variable, String attribute) throws Exception {
		List<String> values = new ArrayList<String>();
		// Only element children count; text and whitespace nodes are skipped.
		for (Node n = ((Element) process.getVariableData(variable)).getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				values.add(((Element) n).getAttribute(attribute));
		return values;
	}

	/** The meter as GetMeter answers it, or null. */
	static Element meter(String id) throws Exception {
		EmbeddingDropZone process = process("getMeterInputVariable", "<GetMeterRequest id='" + id + "'/>");
		process.executeGetMeter();
		Element result = (Element) process.getVariableData("getMeterOutputVariable");
		// A null output means GetMeter did not find the meter.
		return result == null ? null : (Element) result.getFirstChild();
	}
}

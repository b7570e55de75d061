/*
 * Builds a simulated scalar reading for a channel and serializes it as a ScalarReading element in
 * the meter namespace. The value is fixed at construction, and formatValue passes it through the
 * inherited formatter. The element carries the inherited channel attributes plus a formatted value
 * attribute; the no-argument toXML simply places that element as the root of a new document.
 */
package com.norritec.d8.soa.test;

import com.oracle.bpel.client.BPELFault;
import com.norritec.d8.soa.test.util.XMLUtils;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

public class ScalarRead extends AbstractRead implements XMLSerializable {
	public static final String SCALARREADING_ELEM_NAME = "ScalarReading"; //$NON-NLS-1$
	public static final String VALUE_ATTRIB_NAME = "value"; //$NON-NLS-1$
	
	private final double value;

	public ScalarRead(Channel channel) {
		super(channel);
		
		// nextDouble is in [0, 1) and nextInt(5000) + 1 is in [1, 5000], so the value falls in [0,
		// 5000); for example, 0.5 with nextInt returning 99 gives 0.5 * 100 = 50.0.
		this.value = RANDOM.nextDouble() * (RANDOM.nextInt(5000) + 1);
	}
	
	public double getValue() {
		return this.value;
	}
	
	public String formatValue() {
		return getFormatter().format(getValue());
	}
	
	public XMLElement toXML() throws BPELFault {
		try {
			XMLDocument readDoc = XMLUtils.newDocument();
			XMLElement readElem = toXML(readDoc);
			readDoc.appendChild(readElem);
			return readElem;
		} catch (ParserConfigurationException e) {
            // A document-builder configuration failure is reported as a BPELFault keyed to the
            // ScalarReading name in the meter namespace.
            throw new BPELFault(new QName(MeterIndex.METER_NS, SCALARREADING_ELEM_NAME), e);
		}
	}
	
	public XMLElement toXML(Document doc) {
		XMLElement scalarReadElem = (XMLElement) doc.createElementNS(MeterIndex.METER_NS, SCALARREADING_ELEM_NAME);
		addChannelAttributes(scalarReadElem);
		
		scalarReadElem.setAttribute(VALUE_ATTRIB_NAME, formatValue());
		
		return scalarReadElem;
	}

}

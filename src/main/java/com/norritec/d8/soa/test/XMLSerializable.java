/*
 * Contract for building an XML element either in a new document or inside a caller-supplied one.
 */
package com.norritec.d8.soa.test;

import com.oracle.bpel.client.BPELFault;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

public interface XMLSerializable {

    public XMLElement toXML() throws BPELFault;
    
    public XMLElement toXML(Document doc);
}

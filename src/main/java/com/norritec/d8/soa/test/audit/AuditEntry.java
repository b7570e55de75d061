/*
 * One immutable audit record: an operation, a process instance ID, an optional meter, and the time
 * the record was created. Audit keeps these records in a TreeSet, so compareTo sets both their
 * order and what counts as a duplicate. compareTo checks timestamp, then instanceID, then
 * operation, and never looks at the meter. equals and hashCode also include the meter. As XML,
 * each record is an Entry element that holds its attributes and, when a meter is present, the
 * meter's own element.
 */
package com.norritec.d8.soa.test.audit;

import com.oracle.bpel.client.BPELFault;
import com.norritec.d8.soa.test.Meter;
import com.norritec.d8.soa.test.XMLSerializable;
import com.norritec.d8.soa.test.util.XMLUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

public class AuditEntry implements Comparable<AuditEntry>, XMLSerializable {
	private static final String ISO_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"; //$NON-NLS-1$
	
	private static final String AUDITENTRY_ELEM_NAME = "Entry"; //$NON-NLS-1$
	private static final String TIMESTAMP_ATTRIB_NAME = "timestamp"; //$NON-NLS-1$
	private static final String INSTANCEID_ATTRIB_NAME = "instanceID"; //$NON-NLS-1$
	private static final String OPERATION_ATTRIB_NAME = "operation"; //$NON-NLS-1$
	
	private final Operation operation;
	private final long instanceID;
	private final Date timestamp;
	private final Meter meter;

	public AuditEntry(Operation operation, long instanceID, Meter meter) {
		// compareTo and toXML dereference the operation, so null is rejected here.
		if (operation == null) throw new IllegalArgumentException("Audit Operation may not be null."); //$NON-NLS-1$
		
		this.operation = operation;
		this.instanceID = instanceID;
		// The timestamp has millisecond resolution and is the primary sort key.
		this.timestamp = new Date();
		this.meter = meter;
	}

	public Operation getOperation() {
		return this.operation;
	}

	public Date getTimestamp() {
		return this.timestamp;
	}
	
	public long getInstanceID() {
		return this.instanceID;
	}

	/**
	 * @return the meter
	 */
	public Meter getMeter() {
		return meter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object object) {
		if (this == object) return true;

		if (!(object instanceof AuditEntry)) return false;

		AuditEntry other = (AuditEntry) object;

		// Equality covers all four fields, including the meter, unlike compareTo.
		if (this.operation == null ? other.operation != null : !this.operation.equals(other.operation)) return false;
		if (this.instanceID != other.instanceID) return false;
		if (this.timestamp == null ? other.timestamp != null : !this.timestamp.equals(other.timestamp)) return false;
		if (this.meter == null ? other.meter != null : !this.meter.equals(other.meter)) return false;

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int PRIME = 37;
		int result = 1;

		// The same fields as equals are folded in with a multiplier of 37, so equal entries always
		// produce equal hashes.
		result = PRIME * result + (this.operation == null ? 0 : this.operation.hashCode());
		result = PRIME * result + Long.valueOf(this.instanceID).hashCode();
		result = PRIME * result + (this.timestamp == null ? 0 : this.timestamp.hashCode());
		result = PRIME * result + (this.meter == null ? 0 : this.meter.hashCode());

		return result;
	}

	/*
	 * Std Ordering: timestamp, instanceID, (stable) operation (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(AuditEntry other) {
		if (this == other) return 0;

		// For example, two entries made in the same millisecond with instanceID 5 and 7 sort by
		// ID. With equal IDs, the tie falls to the enum's declaration order, so LoadMeterIndex
		// sorts before FindMeters. When all three keys match, the result is 0 and Audit treats the
		// entries as duplicates.
		int comp = this.timestamp.compareTo(other.getTimestamp());
		if (comp == 0) { // timestamps equal
			comp = Long.valueOf(this.instanceID).compareTo(Long.valueOf(other.getInstanceID()));
			if (comp == 0) { // timestamps and instanceIDs are equal - use
				// stable operation ordering
				comp = this.operation.compareTo(other.getOperation());
			}
		}

		return comp;
	}
	
	public XMLElement toXML() throws BPELFault {
		try {
			XMLDocument auditDoc = XMLUtils.newDocument();
			XMLElement entryElement = toXML(auditDoc);
			auditDoc.appendChild(entryElement);
			return entryElement;
		} catch (ParserConfigurationException e) {
		    throw new BPELFault(new QName(Audit.AUDIT_NS, AUDITENTRY_ELEM_NAME), e);
		}
	}
	
	public XMLElement toXML(Document doc) {
		XMLElement entryElement = (XMLElement) doc.createElementNS(Audit.AUDIT_NS, AUDITENTRY_ELEM_NAME);
		// The enum constant's name is written, since Operation does not override toString.
		entryElement.setAttribute(OPERATION_ATTRIB_NAME, getOperation().toString());
		entryElement.setAttribute(INSTANCEID_ATTRIB_NAME, Long.toString(getInstanceID()));
		// SimpleDateFormat keeps mutable state, so each call builds its own. The pattern drops
		// milliseconds and uses the default time zone, so entries from the same second print the
		// same timestamp.
		SimpleDateFormat formatter = new SimpleDateFormat(ISO_DATE_FORMAT_PATTERN);
		entryElement.setAttribute(TIMESTAMP_ATTRIB_NAME, formatter.format(getTimestamp())); // audit entry timestamp
		// Without a meter, the Entry element has attributes only and no children.
		if (this.meter != null) {
			XMLElement meterElement = this.meter.toXML(doc);
			entryElement.appendChild(meterElement);
		}
		
		return entryElement;
	}

}

/*
 * Keeps one process-wide, time-ordered log of audit entries and renders it as an Audit element in
 * the common namespace. The holder class creates the single instance on the first getInstance
 * call. Every add and every XML rendering takes the same reentrant lock, because the TreeSet
 * beneath it is not synchronized. The set orders and deduplicates by AuditEntry.compareTo, so an
 * entry that compares equal to one already stored is rejected. Rendering walks the set oldest
 * first, or newest first when reverseOrder is true.
 */
package com.norritec.d8.soa.test.audit;

import com.oracle.bpel.client.BPELFault;
import com.norritec.d8.soa.test.Meter;
import com.norritec.d8.soa.test.XMLSerializable;
import com.norritec.d8.soa.test.util.XMLUtils;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

public class Audit implements XMLSerializable {
	public static final String AUDIT_NS = "http://xmlns.oracle.com/ouaf/common"; //$NON-NLS-1$
	
	private static final String AUDIT_ELEM_NAME = "Audit"; //$NON-NLS-1$
	
	private final TreeSet<AuditEntry> auditing;
	private final Lock lock;

	protected Audit() {
		this.auditing = new TreeSet<AuditEntry>();
		this.lock = new ReentrantLock();
	}
	
	public static Audit getInstance() {
		return ResourceHolder.instance;
	}
	
	public boolean addAuditEntry(Operation operation, long instanceID, Meter meter) {
		AuditEntry entry;
		boolean added = false;
		try {
			lock.lockInterruptibly();
			try {
				// A new entry that compares equal to a stored one (same millisecond, instanceID
				// and operation) is rejected by the set. Rebuilding it takes a fresh timestamp, so
				// the loop repeats until the clock moves to the next millisecond and the add
				// succeeds.
				while (!added) {
					entry = new AuditEntry(operation, instanceID, meter);
					added = this.auditing.add(entry);
				} // loop until we've added an entry
			} finally {
				lock.unlock(); // always release lock
			}
		} catch (InterruptedException e) {
			// Being interrupted while waiting for the lock restores the interrupt flag, and the
			// method returns false without adding.
			Thread.currentThread().interrupt();
		}

		return added;
	}
	
	public boolean addAuditEntry(AuditEntry entry) {
		boolean success = false;
		try {
			lock.lockInterruptibly();
			try {
				// This returns false when the set already holds an entry that compares equal, even
				// if equals would tell them apart.
				success = this.auditing.add(entry);
			} finally {
				lock.unlock(); // always release lock
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return success;
	}
	
	public XMLElement toXML() throws BPELFault {
		return toXML(false);
	}
	
	public XMLElement toXML(Document doc) {
		return toXML(doc, false);
	}
	
	public XMLElement toXML(boolean reverseOrder) throws BPELFault {
		try {
			XMLDocument auditDoc = XMLUtils.newDocument();
			XMLElement auditElement = toXML(auditDoc, reverseOrder);
			auditDoc.appendChild(auditElement);
			return auditElement;
		} catch (ParserConfigurationException e) {
	        throw new BPELFault(new QName(AUDIT_NS, AUDIT_ELEM_NAME), e);
		}
	}
	
	public XMLElement toXML(Document auditDoc, boolean reverseOrder) {
		XMLElement auditElement = (XMLElement) auditDoc.createElementNS(AUDIT_NS, AUDIT_ELEM_NAME);
		
		try {
			this.lock.lockInterruptibly();
			try {
				// convert entries to XMLElement objects and add them as children of auditElement
				Iterator<AuditEntry> iterator;
				// The descending iterator puts the newest entries first; the default order is
				// oldest first.
				if (reverseOrder) iterator = this.auditing.descendingIterator();
				else              iterator = this.auditing.iterator();
				
				while(iterator.hasNext()) {
					AuditEntry entry = iterator.next();
					XMLElement entryElement = entry.toXML(auditDoc);
					auditElement.appendChild(entryElement);
				}
			} finally {
				this.lock.unlock();
			}
		} catch (InterruptedException e) {
			// After an interrupt, the Audit element comes back with no entries, and the interrupt
			// flag is set again for the caller.
			Thread.currentThread().interrupt();
		}
		
		return auditElement;
	}
	
	private static class ResourceHolder {
		public static final Audit instance = new Audit();
	}
}

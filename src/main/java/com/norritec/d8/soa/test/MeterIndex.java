package com.norritec.d8.soa.test;

import com.oracle.bpel.client.BPELFault;
import com.norritec.d8.soa.test.util.StringUtils;
import com.norritec.d8.soa.test.util.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Process-wide index of meters keyed by meter id, shared through getInstance.
 */
public class MeterIndex {
	public static final String METER_NS = "http://xmlns.oracle.com/sgg/test/Meters"; //$NON-NLS-1$
	
	private static final String METERS_ELEM_NAME = "Meters"; //$NON-NLS-1$
	
	private ConcurrentHashMap<String, Meter> meters;
	private final AtomicBoolean loaded = new AtomicBoolean(false);
	
	protected MeterIndex() {
		this.meters = new ConcurrentHashMap<String, Meter>();
	}

	/**
	 * The holder class is initialised on first call, so the single instance is created lazily and
	 * safely across threads.
	 */
	public static MeterIndex getInstance() {
		return ResourceHolder.instance;
	}
	
	public boolean isLoaded() {
		return this.loaded.get();
	}
	
	/**
	 * Returns true once any load has succeeded. If nothing is loaded yet and the root is not named
	 * Meters, nothing is stored and false is returned.
	 */
	public boolean load(XMLElement metersElement, boolean reload) throws BPELFault {
	    if (this.loaded.get() && !reload) return true; // if index is loaded and we are not reloading, do nothing.
	    
	    // Meters are parsed into a local map first, so a failing Meter constructor leaves the
	    // index untouched.
	    Map<String, Meter> loadedMeters = new HashMap<String, Meter>();
	    
	    // validate name...
	    if (metersElement.getNodeLocalName().equals(METERS_ELEM_NAME)) {
	        // read children
	        NodeList meterNodeList = metersElement.getChildNodes();
	        for (int i = 0; i < meterNodeList.getLength(); i++) {
	            Node n = meterNodeList.item(i);
	            // Skips text, comments and elements with other names, so getLocalName is called
	            // only on elements.
	            if (n.getNodeType() != Node.ELEMENT_NODE || !n.getLocalName().equals("Meter")) continue; //$NON-NLS-1$
	            
	            XMLElement meterElement = (XMLElement) n;
	            Meter meter = new Meter(meterElement);
	            // A repeated id in the same document overwrites the earlier Meter.
	            loadedMeters.put(meter.getId(), meter);
	        } // for iterate through Meter children
	    // put all loaded meters in cache (only do this if we're not already loaded OR if the reload flag is set
	    //   - this resolves a theoretical race condition)
            if (this.loaded.compareAndSet(false, true) || reload) {
                // Only the thread that wins compareAndSet, or a reload, stores its meters.
                // Clearing and refilling are separate steps, so readers can briefly see a partial
                // index.
                if (reload) this.meters.clear();
                this.meters.putAll(loadedMeters);
            }
	    } // if we found the <Meters> element
	    
	    // A caller that lost the compareAndSet still gets true, although its parsed meters were
	    // discarded.
	    return this.loaded.get();
	}
	
	public Meter addMeter(Meter meter) {
		// Replaces any meter with the same id and returns the previous one, or null.
		return this.meters.put(meter.getId(), meter);
	}
	/**
	 * Within the list, a later meter replaces an earlier one with the same id before the check
	 * against the index.
	 */
	public boolean addMeters(List<Meter> meters, boolean allowDuplicates) {
		Map<String, Meter> newMeters = new HashMap<String, Meter>();
		for (Meter meter : meters) {
			newMeters.put(meter.getId(), meter);
		}
		return putAll(newMeters, allowDuplicates);
	}
	
	public Meter removeMeter(String meterID) {
		return this.meters.remove(meterID);
	}
	
	public Meter getMeterByID(String meterID) {
		return this.meters.get(meterID);
	}
	
	public List<Meter> getMetersByRegex(String regEx) {
		List<Meter> matched = new ArrayList<Meter>();
		// The pattern must match the whole id because matches is used, not find. An invalid
		// pattern throws PatternSyntaxException.
		Pattern pattern = Pattern.compile(regEx);
		for (Meter meter : this.meters.values()) {
			Matcher matcher = pattern.matcher(meter.getId());
			if (matcher.matches()) matched.add(meter);
		}
		return matched;
	}
	
	public List<Meter> getGroupMeters(String groupName) {
		List<Meter> matched = new ArrayList<Meter>();
		// A null or blank group name returns an empty list rather than meters without a group.
		if (StringUtils.isNotBlank(groupName)) {
			for (Meter meter : this.meters.values()) {
				if (groupName.equals(meter.getGroupName())) matched.add(meter);
			}
		}
		return matched;
	}
	
	public boolean hasID(String meterID) {
		return this.meters.containsKey(meterID);
	}
	
	public XMLElement toXML() throws BPELFault {
        try {
            XMLDocument metersDoc = XMLUtils.newDocument();
            XMLElement metersElement = (XMLElement) metersDoc.createElementNS(METER_NS, METERS_ELEM_NAME);
            metersDoc.appendChild(metersElement);
            
            // Child order follows ConcurrentHashMap iteration, not insertion order.
            for(Meter meter : this.meters.values()) {
                XMLElement meterElement = meter.toXML(metersDoc);
                metersElement.appendChild(meterElement);
            }
            
            return metersElement;
        }
        catch (ParserConfigurationException e) {
            throw new BPELFault(new QName(METER_NS, METERS_ELEM_NAME), e);
        }
	}

	/**
     * Will put all the new meters if they contain no duplicates or if 
     *   duplicates are allowed.  Returns false if duplicates are not allowed and one is found, true otherwise.
	 * @param newMeters
	 * @param allowDuplicates 
	 * @return -boolean true IFF the new meters were put
	 */
	private boolean putAll(Map<String, Meter> newMeters, boolean allowDuplicates) {
		boolean retVal = true;
		// All or nothing: one id already in the index rejects the whole batch. When duplicates are
		// allowed, existing ids are overwritten.
		if (!allowDuplicates) {
			for(Map.Entry<String, Meter> entry : newMeters.entrySet()) {
				String id = entry.getKey();
				if (this.meters.containsKey(id)) {
					retVal = false;
					break;
				}
			}
		}
		if (retVal) this.meters.putAll(newMeters);
		
		return retVal;
	}

    private static class ResourceHolder {
        public static final MeterIndex instance = new MeterIndex();
    }
}

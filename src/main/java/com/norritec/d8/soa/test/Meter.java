/*
 * Holds one meter's configuration (ID, utility, service type, commissioning flag, connection,
 * device and execution status, group name and comment) and an ordered deque of Channel objects,
 * and converts it to and from XML. Each XML constructor passes attribute strings to the
 * ten-argument constructor, which parses and cross-checks them and then calls the ID constructor
 * that sets the defaults. Channels are appended afterwards, from Channel elements in a fixed
 * namespace or from a defaults source. One ReentrantLock per instance guards all mutable state,
 * and methods that touch that state take it interruptibly; on interrupt they change nothing,
 * restore the thread's interrupt flag and return their initial local value. Voltage has no field
 * of its own and is read and written through the connection status, while equality, hashing and
 * ordering use only the trimmed ID.
 */
package com.norritec.d8.soa.test;

import com.oracle.bpel.client.BPELFault;
import com.norritec.d8.soa.test.util.StringUtils;
import com.norritec.d8.soa.test.util.XMLUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Essentially a dimensional fact of energy measurements, managed as a 
 * Meter X Channel dimension.
 */
public class Meter implements Cloneable, Comparable<Meter>, XMLSerializable {

    //attributes
    public static final String METER_ELEM_NAME = "Meter";
    /**
     * Attribute names on the Meter element. The constructors and mergeConfigAttributes read them,
     * and toXML writes them, so a renamed constant changes both directions at once.
     */
    public static final String ID_ATTRIB_NAME = "id";
    public static final String UTILITY_ATTRIB_NAME = "utility";
    public static final String SVCTYPE_ATTRIB_NAME = "serviceType";
    public static final String ISCOMMISSIONED_ATTRIB_NAME = "isCommissioned";
    public static final String CONNECTIONSTATUS_ATTRIB_NAME = "connectionStatus";
    public static final String DEVICESTATUS_ATTRIB_NAME = "deviceStatus";
    public static final String EXECUTIONSTATUS_ATTRIB_NAME = "executionStatus";
    public static final String COMMENT_ELEM_NAME = "Comment";
    public static final String CHANNELS_ELEM_NAME = "Channels";

    //defaults
    public static final ServiceType SVCTYPE_DEFAULT = ServiceType.Electric;
    /**
     * Values the ID constructor assigns before any parsed attribute overrides them; isVoltage has
     * no default of its own because it follows from CONNECTIONSTATUS_DEFAULT.
     */
    public static final String UTILITY_DEFAULT = "";
    public static final boolean ISCOMMISSIONED_DEFAULT = true;
    public static final ConnectionStatus CONNECTIONSTATUS_DEFAULT = ConnectionStatus.Connected;
    public static final DeviceStatus DEVICESTATUS_DEFAULT = DeviceStatus.Instantaneous;
    public static final ExecutionStatus EXECUTIONSTATUS_DEFAULT = ExecutionStatus.Success;
    public static final String GROUP_NAME_ATTRIB_NAME = "groupName";
    public static final String GROUP_NAME_DEFAULT = "";
    public static final String IS_VOLTAGE_ATTRIB_NAME = "isVoltage";
    
    /**
     * Guards every mutable field and the channels deque; being reentrant lets locked methods such
     * as toXML and mergeConfigAttributes call the locking getters and setters without deadlocking.
     */
    private final Lock lock;

    /**
     * Stored trimmed and never reassigned, so getId, equals, hashCode and compareTo read it
     * without the lock.
     */
    private final String id;
    private ServiceType serviceType;
    private String utility;
    private boolean commissioned;
    private ConnectionStatus connectionStatus;
    private DeviceStatus deviceStatus;
    private ExecutionStatus executionStatus;
    private String comment;
    private String groupName;
    /**
     * Channels in insertion order; the deque itself is final, and clear and offer change its
     * contents under the lock.
     */
    private final Deque<Channel> channels;

    /**
     * Constructor of a meter proxy using default values
     *
     * @param id meter id (required)
     */
    public Meter(String id) {
        // A null ID is the only input rejected here; the ID is trimmed, so " M1 " and "M1" make
        // equal meters.
        if (id == null) {
            throw new IllegalArgumentException("Meter ID must be provided.");
        }
        id = id.trim();
        lock = new ReentrantLock();
        this.id = id;
        //fill in defaults
        serviceType = SVCTYPE_DEFAULT;
        utility = UTILITY_DEFAULT;
        commissioned = ISCOMMISSIONED_DEFAULT;
        connectionStatus = CONNECTIONSTATUS_DEFAULT;
        deviceStatus = DEVICESTATUS_DEFAULT;
        executionStatus = EXECUTIONSTATUS_DEFAULT;

        // Null means no comment, and toXML then writes no Comment element.
        comment = null;
        groupName = GROUP_NAME_DEFAULT;
        //new array deque
        channels = new ArrayDeque<Channel>();
    }

    /**
     * Constructor using element attributes and sub-elements
     *
     * @param meterElem The <code>meter</code> element
     */
    public Meter(XMLElement meterElem) {
        // Attributes are passed through unchanged, so ones that StringUtils.isNotBlank rejects
        // leave the defaults in place; the Comment child is looked up twice, once to test for null
        // and once to read its text.
        this(meterElem.getAttribute(ID_ATTRIB_NAME),
             meterElem.getAttribute(UTILITY_ATTRIB_NAME),
             meterElem.getAttribute(SVCTYPE_ATTRIB_NAME),
             meterElem.getAttribute(ISCOMMISSIONED_ATTRIB_NAME),
             meterElem.getAttribute(CONNECTIONSTATUS_ATTRIB_NAME),
             meterElem.getAttribute(DEVICESTATUS_ATTRIB_NAME),
             meterElem.getAttribute(EXECUTIONSTATUS_ATTRIB_NAME),
             XMLUtils.findFirstChildByLocalName(meterElem, COMMENT_ELEM_NAME) == null ? null:XMLUtils.findFirstChildByLocalName(meterElem, COMMENT_ELEM_NAME).getTextContent(),
             meterElem.getAttribute(GROUP_NAME_ATTRIB_NAME),
             meterElem.getAttribute(IS_VOLTAGE_ATTRIB_NAME)
            );
        // Runs after the delegated constructor, so any parse or consistency exception is thrown
        // before any channel is added.
        XMLElement channelsElement = XMLUtils.findFirstChildByLocalName(meterElem, CHANNELS_ELEM_NAME);
        if (channelsElement != null && channelsElement.hasChildNodes()) {

            // grab the channels collection
            NodeList nodes = channelsElement.getElementsByTagNameNS("http://xmlns.oracle.com/sgg/test/Meters", "Channel");

            for (int i = 0; i < nodes.getLength(); i++) {
                XMLElement elem = (XMLElement)nodes.item(i);
                //add the channel
                addChannel(elem);
            }
        }
    }

    /**
     * Parses string inputs into typed values and applies only the ones that pass
     * StringUtils.isNotBlank; other fields keep the defaults from the ID constructor. Enum values
     * go through Enum.valueOf, so a name that is not a constant, e.g. "connected" for Connected,
     * throws IllegalArgumentException.
     */
    public Meter(String id, String utility, String serviceType,
                 String isCommissioned, String connectionStatus,
                 String deviceStatus, String executionStatus,
                 String comment, String groupName, String isVoltage) {
        this(id);

        // Connection status and voltage are parsed first so that they can be checked against each
        // other before any setter runs.
        ConnectionStatus connStatus = null;
        if (StringUtils.isNotBlank(connectionStatus)) {
            connStatus = ConnectionStatus.valueOf(connectionStatus);
        }
        Boolean voltage = null;
        if (StringUtils.isNotBlank(isVoltage)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
            // count as false and can trigger the check below.
            voltage = Boolean.parseBoolean(isVoltage);
        }
        
        // The two inputs must agree when both are given: connectionStatus "Connected" with
        // isVoltage "false" throws, and so does "Disconnected" with "true". Any other status
        // passes with either voltage value.
        if (connStatus != null && voltage != null) {
					if ((connStatus == ConnectionStatus.Connected && !voltage) ||
					    (connStatus == ConnectionStatus.Disconnected && voltage)) {
				    throw new IllegalArgumentException("Differing connection status and voltage not allowed");
					}
        }
        
        if (StringUtils.isNotBlank(utility)) {
            setUtility(utility);
        }
        if (StringUtils.isNotBlank(serviceType)) {
            setServiceType(ServiceType.valueOf(serviceType));
        }
        if (StringUtils.isNotBlank(isCommissioned)) {
            setCommissioned(Boolean.parseBoolean(isCommissioned));
        }
        if (connStatus != null) {
            setConnectionStatus(connStatus);
        }
        if (StringUtils.isNotBlank(deviceStatus)) {
            setDeviceStatus(DeviceStatus.valueOf(deviceStatus));
        }
        if (StringUtils.isNotBlank(executionStatus)) {
            setExecutionStatus(ExecutionStatus.valueOf(executionStatus));
        }
        // Tested only against null, unlike the other inputs, so a present but empty Comment
        // element still replaces the null default.
        if (comment != null) {
            setComment(comment);
        }
        if (StringUtils.isNotBlank(groupName)) {
            setGroupName(groupName);
        }
        // Applied last, so setVoltage maps true to Connected and false to Disconnected. When
        // connectionStatus was also given, the check above guarantees that this writes the same
        // value; when only isVoltage was given, it alone decides the status.
        if (voltage != null) {
            setVoltage(voltage);
        }
    }

    /**
     * Meter attributes win over those of the defaults element, one attribute at a time, and the
     * defaults element is read only for the attributes the meter leaves blank.
     */
    public Meter(XMLElement meterElem, XMLElement defaults) {
        this(meterElem.getAttribute(ID_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(UTILITY_ATTRIB_NAME)) ? defaults.getAttribute(UTILITY_ATTRIB_NAME):meterElem.getAttribute(UTILITY_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(SVCTYPE_ATTRIB_NAME)) ? defaults.getAttribute(SVCTYPE_ATTRIB_NAME):meterElem.getAttribute(SVCTYPE_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(ISCOMMISSIONED_ATTRIB_NAME)) ? defaults.getAttribute(ISCOMMISSIONED_ATTRIB_NAME):meterElem.getAttribute(ISCOMMISSIONED_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(CONNECTIONSTATUS_ATTRIB_NAME)) ? defaults.getAttribute(CONNECTIONSTATUS_ATTRIB_NAME):meterElem.getAttribute(CONNECTIONSTATUS_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(DEVICESTATUS_ATTRIB_NAME)) ? defaults.getAttribute(DEVICESTATUS_ATTRIB_NAME):meterElem.getAttribute(DEVICESTATUS_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(EXECUTIONSTATUS_ATTRIB_NAME)) ? defaults.getAttribute(EXECUTIONSTATUS_ATTRIB_NAME):meterElem.getAttribute(EXECUTIONSTATUS_ATTRIB_NAME),
             XMLUtils.findFirstChildByLocalName(meterElem, COMMENT_ELEM_NAME) == null ? (XMLUtils.findFirstChildByLocalName(defaults, COMMENT_ELEM_NAME) != null ? XMLUtils.findFirstChildByLocalName(defaults, COMMENT_ELEM_NAME).getTextContent():null):XMLUtils.findFirstChildByLocalName(meterElem, COMMENT_ELEM_NAME).getTextContent(),
             StringUtils.isBlank(meterElem.getAttribute(GROUP_NAME_ATTRIB_NAME)) ? defaults.getAttribute(GROUP_NAME_ATTRIB_NAME):meterElem.getAttribute(GROUP_NAME_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(IS_VOLTAGE_ATTRIB_NAME)) ? (StringUtils.isBlank(meterElem.getAttribute(CONNECTIONSTATUS_ATTRIB_NAME)) ? defaults.getAttribute(IS_VOLTAGE_ATTRIB_NAME):null):meterElem.getAttribute(IS_VOLTAGE_ATTRIB_NAME)
            );

        //manually add channels, falling back to the defaults' channels
        NodeList nodes = null;
        // Channels come either all from the meter element or all from the defaults, never merged.
        // A Channels element with any child node, even one holding no Channel, suppresses the
        // fallback.
        XMLElement channelsElement = XMLUtils.findFirstChildByLocalName(meterElem, CHANNELS_ELEM_NAME);
        if (channelsElement != null && channelsElement.hasChildNodes()) {        
        	
            // grab the channels collection
            nodes = channelsElement.getElementsByTagNameNS("http://xmlns.oracle.com/sgg/test/Meters", "Channel");
        } else {
	        channelsElement = XMLUtils.findFirstChildByLocalName(defaults, CHANNELS_ELEM_NAME);
	        if (channelsElement != null && channelsElement.hasChildNodes()) {        
	        	
	            // grab the channels collection
	            nodes = channelsElement.getElementsByTagNameNS("http://xmlns.oracle.com/sgg/test/Meters", "Channel");
	        }
        }
    
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                XMLElement elem = (XMLElement)nodes.item(i);
                //add the channel
                addChannel(elem);
            }
        }    
    }

    /**
     * Same attribute fallback as above, but from a built Meter, whose typed values are turned back
     * into strings for the ten-argument constructor. isVoltage is not defaulted, so an isVoltage
     * on the element is checked against the defaults' connection status whenever the element gives
     * no connectionStatus, and a mismatch throws.
     */
    public Meter(XMLElement meterElem, Meter defaults) {
        this(meterElem.getAttribute(ID_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(UTILITY_ATTRIB_NAME)) ? defaults.getUtility():meterElem.getAttribute(UTILITY_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(SVCTYPE_ATTRIB_NAME)) ? defaults.getServiceType().toString():meterElem.getAttribute(SVCTYPE_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(ISCOMMISSIONED_ATTRIB_NAME)) ? Boolean.toString(defaults.isCommissioned()):meterElem.getAttribute(ISCOMMISSIONED_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(CONNECTIONSTATUS_ATTRIB_NAME)) ? defaults.getConnectionStatus().toString():meterElem.getAttribute(CONNECTIONSTATUS_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(DEVICESTATUS_ATTRIB_NAME)) ? defaults.getDeviceStatus().toString():meterElem.getAttribute(DEVICESTATUS_ATTRIB_NAME),
             StringUtils.isBlank(meterElem.getAttribute(EXECUTIONSTATUS_ATTRIB_NAME)) ? defaults.getExecutionStatus().toString():meterElem.getAttribute(EXECUTIONSTATUS_ATTRIB_NAME),
             XMLUtils.findFirstChildByLocalName(meterElem, COMMENT_ELEM_NAME) == null ? defaults.getComment():XMLUtils.findFirstChildByLocalName(meterElem, COMMENT_ELEM_NAME).getTextContent(),
             StringUtils.isBlank(meterElem.getAttribute(GROUP_NAME_ATTRIB_NAME)) ? defaults.getGroupName():meterElem.getAttribute(GROUP_NAME_ATTRIB_NAME),
             meterElem.getAttribute(IS_VOLTAGE_ATTRIB_NAME)
            );
        
        XMLElement channelsElement = XMLUtils.findFirstChildByLocalName(meterElem, CHANNELS_ELEM_NAME);
        if (channelsElement != null && channelsElement.hasChildNodes()) {
            // grab the channels collection
            NodeList nodes = channelsElement.getElementsByTagNameNS("http://xmlns.oracle.com/sgg/test/Meters", "Channel");
            for (int i = 0; i < nodes.getLength(); i++) {
                XMLElement elem = (XMLElement)nodes.item(i);
                //add the channel
                addChannel(elem);
            }
        } else {
            // getChannels returns a snapshot copy, and addChannel stores each Channel by
            // reference, so this meter and the defaults meter share the same Channel objects.
            if (defaults.getChannels().size() > 0) {
                for (Channel c : defaults.getChannels()) {
                    addChannel(c);                
                }
            }
        }

    }

    /**
     * Backs clone(): it creates a fresh lock and clones each Channel, so the copy shares neither
     * lock nor channel objects with the source. Each getter on the source takes the source's lock
     * separately.
     */
    protected Meter(Meter other) {
        lock = new ReentrantLock();
        this.id = other.getId();
        this.serviceType = other.getServiceType();
        this.utility = other.getUtility();
        this.commissioned = other.isCommissioned();
        this.connectionStatus = other.getConnectionStatus();
        this.deviceStatus = other.getDeviceStatus();
        this.executionStatus = other.getExecutionStatus();
        this.comment = other.getComment();
        this.groupName = other.getGroupName();
        this.channels = new ArrayDeque<Channel>();
        for(Channel channel : other.getChannels()) {
            this.channels.offer(channel.clone());
        }    
    }

    /**
     * Read the values of all channels of this meter.
     *
     * @return one reading per channel
     */
    public List<Reading> readMeterChannels() {
        //new list
        ArrayList<Reading> list = new ArrayList<Reading>();
        //create a meter reader
        MeterReader mr = new MeterReader();
        // The lock is held for the whole loop, so channels cannot be added or removed while
        // readings are taken. The list is in deque order, one Reading per channel. If interrupted
        // before the lock is taken, the list comes back empty.
        try {
            lock.lockInterruptibly();
            try {
                for(Channel channel : channels) {
                    list.add(mr.readMeterChannel(channel));
                }
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return list;
    }

    /**
     * Process attribute values from the passed element and update the
     * corresponding Meter config attributes. Used when processing Meter
     * collections that include meters that are already configured. Any
     * attributes present are stored to this meter's config attributes.
     *
     * @param update XML document element carrying meter config update attributes
     */
    public void mergeConfigAttributes(XMLElement update) {
        // All updates happen under one lock hold, so other threads see none of them until the
        // merge finishes. The setters reenter the same lock.
        try {
            lock.lockInterruptibly();
            try {
                // hasAttribute is used here, not a blank check, so an attribute that is present
                // but empty is still applied, e.g. utility="" sets the utility, and an empty enum
                // attribute makes valueOf throw. An exception raised partway leaves the earlier
                // updates applied, and the finally block still releases the lock.
                if (update.hasAttribute(Meter.UTILITY_ATTRIB_NAME)) {
                    setUtility(update.getAttribute(Meter.UTILITY_ATTRIB_NAME));
                }            
                if (update.hasAttribute(Meter.SVCTYPE_ATTRIB_NAME)) {
                    setServiceType(ServiceType.valueOf(update.getAttribute(Meter.SVCTYPE_ATTRIB_NAME)));
                }
                if (update.hasAttribute(Meter.ISCOMMISSIONED_ATTRIB_NAME)) {
                    setCommissioned(Boolean.parseBoolean(update.getAttribute(Meter.ISCOMMISSIONED_ATTRIB_NAME)));
                }
                if (update.hasAttribute(Meter.CONNECTIONSTATUS_ATTRIB_NAME)) {
                    setConnectionStatus(ConnectionStatus.valueOf(update.getAttribute(Meter.CONNECTIONSTATUS_ATTRIB_NAME)));
                }
                if (update.hasAttribute(Meter.DEVICESTATUS_ATTRIB_NAME)) {
                    setDeviceStatus(DeviceStatus.valueOf(update.getAttribute(Meter.DEVICESTATUS_ATTRIB_NAME)));
                }
                if (update.hasAttribute(Meter.EXECUTIONSTATUS_ATTRIB_NAME)) {
                    setExecutionStatus(ExecutionStatus.valueOf(update.getAttribute(Meter.EXECUTIONSTATUS_ATTRIB_NAME)));
                }
                if (update.hasAttribute(Meter.GROUP_NAME_ATTRIB_NAME)) {
                    setGroupName(update.getAttribute(Meter.GROUP_NAME_ATTRIB_NAME));
                }
                // Runs after the connectionStatus update, so when both attributes are present
                // isVoltage decides the final status; nothing checks the two against each other
                // here, unlike in the ten-argument constructor.
                if (update.hasAttribute(Meter.IS_VOLTAGE_ATTRIB_NAME)) {
                    setVoltage(Boolean.parseBoolean(update.getAttribute(Meter.IS_VOLTAGE_ATTRIB_NAME)));
                }
                
                // comment/description
                XMLElement commentElem = XMLUtils.findFirstChildByLocalName(update, Meter.COMMENT_ELEM_NAME);
                if (commentElem != null) {
                    setComment(commentElem.getTextContent());
                }

                //if channel elements are provided, override
                XMLElement channelsElement = XMLUtils.findFirstChildByLocalName(update, CHANNELS_ELEM_NAME);
                // Channels are replaced as a whole, not merged: a Channels element with child
                // nodes clears the existing list first, while a missing or empty one keeps the
                // list unchanged.
                if (channelsElement != null && channelsElement.hasChildNodes()) {
                    // new channel set clears all channels
                    channels.clear();
                    NodeList nodes = channelsElement.getElementsByTagNameNS("http://xmlns.oracle.com/sgg/test/Meters", "Channel");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        XMLElement elem = (XMLElement)nodes.item(i);
                        //add the channel
                        addChannel(elem);
                    }
                }
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Convenience method to be used to add channel readings to a meter.
     * Useful when constructing a meter and its readings. Note that the
     * channel is referenced, not copied.
     *
     * @param channel other channel object
     */
    public void addChannel(Channel channel) {
        // offer appends at the tail and allows duplicates; ArrayDeque throws NullPointerException
        // for a null channel.
        try {
            lock.lockInterruptibly();
            try {
                channels.offer(channel);
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Convenience method to be used to add channel readings to a meter.
     * Useful when constructing a meter and its readings.
     *
     * @param channelElement meter result channel definition
     */
    public void addChannel(XMLElement channelElement) {
        // The Channel is parsed before addChannel takes the lock, so a parse failure leaves the
        // deque untouched.
        addChannel(new Channel(channelElement));
    }

    /**
     * Remove a channel from this meter (if it exists). The lookup is based
     * on the Channel equals() comparison.
     *
     * @param channel Channel object to be removed from list
     */
    public void removeChannel(Channel channel) {
        try {
            lock.lockInterruptibly();
            try {
                // ArrayDeque.remove(Object) removes only the first element equal to the argument;
                // further duplicates stay, and a missing channel is ignored.
                channels.remove(channel);
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Clear/reset the meter channel results assigned to a meter.
     */
    public void clearChannels() {
        try {
            lock.lockInterruptibly();
            try {
                channels.clear();
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Logical composite key used to compare meters for equality. Note that
     * this currently only uses the meter ID attribute for comparison.
     *
     * @param object Object to be compared for equality with this Meter
     * @return true if the passed Object is also a Meter and their IDs match
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if(!(object instanceof Meter)) {
            return false;
        }
        Meter other = (Meter)object;
        // id is non-null and final, so this needs no null check and agrees with hashCode and
        // compareTo.
        return this.id.equals(other.id);
    }

    /**
     * Hash code
     *
     * @return hash code of Meter
     */
    @Override
    public int hashCode() {
        int PRIME = 37;
        int result = 1;
        // Only the ID feeds the hash, e.g. 37 * 1 + id.hashCode(), so meters with equal IDs hash
        // alike whatever their other fields or channels.
        result = PRIME * result + id.hashCode();
        return result;
    }

    /**
     * Comparator comparing meter IDs
     *
     * @param other other Meter to compare with
     */
    @Override
    public int compareTo(Meter other) {
        if (this == other) {
            return 0;
        }
        // Plain String ordering, so "M10" sorts before "M2" because the character '1' is less than
        // '2'. It returns 0 exactly when equals is true.
        return getId().compareTo(other.getId());
    }

    /**
     * Meter cloning. Intended to be used to copy meters into new collections
     * and is useful since channel readings may be stored in a Meter.
     *
     * @return Meter clone
     */
    @Override
    public Meter clone() {
        // Uses the copy constructor, not Object.clone, so the clone gets its own lock and its own
        // channel copies.
        return new Meter(this);
    }

    public String getId() {
        return id;
    }

    public void setServiceType(ServiceType serviceType) {
        try {
            lock.lockInterruptibly();
            try {
                this.serviceType = serviceType;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public ServiceType getServiceType() {
        ServiceType s = null;
        try {
            lock.lockInterruptibly();
            try {
                s = serviceType;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    public void setUtility(String utility) {
        try {
            lock.lockInterruptibly();
            try {
                this.utility = utility;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String getUtility() {
        String s = null;
        try {
            lock.lockInterruptibly();
            try {
                s = utility;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    public void setCommissioned(boolean isCommissioned) {
        try {
            lock.lockInterruptibly();
            try {
                this.commissioned = isCommissioned;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isCommissioned() {
        // Starts as true, so an interrupt before the lock is taken reports the meter as
        // commissioned.
        boolean b = true;
        try {
            lock.lockInterruptibly();
            try {
                b = commissioned;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return b;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        try {
            lock.lockInterruptibly();
            try {
                this.connectionStatus = connectionStatus;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public ConnectionStatus getConnectionStatus() {
        ConnectionStatus s = null;
        try {
            lock.lockInterruptibly();
            try {
                s = connectionStatus;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        try {
            lock.lockInterruptibly();
            try {
                this.deviceStatus = deviceStatus;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public DeviceStatus getDeviceStatus() {
        DeviceStatus s = null;
        try {
            lock.lockInterruptibly();
            try {
                s = deviceStatus;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    public void setExecutionStatus(ExecutionStatus executionStatus) {
        try {
            lock.lockInterruptibly();
            try {
                this.executionStatus = executionStatus;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public ExecutionStatus getExecutionStatus() {
        ExecutionStatus s = null;
        try {
            lock.lockInterruptibly();
            try {
                s = executionStatus;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }
    
    public void setVoltage(boolean voltage) {
    	// Voltage has no field of its own; true stores Connected and false stores Disconnected.
    	setConnectionStatus(voltage ? ConnectionStatus.Connected : ConnectionStatus.Disconnected);
    }
    
    public boolean isVoltage() {
    	// Any status other than Connected, not just Disconnected, reads as no voltage.
    	return getConnectionStatus().equals(ConnectionStatus.Connected);
    }

    public void setGroupName(String groupName) {
        try {
            lock.lockInterruptibly();
            try {
                this.groupName = groupName;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String getGroupName() {
        String s = null;
        try {
            lock.lockInterruptibly();
            try {
                s = groupName;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    public void setComment(String comment) {
        try {
            lock.lockInterruptibly();
            try {
                this.comment = comment;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String getComment() {
        String s = null;
        try {
            lock.lockInterruptibly();
            try {
                s = comment;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    public Deque<Channel> getChannels() {
        Deque<Channel> snapshot = null;
        try {
            lock.lockInterruptibly();
            try {
                // Copies the deque under the lock so callers can iterate without holding it, and
                // changes to the copy do not reach this meter; the Channel objects are shared, not
                // cloned. An interrupt yields null rather than an empty deque.
                snapshot = new ArrayDeque<Channel>(channels);
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return snapshot;
    }

    @Override
    public XMLElement toXML() throws BPELFault {
        try {
            // A new document is made for each call, and the element becomes its root, so each
            // meter serialized this way lives in its own document.
            XMLDocument meterDoc = XMLUtils.newDocument();
            XMLElement meterElement = toXML(meterDoc);
            meterDoc.appendChild(meterElement);
            return meterElement;
        } catch (ParserConfigurationException e) {
            // ParserConfigurationException is wrapped in a BPELFault named by the meter element's
            // qualified name, so callers only have to handle BPELFault.
            throw new BPELFault(new QName("http://xmlns.oracle.com/sgg/test/Meters", METER_ELEM_NAME), e);
        }
    }

    @Override
    public XMLElement toXML(Document doc) {
        // The element is created before the lock is taken; an interrupt returns it bare, with no
        // attributes or children.
        XMLElement meterElement = (XMLElement)doc.createElementNS("http://xmlns.oracle.com/sgg/test/Meters", METER_ELEM_NAME);
        // Holding the lock across all the getter calls, which reenter it, makes the attributes
        // come from one consistent state.
        try {
            lock.lockInterruptibly();
            try {
                meterElement.setAttribute(ID_ATTRIB_NAME, getId());
                meterElement.setAttribute(UTILITY_ATTRIB_NAME, getUtility());
                meterElement.setAttribute(SVCTYPE_ATTRIB_NAME, getServiceType().toString());
                meterElement.setAttribute(ISCOMMISSIONED_ATTRIB_NAME, Boolean.toString(isCommissioned()));
                meterElement.setAttribute(CONNECTIONSTATUS_ATTRIB_NAME, getConnectionStatus().toString());
                meterElement.setAttribute(DEVICESTATUS_ATTRIB_NAME, getDeviceStatus().toString());
                meterElement.setAttribute(EXECUTIONSTATUS_ATTRIB_NAME, getExecutionStatus().toString());
                meterElement.setAttribute(GROUP_NAME_ATTRIB_NAME, getGroupName());
                // Written from the same connection status as the attribute above, so reading this
                // element back through the ten-argument constructor always passes its consistency
                // check.
                meterElement.setAttribute(IS_VOLTAGE_ATTRIB_NAME, Boolean.toString(isVoltage()));
                
                // Reads the field directly under the held lock. A blank comment writes no Comment
                // element, so reading it back gives null instead of the blank text.
                if (StringUtils.isNotBlank(comment)) {
                    XMLElement commentElement = (XMLElement)doc.createElementNS("http://xmlns.oracle.com/sgg/test/Meters", COMMENT_ELEM_NAME);
                    meterElement.appendChild(commentElement);
                    commentElement.appendChild(doc.createTextNode(comment));
                }

                // No Channels element is written for an empty deque, which matches the readers,
                // since each of them treats a missing Channels element as having no channels.
                if (!channels.isEmpty()) {
                    XMLElement channelsElement = (XMLElement)doc.createElementNS("http://xmlns.oracle.com/sgg/test/Meters", CHANNELS_ELEM_NAME);
                    meterElement.appendChild(channelsElement);
                    for(Channel channel : channels) {
                        channelsElement.appendChild(channel.toXML(doc));
                    }
                }
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return meterElement;
    }
}

/*
 * Immutable unit-of-measure settings for a channel: a code, a display name, a decimal count and an
 * optional description, with defaults filled in at construction. It is read from and written to a
 * Channel XML element through the uomCode, uomName, decimals and description attributes. Equality,
 * hashing and ordering look only at the code and the name.
 */
package com.norritec.d8.soa.test;

import com.oracle.bpel.client.BPELFault;
import com.norritec.d8.soa.test.util.StringUtils;
import com.norritec.d8.soa.test.util.XMLUtils;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

public class Channel implements Cloneable, Comparable<Channel>, XMLSerializable
{
	public static final String CHANNEL_ELEM_NAME			= "Channel";
	
	public static final String UOMCODE_ATTRIB_NAME		= "uomCode";
	public static final String UOMNAME_ATTRIB_NAME		= "uomName";
	public static final String DECIMALS_ATTRIB_NAME		= "decimals";
	public static final String DESC_ATTRIB_NAME			= "description";

	private static final String	DEFAULT_UOMCODE			= "kWh";
	private static final int	DEFAULT_DECIMALS		= 2;

	//---------------------------------------------------------
	//	Instance Members
	private final String				uomCode;
	private final String				uomName;
	private final int					decimals;
	private final String				description;

	//---------------------------------------------------------
	//	constructors
	public Channel(XMLElement channelElement)
	{
		// Reads the four attributes. A missing or blank decimals attribute becomes null so that
		// the main constructor applies its default, while a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		this (
			channelElement.getAttribute(UOMCODE_ATTRIB_NAME),
			channelElement.getAttribute(UOMNAME_ATTRIB_NAME),
			(channelElement.hasAttribute(DECIMALS_ATTRIB_NAME) && !StringUtils.isBlank(channelElement.getAttribute(DECIMALS_ATTRIB_NAME))) ?
				Integer.valueOf(channelElement.getAttribute(DECIMALS_ATTRIB_NAME)) : null,
			channelElement.hasAttribute(DESC_ATTRIB_NAME) ?
				channelElement.getAttribute(DESC_ATTRIB_NAME) : null);
	}
	/**
	 * Fills gaps in order: a blank code becomes kWh, then a blank name takes the already resolved
	 * code, so two blanks yield kWh for both. A decimals value of null or -1 becomes 2, and the
	 * description is kept as given, null included.
	 */
	public Channel(String uomCode, String uomName, Integer decimals, String description)
	{
		if (StringUtils.isBlank(uomCode))
			uomCode = DEFAULT_UOMCODE;
		this.uomCode = uomCode;
		
		if (StringUtils.isBlank(uomName))
			uomName = uomCode;
		this.uomName = uomName;
		
		if (decimals == null || decimals < 0)
			decimals = DEFAULT_DECIMALS;
		this.decimals = decimals;
		
		this.description = description;
	}
	/**
	 * Copy constructor used by clone. The fields are Strings and an int, so copying them one by
	 * one is enough.
	 */
	protected Channel(Channel other)
	{
		this.uomCode = other.getUomCode();
		this.uomName = other.getUomName();		
		this.decimals = other.getDecimals();
		this.description = other.getDescription();
	}
	

	//---------------------------------------------------------
	//	equality
	//	Compares only uomCode and uomName
	public boolean equals(Object object)
	{
		if (this == object)
			return true;
		
		if (!(object instanceof Channel))
			return false;
		
		Channel other = (Channel) object;

		// Decimals and description are ignored, so two channels that differ only in those fields
		// are equal.
		if (this.uomCode == null ? other.uomCode != null : !this.uomCode.equals(other.uomCode))
			return false;
		
		if (this.uomName == null ? other.uomName != null : !this.uomName.equals(other.uomName))
			return false;
		
		return true;
	}
	public int hashCode()
	{
		final int	PRIME	= 37;
		int			result	= 1;
		
		// Hashes the same two fields that equals compares, so equal channels get equal hashes. The
		// result is 37 × (37 + code hash) + name hash.
		result = PRIME * result + (uomCode == null ? 0 : uomCode.hashCode());
		result = PRIME * result + (uomName == null ? 0 : uomName.hashCode());
		
		return result;
	}

	//---------------------------------------------------------
	//	Ordering interface
	//	Compare only uomCode and uomName
	public int compareTo(Channel other)
	{
		if (this == other)
			return 0;
		
		// Orders by code first and uses the name only to break ties, which matches the fields that
		// equals uses.
		int compare = getUomCode().compareTo(other.getUomCode());
		if (compare == 0) {
			compare = getUomName().compareTo(other.getUomName());
		}
		
		return compare;
	}
	
	//---------------------------------------------------------
	//	Cloneable interface
	public Channel clone()
	{
		return new Channel(this);
	}

	//---------------------------------------------------------
	//	access

	public String getUomCode()
	{
		return uomCode;
	}

	public String getUomName()
	{
		return uomName;
	}

	public int getDecimals()
	{
		return decimals;
	}

	public String getDescription()
	{ return description; }
	
	//---------------------------------------------------------
	//	XMLSerializable interface
	public XMLElement toXML() throws BPELFault
	{
		// Builds the element in a fresh document and attaches it as the root, so the returned
		// element has an owner document. A parser setup failure is rethrown as a BPELFault named
		// after the Channel element.
		try {
			XMLDocument	channelDoc		= XMLUtils.newDocument();
			XMLElement	channelElem	= toXML(channelDoc);
			channelDoc.appendChild(channelElem);

			return channelElem;
		}
		catch (ParserConfigurationException e) {
			throw new BPELFault(new QName("http://xmlns.oracle.com/sgg/test/Meters", Channel.CHANNEL_ELEM_NAME), e);
		}
	}
	public XMLElement toXML(Document doc)
	{
		// Creates the element in the given document without attaching it, so the caller decides
		// where it goes.
		XMLElement channelElem	= (XMLElement) doc.createElementNS("http://xmlns.oracle.com/sgg/test/Meters", Channel.CHANNEL_ELEM_NAME);
		
		channelElem.setAttribute(UOMCODE_ATTRIB_NAME, getUomCode());
		channelElem.setAttribute(UOMNAME_ATTRIB_NAME, getUomName());
		channelElem.setAttribute(DECIMALS_ATTRIB_NAME, Integer.toString(getDecimals()));
		
		String desc = getDescription();
		if (desc != null)
			channelElem.setAttribute(DESC_ATTRIB_NAME, desc);
		
		return channelElem;
	}
}

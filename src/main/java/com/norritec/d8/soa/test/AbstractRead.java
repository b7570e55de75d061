/*
 * Base class for readings tied to one Channel, which is fixed at construction. Subclasses use it
 * to format numbers to that channel's decimal count and to copy the channel's unit and description
 * onto a ChannelReading XML element.
 */
package com.norritec.d8.soa.test;

import java.text.NumberFormat;

import oracle.xml.parser.v2.XMLElement;

public abstract class AbstractRead implements Reading
{
	public static final String CHANNELREADING_ELEM_NAME = "ChannelReading";
	
	protected final Channel channel;
	
	public AbstractRead(Channel channel){
		this.channel = channel;
	}
	
	public Channel getChannel()
	{
		return channel;
	}

	/**
	 * Builds a new formatter on each call, with exactly the channel's number of decimals and no
	 * grouping. With 2 decimals, 1234.5 prints as 1234.50 in an English locale.
	 */
	protected NumberFormat getFormatter()
	{
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMinimumFractionDigits(channel.getDecimals());
		formatter.setMaximumFractionDigits(channel.getDecimals());
		formatter.setGroupingUsed(false);
		
		return formatter;
	}
	
	protected void addChannelAttributes(XMLElement channelReadElem)
	{
		// With no channel the element is left unchanged, and a null description is skipped rather
		// than written.
		if (getChannel() != null) {
			channelReadElem.setAttribute(Channel.UOMCODE_ATTRIB_NAME, getChannel().getUomCode());
			channelReadElem.setAttribute(Channel.UOMNAME_ATTRIB_NAME, getChannel().getUomName());
			channelReadElem.setAttribute(Channel.DECIMALS_ATTRIB_NAME, Integer.toString(getChannel().getDecimals()));
			
			String desc = getChannel().getDescription();
			if (desc != null)
				channelReadElem.setAttribute(Channel.DESC_ATTRIB_NAME, desc);
		}
	}
}

/*
 * Serves a set of BPEL operations over an in-memory meter store. Each public method reads its
 * request element from a process variable by XPath, looks up or changes meters through the
 * MeterIndex singleton, and writes a result into that operation's output variable. Most
 * single-meter operations also write a meterFound flag that the process branches on. Most
 * successful operations add an entry to the Audit singleton under the composite instance ID parsed
 * from the instanceID variable, so MeterIndex and Audit hold state shared across calls and
 * instances. In every method with a try block, a BPELFault is logged and rethrown, and any other
 * error is logged and wrapped in a new BPELFault named after the operation.
 */
package com.norritec.d8.soa.test;

import com.collaxa.cube.engine.audit.AuditLevel;
import com.collaxa.cube.engine.ext.bpel.v1.nodes.BPELXExecLet;
import com.oracle.bpel.client.BPELFault;
import com.norritec.d8.soa.test.audit.Audit;
import com.norritec.d8.soa.test.audit.Operation;
import com.norritec.d8.soa.test.util.DateUtils;
import com.norritec.d8.soa.test.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The inherited getVariableData, setVariableData and addAuditTrailEntry act on the running process
 * instance, so each method works only inside a BPEL instance that declares the variables it names.
 * The class keeps no instance fields; all state that outlives a call sits in the MeterIndex and
 * Audit singletons.
 */
public class EmbeddingDropZone extends BPELXExecLet
{

    public static void main(String[] args) throws Exception
    {
    }
    
    /**
     * XSLT 1.0 stylesheet that turns an EventsArrived document into a DataArrived message with one
     * ReadData entry carrying the request token Id and the serial number (written into Identifier,
     * DeviceClass and DeviceSerialNumber), plus one MeterEvent per input event. Arguments is
     * emitted only when the first Argument has a non-empty Name, because string() of a node-set
     * takes its first node. ID, Source, SequenceNumber and UnreportedEventCount are emitted only
     * when non-empty. UnreportedEventCount is read beside input, not inside it.
     */
    private static final String EXCEPTIONS_ARRIVED_XSL_TO_ITRON =
            "<xsl:stylesheet version=\"1.0\" \n" +
            "      xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n" +
            "      xmlns:data=\"http://www.itron.com/ami/2008/10/data\"\n" +
            "      xmlns:com=\"http://www.itron.com/ami/2008/10/common\" \n" +
            "      xmlns:ev=\"http://www.itron.com/ami/2008/10/events\">\n" +
            "      \n" +
            "\t<xsl:output method=\"xml\" version=\"1.0\" encoding=\"UTF-8\" indent=\"yes\"/>\n" +
            "\t\n" +
            "\t<xsl:template match=\"EventsArrived\">\n" +
            "\t   <DataArrived xmlns=\"http://www.itron.com/ami/2008/10/data\">\n" +
            "\t      <input>\n" +
            "\t         <xsl:apply-templates select=\"./input/RequestToken\"/>\n" +
            "\t         <ReadDataCollection>\n" +
            "\t            <ReadData>\n" +
            "\t               <Identifier><xsl:value-of select=\"./input/ElectronicSerialNumber\"/></Identifier>\n" +
            "\t               <DeviceClass><xsl:value-of select=\"./input/ElectronicSerialNumber\"/></DeviceClass>\n" +
            "\t               <ScalingType>None</ScalingType>\n" +
            "\t               <EventLog>\n" +
            "   \t               <xsl:apply-templates select=\"./input/EventLog/MeterEvents\"/>\n" +
            "   \t               <xsl:if test=\"string-length(./UnreportedEventCount) &gt; 0\"> \n" +
            "                        <ev:UnreportedEventCount><xsl:value-of select=\"./UnreportedEventCount\"/></ev:UnreportedEventCount> \n" +
            "                     </xsl:if>\n" +
            "  \t               </EventLog>\n" +
            "\t               <DeviceSerialNumber><xsl:value-of select=\"./input/ElectronicSerialNumber\"/></DeviceSerialNumber>\n" +
            "\t            </ReadData>\n" +
            "\t         </ReadDataCollection>\n" +
            "\t      </input>\n" +
            "\t   </DataArrived>\n" +
            "\t</xsl:template>\n" +
            "\t\n" +
            "\t<xsl:template match=\"RequestToken\">\n" +
            "\t   <data:RequestToken>\n" +
            "\t      <com:Id><xsl:value-of select=\"./Id\"/></com:Id>\n" +
            "\t   </data:RequestToken>\n" +
            "\t</xsl:template>\n" +
            "\t\n" +
            "\t<xsl:template match=\"MeterEvents\">\n" +
            "      <ev:MeterEvents>\n" +
            "         <xsl:for-each select=\"./MeterEvent\">\n" +
            "            <ev:MeterEvent>\n" +
            "               <ev:Timestamp>\n" +
            "                  <xsl:choose>\n" +
            "                     <xsl:when test=\"substring(./Timestamp, 11, 1) = 'T'\">\n" +
            "                        <xsl:value-of select=\"./Timestamp\"/>\n" +
            "                     </xsl:when>\n" +
            "                     <xsl:otherwise>\n" +
            "      \t               <xsl:value-of select=\"concat(substring(./Timestamp, 1, 10), 'T', substring(./Timestamp, 12,2), ':', substring   (./Timestamp, 15, 2), ':', substring(./Timestamp, 18, 2))\"/>\n" +
            "                     </xsl:otherwise>\n" +
            "                  </xsl:choose>\n" +
            "               </ev:Timestamp>\n" +
            "               <ev:Category><xsl:value-of select=\"./Category\"/></ev:Category>\n" +
            "               <ev:LogType><xsl:value-of select=\"./LogType\"/></ev:LogType>\n" +
            "               <ev:Name><xsl:value-of select=\"./Name\"/></ev:Name>\n" +
            "               <xsl:if test=\"string-length(./Arguments/Argument/Name) &gt; 0\">\n" +
            "                  <ev:Arguments>\n" +
            "                     <xsl:for-each select=\"./Arguments/Argument\">\n" +
            "                        <ev:Argument>\n" +
            "                           <ev:Name><xsl:value-of select=\"./Name\"/></ev:Name>\n" +
            "                           <ev:Value><xsl:value-of select=\"./Value\"/></ev:Value>\n" +
            "                        </ev:Argument>\n" +
            "                     </xsl:for-each>\n" +
            "                  </ev:Arguments>\n" +
            "               </xsl:if>\n" +
            "               <xsl:if test=\"string-length(./ID) &gt; 0\">\n" +
            "                  <ev:ID><xsl:value-of select=\"./ID\"/></ev:ID>\n" +
            "               </xsl:if>\n" +
            "               <xsl:if test=\"string-length(./Source) &gt; 0\">\n" +
            "                  <ev:Source><xsl:value-of select=\"./Source\"/></ev:Source>\n" +
            "               </xsl:if>\n" +
            "               <xsl:if test=\"string-length(./SequenceNumber) &gt; 0\">\n" +
            "                  <ev:SequenceNumber><xsl:value-of select=\"./SequenceNumber\"/></ev:SequenceNumber>\n" +
            "               </xsl:if>\n" +
            "            </ev:MeterEvent>\n" +
            "         </xsl:for-each>\n" +
            "      </ev:MeterEvents>\n" +
            "\t</xsl:template>\n" +
            "\t\n" +
            "</xsl:stylesheet>";
    
    /**
     * Only logs a confirmation when ReadingStartTime is before ReadingEndTime. When it is not, the
     * method returns without a fault or trail entry, so a reversed range does not stop the
     * process. There is no try block, so an exception from DateUtils or a failed cast propagates
     * unwrapped.
     */
    public void checkDates() throws BPELFault
    {
        // Check dates
        String startDate = (String) getVariableData("ContingencyReadByEndpoints_InputVariable", "parameters",
                "ns1:request/ns1:Parameters/ns1:ReadingStartTime");
        String endDate = (String) getVariableData("ContingencyReadByEndpoints_InputVariable", "parameters",
                "ns1:request/ns1:Parameters/ns1:ReadingEndTime");
        // Whether equal times, or strings DateUtils cannot parse, count as before is decided
        // inside DateUtils.isBefore.
        boolean isBefore = DateUtils.isBefore(startDate, endDate);
        if (isBefore)
        {
            addAuditTrailEntry("VERIFIED:  ReadingStartTime is before ReadingEndTime");
        }
    }

    public void executeFindAuditPolicy() throws BPELFault
    {
        AuditLevel.getSoaInfraAuditLevel();
    }
    
    /**
     * Copies the entries of the shared Audit log into the ViewAuditTrailResult element of the
     * output variable. It adds no Audit entry of its own, so viewing the log does not grow it. The
     * output variable must already hold that result element, because entries are appended to the
     * element read from it.
     */
    public void executeViewAuditTrail() throws BPELFault
    {
        try
        {
            XMLElement root = (XMLElement) getVariableData("viewAuditTrailOutputVariable", "payload",
                    "/client:ViewAuditTrailResult");
            // The nodes built by Audit.toXML belong to another DOM document, and DOM refuses to
            // append a node owned by a different document. Each entry is therefore imported into
            // this output document first.
            Document outputDoc = root.getOwnerDocument();

            Audit audit = Audit.getInstance();
            // The flag is passed straight to Audit.toXML, and the order of the entries it returns
            // is decided there.
            boolean REVERSE = true;
            XMLElement auditRoot = audit.toXML(REVERSE);

            NodeList entries = auditRoot.getChildNodes();
            // Only element children are copied, so whitespace text or comments between entries are
            // dropped. importNode with deep set to true copies each entry's whole subtree and
            // leaves the Audit document as it was.
            for (int i = 0; i < entries.getLength(); i++)
            {
                Node n = entries.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    root.appendChild(outputDoc.importNode(n, true));
                }
            }
        }
        catch (BPELFault e)
        {
            // A BPELFault is logged, with its message as a second entry when that message is not
            // blank, then rethrown unchanged so the process still sees the original fault name.
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            // Any other error, checked or unchecked, is logged the same way and wrapped in a
            // BPELFault. Its QName has an empty namespace and a local name for this operation,
            // which is what a catch in the process can match on.
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_ViewAuditTrail"), t);
        }
    }

    /**
     * The request element does two jobs: its id attribute names the meter, and the whole element
     * becomes the Channel the meter removes. How that Channel is matched against the meter's own
     * channels is up to Meter and Channel. An unknown meter id is not a fault; it only sets
     * meterFound to false and logs.
     */
    public void executeRemoveMeterChannel() throws BPELFault
    {
        try
        {
            XMLElement channelElement = (XMLElement) getVariableData("removeMeterChannelInputVariable",
                    "payload", "/client:RemoveMeterChannelRequest");
            String meterID = channelElement.getAttribute("id");
            MeterIndex index = MeterIndex.getInstance();
            // hasID is checked before getMeterByID, so an unknown id takes the not-found branch
            // instead of depending on what getMeterByID returns for it.
            boolean hasID = index.hasID(meterID);
            // Both branches write meterFound, so a value left from an earlier operation in the
            // same instance never decides the process's next branch.
            if (hasID)
            {

                Meter meter = index.getMeterByID(meterID);

                Channel channel = new Channel(channelElement);
                // The channel is removed before any output is written. If a later step throws,
                // such as parsing instanceID, the removal stays in the shared index while the
                // operation still ends in a fault.
                meter.removeChannel(channel);

                // Set meter outcome
                setVariableData("removeMeterChannelOutputVariable", "payload", "/client:RemoveMeterChannelResult",
                        Boolean.TRUE, false);
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                // instanceID holds a string. A value that is not a decimal long makes parseLong
                // throw NumberFormatException, which the catch below wraps as
                // Java_RemoveMeterChannel.
                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                Audit.getInstance().addAuditEntry(Operation.RemoveMeterChannel, compositeInstanceId, meter);

                // The two-argument trail entry attaches the request element as detail beside the
                // message.
                addAuditTrailEntry("Successfully removed channel", channelElement);
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }
        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_RemoveMeterChannel"), t);
        }

    }

    /**
     * Mirror of the channel removal: the same request element gives the meter id and is passed
     * unconverted to Meter.addChannel. The output result is set to TRUE whenever the meter exists.
     * A failure inside addChannel surfaces as a Java_AddMeterChannel fault, not as a false result.
     */
    public void executeAddMeterChannel() throws BPELFault
    {
        try
        {
            XMLElement channelElement = (XMLElement) getVariableData("addMeterChannelInputVariable",
                    "payload", "/client:AddMeterChannelRequest");
            String meterID = channelElement.getAttribute("id");
            MeterIndex index = MeterIndex.getInstance();
            boolean hasID = index.hasID(meterID);
            if (hasID)
            {

                Meter meter = index.getMeterByID(meterID);

                meter.addChannel(channelElement);

                // Set meter outcome
                setVariableData("addMeterChannelOutputVariable", "payload", "/client:AddMeterChannelResult",
                        Boolean.TRUE, false);
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                // The Audit entry is recorded only on the found branch. An unknown id leaves a
                // line in the instance trail but nothing in the shared Audit log.
                Audit.getInstance().addAuditEntry(Operation.AddMeterChannel, compositeInstanceId, meter);

                addAuditTrailEntry("Successfully added channel", channelElement);
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }
        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_AddMeterChannel"), t);
        }

    }

    /**
     * Appends one element per Reading returned by readMeterChannels to the ReadScalarMeterResult
     * element the output variable must already hold. The result gets as many children as the meter
     * yields readings, possibly none. Nothing is cleared first, so running this twice on the same
     * output variable in one instance leaves both sets of readings, one after the other.
     */
    public void executeReadScalarMeter() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("readScalarMeterInputVariable", "payload",
                    "/client:ReadScalarMeterRequest")).getAttribute("id");
            MeterIndex index = MeterIndex.getInstance();
            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);
                XMLElement readResultElement = (XMLElement) getVariableData("readScalarMeterOutputVariable",
                        "payload", "/client:ReadScalarMeterResult");
                // Each reading is serialised straight into the output document via
                // reading.toXML(readDoc), so it can be appended without an import or adopt step.
                Document readDoc = readResultElement.getOwnerDocument();

                List<Reading> readings = meter.readMeterChannels();
                for (Iterator<Reading> iterator = readings.iterator(); iterator.hasNext();)
                {
                    Reading reading = iterator.next();
                    readResultElement.appendChild(reading.toXML(readDoc));
                }

                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                // This read still records an Audit entry, so the shared log holds reads as well as
                // changes.
                Audit.getInstance().addAuditEntry(Operation.ReadScalarMeter, compositeInstanceId, meter);

                addAuditTrailEntry("Scalar reads created", readResultElement);
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }
        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_ReadScalarMeter"), t);
        }

    }

    /**
     * Serialises the found meter into the GetMeterResult element already present in the output
     * variable. Here Meter.toXML() takes no document, unlike the find and group methods, so the
     * element it returns is moved in with adoptNode before appending.
     */
    public void executeGetMeter() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("getMeterInputVariable", "payload",
                    "/client:GetMeterRequest")).getAttribute("id");
            MeterIndex index = MeterIndex.getInstance();

            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);
                XMLElement meterElem = (XMLElement) getVariableData("getMeterOutputVariable", "payload",
                        "/client:GetMeterResult");
                // adoptNode moves the node into the output document rather than copying it, so the
                // element from toXML ends up as a child of GetMeterResult.
                meterElem.appendChild(meterElem.getOwnerDocument().adoptNode(meter.toXML()));

                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                Audit.getInstance().addAuditEntry(Operation.GetMeter, compositeInstanceId, meter);

                addAuditTrailEntry("Meter found", meterElem);
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_GetMeter"), t);
        }
    }

    /**
     * Sets a meter's commissioned flag from the value attribute of the request. The output result
     * reports TRUE whenever the meter was found, whatever value was applied.
     */
    public void executeSetCommissioned() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("setCommissionedInputVariable", "payload",
                    "/client:SetCommissionedRequest")).getAttribute("id");
            String value = ((XMLElement) getVariableData("setCommissionedInputVariable", "payload",
                    "/client:SetCommissionedRequest")).getAttribute("value");
            MeterIndex index = MeterIndex.getInstance();
            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);
                // Boolean.parseBoolean ignores case and treats anything other than "true" as
                // false. So "TRUE" sets the flag, while "yes", "1" or a missing attribute all
                // clear it without any error.
                meter.setCommissioned(Boolean.parseBoolean(value));

                // Set meter outcome
                setVariableData("setCommissionedOutputVariable", "payload", "/client:SetCommissionedResult",
                        Boolean.TRUE, false);
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                // The meter is changed before instanceID is parsed, so a bad instanceID faults the
                // operation but the new flag is already in the index.
                Audit.getInstance().addAuditEntry(Operation.SetCommissioned, compositeInstanceId, meter);

                addAuditTrailEntry("Successfully updated Commissioning Status attribute to " + value);
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_SetExecutionStatus"), t);
        }
    }

    /**
     * Read-only: reports meter.isCommissioned() both as the boolean result and in the trail text,
     * and still records an Audit entry for the lookup.
     */
    public void executeIsCommissioned() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("isCommissionedInputVariable", "payload",
                    "/client:IsCommissionedRequest")).getAttribute("id");
            MeterIndex index = MeterIndex.getInstance();

            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);

                // Set meter outcome
                setVariableData("isCommissionedOutputVariable", "payload", "/client:IsCommissionedResult",
                        Boolean.valueOf(meter.isCommissioned()), false);
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                Audit.getInstance().addAuditEntry(Operation.IsCommissioned, compositeInstanceId, meter);

                addAuditTrailEntry("Commissioning Status: " + Boolean.toString(meter.isCommissioned()));
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_IsCommissioned"), t);
        }
    }

    /**
     * Replaces a meter's execution status with the enum constant named by the value attribute. The
     * result is TRUE when the change was applied; an unparsable value becomes a fault instead of a
     * false result.
     */
    public void executeSetExecutionStatus() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("setExecutionStatusInputVariable", "payload",
                    "/client:SetExecutionStatusRequest")).getAttribute("id");
            String value = ((XMLElement) getVariableData("setExecutionStatusInputVariable", "payload",
                    "/client:SetExecutionStatusRequest")).getAttribute("value");
            MeterIndex index = MeterIndex.getInstance();
            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);
                // ExecutionStatus.valueOf matches the constant name exactly, case included. A
                // value that names no constant throws IllegalArgumentException before the meter is
                // changed, and the catch below wraps it, so the output variable is not written.
                meter.setExecutionStatus(ExecutionStatus.valueOf(value));

                // Set meter outcome
                setVariableData("setExecutionStatusOutputVariable", "payload",
                        "/client:SetExecutionStatusResult", Boolean.TRUE, false);
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                Audit.getInstance().addAuditEntry(Operation.SetExecutionStatus, compositeInstanceId, meter);

                addAuditTrailEntry("Successfully updated Execution Status attribute to " + value);
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_SetExecutionStatus"), t);
        }
    }

    /**
     * Writes the execution status as its toString text. The setter parses with valueOf, so the two
     * round-trip only while toString yields the constant name.
     */
    public void executeGetExecutionStatus() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("getExecutionStatusInputVariable", "payload",
                    "/client:GetExecutionStatusRequest")).getAttribute("id");
            MeterIndex index = MeterIndex.getInstance();
            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);

                // Set meter outcome
                setVariableData("getExecutionStatusOutputVariable", "payload",
                        "/client:GetExecutionStatusResult", meter.getExecutionStatus().toString());
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                Audit.getInstance().addAuditEntry(Operation.GetExecutionStatus, compositeInstanceId, meter);

                // getExecutionStatus is called a second time for the trail text; both calls read
                // the same meter, so they agree unless another call changes it in between.
                addAuditTrailEntry("Execution Status: " + meter.getExecutionStatus().toString());
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_GetExecutionStatus"), t);
        }
    }

    /**
     * Same read path as the execution-status getter, applied to the connection status, with the
     * result written as toString text.
     */
    public void executeGetConnectionStatus() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("getConnectionStatusInputVariable", "payload",
                    "/client:GetConnectionStatusRequest")).getAttribute("id");
            MeterIndex index = MeterIndex.getInstance();
            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);

                // Set meter outcome
                setVariableData("getConnectionStatusOutputVariable", "payload",
                        "/client:GetConnectionStatusResult", meter.getConnectionStatus().toString());
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                // The Audit entry is recorded after the result and meterFound are set, so a parse
                // failure of instanceID here faults after the output variable already holds the
                // status.
                Audit.getInstance().addAuditEntry(Operation.GetConnectionStatus, compositeInstanceId, meter);

                addAuditTrailEntry("Connection Status: " + meter.getConnectionStatus().toString());
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_GetConnectionStatus"), t);
        }
    }

    /**
     * Replaces the connection status using the exact-name rule of ConnectionStatus.valueOf. With a
     * hypothetical constant ONLINE, the value "ONLINE" succeeds while "online" throws and becomes
     * a Java_SetConnectionStatus fault.
     */
    public void executeSetConnectionStatus() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("setConnectionStatusInputVariable", "payload",
                    "/client:SetConnectionStatusRequest")).getAttribute("id");
            String value = ((XMLElement) getVariableData("setConnectionStatusInputVariable", "payload",
                    "/client:SetConnectionStatusRequest")).getAttribute("value");
            MeterIndex index = MeterIndex.getInstance();
            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);
                meter.setConnectionStatus(ConnectionStatus.valueOf(value));

                // Set meter outcome
                setVariableData("setConnectionStatusOutputVariable", "payload",
                        "/client:SetConnectionStatusResult", Boolean.TRUE, false);
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                Audit.getInstance().addAuditEntry(Operation.SetConnectionStatus, compositeInstanceId, meter);

                addAuditTrailEntry("Successfully updated Connection Status to " + value);
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_SetConnectionStatus"), t);
        }
    }

    /**
     * Relies on the return of removeMeter instead of a hasID check. A non-null return counts as
     * success, and that returned object is what goes into the Audit entry, so the log keeps a
     * reference to a meter the index no longer lists. Null is reported as not found.
     */
    public void executeRemoveMeter() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("removeMeterInputVariable", "payload",
                    "/client:RemoveMeterRequest")).getAttribute("id");
            MeterIndex index = MeterIndex.getInstance();
            Meter last = index.removeMeter(meterID);
            if (last != null)
            {
                setVariableData("removeMeterOutputVariable", "payload", "/client:RemoveMeterResult",
                        Boolean.TRUE, true);
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                Audit.getInstance().addAuditEntry(Operation.RemoveMeter, compositeInstanceId, last);

                addAuditTrailEntry("Successfully removed.");
            }
            else
            {
                // In this branch the trail entry comes before meterFound is written; both are
                // written before the method returns.
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
                setVariableData("meterFound", Boolean.FALSE, false);
            }
        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_RemoveMeter"), t);
        }
    }

    /**
     * Works in two passes over the element children of AddMetersRequest. The first pass sorts them
     * into new meters, replacements for known ids that allow updates, and refusals, which are
     * answered at once with updated="false". The second pass hands the collected list to
     * index.addMeters in a single call. Only if that returns true does each meter get an
     * updated="true" answer and an Audit entry.
     */
    public void executeAddMeters() throws BPELFault
    {
        // Answer elements are created in this fixed namespace with local name Meter, independent
        // of the request's namespace.
        String utilNS = "http://xmlns.oracle.com/sgg/test";
        String utilMeter_Name = "Meter";

        try
        {
            MeterIndex index = MeterIndex.getInstance();

            XMLElement metersElem = (XMLElement) getVariableData("addMetersInputVariable", "payload",
                    "/client:AddMetersRequest");
            XMLElement outputElem = (XMLElement) getVariableData("addMetersOutputVariable", "payload",
                    "/client:AddMetersResult");
            Document outputDoc = outputElem.getOwnerDocument();

            NodeList children = metersElem.getChildNodes();

            List<Meter> meters = new ArrayList<Meter>();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node n = children.item(i);

                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    XMLElement meterElem = (XMLElement) n;

                    String meterID = meterElem.getAttribute("id");
                    String updateIfExisting = meterElem.getAttribute("updateIfExisting");

                    // Example: children A (unknown id), B (known, no updateIfExisting) and C
                    // (known, updateIfExisting="true") produce B updated=false first. A and C
                    // follow with updated=true, in list order, if addMeters returns true. If it
                    // returns false, only B is answered.
                    if (index.hasID(meterID))
                    {
                        // Boolean.valueOf(String) ignores case, so "True" allows the update, while
                        // a missing attribute or any other text refuses it.
                        if (Boolean.valueOf(updateIfExisting))
                        {
                            Meter existing = index.getMeterByID(meterID);
                            // The replacement is built from the request element together with the
                            // existing meter. What it keeps from the existing meter is decided by
                            // that Meter constructor.
                            Meter m = new Meter(meterElem, existing);
                            meters.add(m);
                        }
                        else
                        {
                            XMLElement meterOutElement = (XMLElement) outputDoc.createElementNS(utilNS,
                                    utilMeter_Name);
                            meterOutElement.setAttribute("id", meterID);
                            meterOutElement.setAttribute("updated", "false");
                            outputElem.appendChild(meterOutElement);
                            addAuditTrailEntry("Meter '" + meterID + "' not updated.");
                        }
                    }
                    else
                    {
                        Meter meter = new Meter(meterElem);
                        meters.add(meter);
                    }
                }
            }

            // Add meters...
            if (index.addMeters(meters, true))
            {
                for (Iterator<Meter> iterator = meters.iterator(); iterator.hasNext();)
                {
                    Meter m = iterator.next();

                    XMLElement meterOutElement = (XMLElement) outputDoc.createElementNS(utilNS, utilMeter_Name);

                    // Always add a index response for the same index request
                    String meterID = m.getId();
                    meterOutElement.setAttribute("id", meterID);
                    meterOutElement.setAttribute("updated", "true");

                    outputElem.appendChild(meterOutElement);

                    // instanceID is parsed once per added meter. A bad value fails on the first
                    // meter, after addMeters has already changed the index, so the caller sees a
                    // fault even though the meters were stored.
                    long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                    Audit.getInstance().addAuditEntry(Operation.AddMeter, compositeInstanceId, m);

                    // The trail detail is a fresh serialisation of the meter object that was
                    // passed to addMeters.
                    addAuditTrailEntry("Successfully added meter '" + meterID + "'.", m.toXML());
                }
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_AddMeters"), t);
        }
    }

    /**
     * Answers every element child of AddMetersRequest with updated="false" without reading or
     * changing the index and without an Audit entry. Its output has the same shape and fault name
     * as executeAddMeters, so the process sees the two alike.
     */
    public void exectureAddMetersAssignNoUpdates() throws BPELFault
    {
        String utilNS = "http://xmlns.oracle.com/sgg/test";
        String utilMeter_Name = "Meter";

        try
        {
            XMLElement metersElem = (XMLElement) getVariableData("addMetersInputVariable", "payload",
                    "/client:AddMetersRequest");
            XMLElement outputElem = (XMLElement) getVariableData("addMetersOutputVariable", "payload",
                    "/client:AddMetersResult");
            Document outputDoc = outputElem.getOwnerDocument();

            NodeList children = metersElem.getChildNodes();

            for (int i = 0; i < children.getLength(); i++)
            {
                Node n = children.item(i);

                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    XMLElement meterElem = (XMLElement) n;

                    String meterID = meterElem.getAttribute("id");

                    XMLElement meterOutElement = (XMLElement) outputDoc.createElementNS(utilNS, utilMeter_Name);
                    meterOutElement.setAttribute("id", meterID);
                    meterOutElement.setAttribute("updated", "false");
                    outputElem.appendChild(meterOutElement);
                    // One trail line is written per refused meter, so the trail length grows with
                    // the number of request children.
                    addAuditTrailEntry("Meter '" + meterID + "' not updated.");
                }
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_AddMeters"), t);
        }
    }

    /**
     * Replaces the device status with DeviceStatus.valueOf(value), under the same exact-name rule
     * as the other enum setters. An unparsable value becomes a Java_SetDeviceStatus fault and
     * leaves the meter unchanged.
     */
    public void executeSetDeviceStatus() throws BPELFault
    {
        try
        {

            String meterID = ((XMLElement) getVariableData("setDeviceStatusInputVariable", "payload",
                    "/client:SetDeviceStatusRequest")).getAttribute("id");
            String value = ((XMLElement) getVariableData("setDeviceStatusInputVariable", "payload",
                    "/client:SetDeviceStatusRequest")).getAttribute("value");
            MeterIndex index = MeterIndex.getInstance();
            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);
                meter.setDeviceStatus(DeviceStatus.valueOf(value));

                // Set meter outcome
                setVariableData("setDeviceStatusOutputVariable", "payload", "/client:SetDeviceStatusResult",
                        Boolean.TRUE, false);
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                Audit.getInstance().addAuditEntry(Operation.SetDeviceStatus, compositeInstanceId, meter);

                // The message is fixed text, and the applied value goes in as the detail argument
                // instead of being concatenated.
                addAuditTrailEntry("Successfully updated to ", value);
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_SetDeviceStatus"), t);
        }
    }

    /**
     * Read-only getter for the device status, written as toString text, with meterFound and an
     * Audit entry on success.
     */
    public void executeGetDeviceStatus() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("getDeviceStatusInputVariable", "payload",
                    "/client:GetDeviceStatusRequest")).getAttribute("id");
            MeterIndex index = MeterIndex.getInstance();
            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);

                // Set meter outcome
                setVariableData("getDeviceStatusOutputVariable", "payload", "/client:GetDeviceStatusResult",
                        meter.getDeviceStatus().toString());
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                Audit.getInstance().addAuditEntry(Operation.GetDeviceStatus, compositeInstanceId, meter);

                addAuditTrailEntry("Device Status: " + meter.getDeviceStatus().toString());
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_GetDeviceStatus"), t);
        }
    }

    /**
     * Pure existence check: writes the boolean result on both outcomes, never sets meterFound and
     * records no Audit entry, so calling it leaves the shared log untouched.
     */
    public void executeIsMeterDefined() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("meterDefinedInputVariable", "payload",
                    "/client:IsMeterDefinedRequest")).getAttribute("id");
            MeterIndex index = MeterIndex.getInstance();

            boolean meterExists = index.hasID(meterID);
            setVariableData("meterDefinedOutputVariable", "payload", "/client:IsMeterDefinedResult",
                    Boolean.valueOf(meterExists), false);

            // The trail line names the id and the outcome, which is the only record this check
            // leaves.
            addAuditTrailEntry("Meter '" + meterID + "' " + (meterExists ? "exists." : "does not exist."));

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_CheckMeter"), t);
        }
    }

    /**
     * Reads the meters to load from the MetersElement variable through the two-argument
     * getVariableData, which takes a variable and an XPath without a part name, and reads the
     * forceReload flag from the request. The outcome is written to the loaded attribute of the
     * result in both cases, so a failed load reports loaded="false" instead of faulting.
     */
    public void executeLoadMeterIndexLoad() throws BPELFault
    {
        try
        {
            XMLElement element = (XMLElement) getVariableData("MetersElement", "/ns1:Meters");
            String forceReload = ((XMLElement) getVariableData("loadMeterIndexInputVariable", "payload",
                    "/client:LoadMeterIndexRequest")).getAttribute("forceReload");

            // An absent or zero-length attribute is replaced by "false" before it is logged and
            // parsed, so the trail shows the flag actually applied.
            if (forceReload == null || forceReload.length() == 0)
            {
                forceReload = "false";
            }

            MeterIndex index = MeterIndex.getInstance();
            addAuditTrailEntry("force reload parameter value: '" + forceReload + "'");
            // What forceReload changes when the index already holds meters, and when load returns
            // false, is decided inside MeterIndex.load.
            boolean loaded = index.load(element, Boolean.parseBoolean(forceReload));

            if (loaded)
            {
                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                // A load concerns no single meter, so the Audit entry carries null for it and is
                // recorded only when load returns true.
                Audit.getInstance().addAuditEntry(Operation.LoadMeterIndex, compositeInstanceId, null);

                addAuditTrailEntry("Load successful");
            }
            else
            {
                addAuditTrailEntry("Load failed");
            }

            // The XPath addresses the loaded attribute of LoadMeterIndexResult, so that element
            // must already exist in the output variable.
            setVariableData("loadMeterIndexOutputVariable", "payload", "/client:LoadMeterIndexResult/@loaded",
                    Boolean.valueOf(loaded), false);

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_LoadMeterIndex"), t);
        }
    }

    /**
     * Sets performLoad to the negation of isLoaded: an unloaded index yields true, a loaded one
     * false. It changes nothing in the index and records no Audit entry, so it can run before
     * executeLoadMeterIndexLoad to decide whether that load is needed.
     */
    public void executeLoadMeterIndexCheckLoad() throws BPELFault
    {
        try
        {
            MeterIndex index = MeterIndex.getInstance();
            boolean isLoaded = index.isLoaded();

            // The flag is passed as the detail of the trail entry rather than joined into the
            // message.
            addAuditTrailEntry("Index Loaded:", Boolean.valueOf(isLoaded));

            setVariableData("performLoad", Boolean.valueOf(!isLoaded), false);
        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_CheckLoad"), t);
        }
    }

    /**
     * Each element child of FindMetersRequest is one query. Its id is either an exact meter id or
     * a pattern handed to getMetersByRegex when isRegex parses as true. Matches are appended in
     * query order with no de-duplication, so a meter hit by two queries appears twice and is
     * counted twice. An exact id that is not in the index is skipped without a message.
     */
    public void executeFindMeters() throws BPELFault
    {
        try
        {
            XMLElement findMetersInputElement = (XMLElement) getVariableData("findMetersInputVariable",
                    "payload", "/client:FindMetersRequest");
            XMLElement root = (XMLElement) getVariableData("findMetersOutputVariable", "payload",
                    "/client:FindMetersResult");

            MeterIndex index = MeterIndex.getInstance();

            NodeList meterIDs = findMetersInputElement.getChildNodes();
            // foundMeters counts appended elements, not distinct meters, for the reason above.
            int foundMeters = 0;
            for (int i = 0; i < meterIDs.getLength(); i++)
            {
                Node n = meterIDs.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    // The element is fetched again from the NodeList by the same index, so it is
                    // the same node already held in n.
                    XMLElement meterElement = (XMLElement) meterIDs.item(i);
                    String meterID = meterElement.getAttribute("id");
                    boolean isRegex = false;
                    // isRegex="TRUE" counts as true, while "1", "yes" or a missing attribute count
                    // as false, and the id is then compared exactly.
                    if (meterElement.hasAttribute("isRegex"))
                        isRegex = Boolean.parseBoolean(meterElement.getAttribute("isRegex"));

                    if (isRegex)
                    {
                        List<Meter> matched = index.getMetersByRegex(meterID);
                        for (Iterator<Meter> iterator = matched.iterator(); iterator.hasNext();)
                        {
                            Meter m = iterator.next();
                            // toXML with the target document builds each meter element inside the
                            // output document, so it can be appended directly.
                            XMLElement matchedMeterElement = m.toXML(root.getOwnerDocument());
                            root.appendChild(matchedMeterElement);
                            foundMeters++;
                        }
                    }
                    else
                    {
                        boolean hasID = index.hasID(meterID);
                        if (hasID)
                        {
                            Meter meter = index.getMeterByID(meterID);
                            XMLElement foundMeterElement = meter.toXML(root.getOwnerDocument());
                            root.appendChild(foundMeterElement);
                            foundMeters++;
                        }
                    }
                }
            }

            // One Audit entry with a null meter covers the whole search and is recorded even when
            // nothing matched.
            long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
            Audit.getInstance().addAuditEntry(Operation.FindMeters, compositeInstanceId, null);

            addAuditTrailEntry(foundMeters + " meter(s) found.", root);

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_LoadMeters"), t);
        }
    }

    /**
     * Appends every meter that getGroupMeters returns for the groupName attribute. An empty list
     * gives "0 meter(s) found." with no not-found flag, and a single Audit entry with a null meter
     * is still recorded.
     */
    public void executeGetGroupMeters() throws BPELFault
    {
        try
        {
            XMLElement getGroupMetersInputElement = (XMLElement) getVariableData("getGroupMetersInputVariable",
                    "payload", "/client:GetGroupMetersRequest");
            XMLElement root = (XMLElement) getVariableData("getGroupMetersOutputVariable", "payload",
                    "/client:GetGroupMetersResult");

            int foundMeters = 0;
            MeterIndex index = MeterIndex.getInstance();

            String groupName = getGroupMetersInputElement.getAttribute("groupName");
            List<Meter> matched = index.getGroupMeters(groupName);
            for (Iterator<Meter> iterator = matched.iterator(); iterator.hasNext();)
            {
                Meter m = iterator.next();
                // As in the find method, each meter is serialised into the output document, so no
                // import is needed before appending.
                XMLElement matchedMeterElement = m.toXML(root.getOwnerDocument());
                root.appendChild(matchedMeterElement);
                foundMeters++;
            }

            long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
            Audit.getInstance().addAuditEntry(Operation.GetGroupMeters, compositeInstanceId, null);

            addAuditTrailEntry(foundMeters + " meter(s) found.", root);

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_GetGroupMeters"), t);
        }
    }

    /**
     * Sets the voltage flag of the requested meter.
     */
    public void executeSetVoltage() throws BPELFault
    {
        // The flag change, the TRUE result and meterFound follow the same found and not-found
        // pattern as the commissioning setter.
        try
        {
            String meterID = ((XMLElement) getVariableData("setVoltageInputVariable", "payload",
                    "/client:SetVoltageRequest")).getAttribute("id");
            String value = ((XMLElement) getVariableData("setVoltageInputVariable", "payload",
                    "/client:SetVoltageRequest")).getAttribute("value");
            MeterIndex index = MeterIndex.getInstance();
            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);
                // Only a case-insensitive "true" sets the flag. Values such as "false", "on" or a
                // missing attribute all store false, and the result still reports TRUE.
                meter.setVoltage(Boolean.parseBoolean(value));

                // Set meter outcome
                setVariableData("setVoltageOutputVariable", "payload", "/client:SetVoltageResult",
                        Boolean.TRUE, false);
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                Audit.getInstance().addAuditEntry(Operation.SetVoltage, compositeInstanceId, meter);

                addAuditTrailEntry("Successfully updated Voltage Status attribute to " + value);
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }
        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_SetExecutionStatus"), t);
        }
    }

    /**
     * Read-only voltage check. Its variables are named isVoltagePresentInputVariable and
     * isVoltagePresentOutputVariable, while the XML roots are IsVoltageRequest and
     * IsVoltageResult, and each name must match the process definition exactly.
     */
    public void executeIsVoltage() throws BPELFault
    {
        try
        {
            String meterID = ((XMLElement) getVariableData("isVoltagePresentInputVariable", "payload",
                    "/client:IsVoltageRequest")).getAttribute("id");
            MeterIndex index = MeterIndex.getInstance();

            boolean hasID = index.hasID(meterID);
            if (hasID)
            {
                Meter meter = index.getMeterByID(meterID);

                // Set meter outcome
                setVariableData("isVoltagePresentOutputVariable", "payload", "/client:IsVoltageResult",
                        Boolean.valueOf(meter.isVoltage()), false);
                // Set flag for XE
                setVariableData("meterFound", Boolean.TRUE, false);

                long compositeInstanceId = Long.parseLong((String) getVariableData("instanceID"));
                // The Audit operation recorded here is IsVoltagePresent, matching the variable
                // names rather than the request element name.
                Audit.getInstance().addAuditEntry(Operation.IsVoltagePresent, compositeInstanceId, meter);

                addAuditTrailEntry("Voltage Status: " + Boolean.toString(meter.isVoltage()));
            }
            else
            {
                // Set variable for IF
                setVariableData("meterFound", Boolean.FALSE, false);
                addAuditTrailEntry("Meter ID '" + meterID + "' not found");
            }

        }
        catch (BPELFault e)
        {
            addAuditTrailEntry(e);
            if (StringUtils.isNotBlank(e.getMessage()))
                addAuditTrailEntry(e.getMessage());
            throw e;
        }
        catch (Throwable t)
        {
            addAuditTrailEntry(t);
            if (StringUtils.isNotBlank(t.getMessage()))
                addAuditTrailEntry(t.getMessage());
            throw new BPELFault(new QName(null, "Java_IsVoltage"), t);
        }
    }

    public void execute() throws BPELFault
    {

    }
}

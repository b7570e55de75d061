/*
 * Exercises the meter operations against the index that METERS provides. M1 has utility Acme,
 * group north, the comment Feeder 7, and channels kWh with 3 decimals and kVArh named Reactive. M2
 * has group south and no channels. Each test reloads the index with forceReload first, so its
 * changes do not reach the next test. Requests go in as XML input variables, and results are read
 * through the text, attributes and meter helpers of Processes. The meter helper runs GetMeter
 * itself.
 */
package com.norritec.d8.soa.test;

import static com.norritec.d8.soa.test.Processes.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class MetersTest {

	@BeforeEach
	void loadMeters() throws Exception {
		load(METERS);
	}

	/**
	 * Flattens each channel to "uomCode/uomName/decimals" so that channel lists compare as
	 * strings. GetMeter is expected to fill defaults: the kWh channel has no uomName in METERS yet
	 * comes back as "kWh/kWh/3", and the kVArh channel has no decimals yet comes back with 2.
	 */
	private static List<String> channels(Element meter) {
		List<String> channels = new ArrayList<String>();
		// Searches all descendants, so the Channels wrapper element makes no difference.
		NodeList nodes = meter.getElementsByTagNameNS(MeterIndex.METER_NS, "Channel");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element channel = (Element) nodes.item(i);
			channels.add(channel.getAttribute("uomCode") + "/" + channel.getAttribute("uomName") + "/" + channel.getAttribute("decimals"));
		}
		return channels;
	}

	@Test
	void isMeterDefined() throws Exception {
		EmbeddingDropZone defined = process("meterDefinedInputVariable", "<IsMeterDefinedRequest id='M1'/>");
		defined.executeIsMeterDefined();
		assertEquals("true", text(defined, "meterDefinedOutputVariable"));
		// M9 is not in METERS.
		EmbeddingDropZone undefined = process("meterDefinedInputVariable", "<IsMeterDefinedRequest id='M9'/>");
		undefined.executeIsMeterDefined();
		assertEquals("false", text(undefined, "meterDefinedOutputVariable"));
	}

	@Test
	void addMetersAddsNewUpdatesOnlyWhenAsked() throws Exception {
		EmbeddingDropZone add = process("addMetersInputVariable", "<AddMetersRequest>"
				+ "<Meter id='M3' groupName='east'/>"
				+ "<Meter id='M1' updateIfExisting='true' utility='NewCo'/>"
				+ "<Meter id='M2' utility='Ignored'/></AddMetersRequest>");
		add.executeAddMeters();

		// Results are not in request order. M2 (existing, no updateIfExisting) comes first with
		// updated false, then M3 (new) and M1 (updated), both true.
		assertEquals(asList("M2", "M3", "M1"), attributes(add, "addMetersOutputVariable", "id"));
		assertEquals(asList("false", "true", "true"), attributes(add, "addMetersOutputVariable", "updated"));
		assertEquals("east", meter("M3").getAttribute("groupName"));
		// The update is expected to change only the attributes it gives: utility changes, while
		// groupName, the comment and the channels stay as loaded.
		Element m1 = meter("M1");
		assertEquals("NewCo", m1.getAttribute("utility"));
		assertEquals("north", m1.getAttribute("groupName"));
		assertEquals("Feeder 7", m1.getTextContent());
		assertEquals(asList("kWh/kWh/3", "kVArh/Reactive/2"), channels(m1));
		// M2 is left untouched because its request lacks updateIfExisting.
		assertEquals("", meter("M2").getAttribute("utility"));
	}

	@Test
	void updatedMeterKeepsItsOwnConnectionStatus() throws Exception {
		// M2 is set to Armed first, so the next update, which names no connectionStatus for M2,
		// must keep it. M1's explicit Disconnected must still apply.
		process("setConnectionStatusInputVariable", "<SetConnectionStatusRequest id='M2' value='Armed'/>").executeSetConnectionStatus();
		process("addMetersInputVariable", "<AddMetersRequest><Meter id='M1' updateIfExisting='true' connectionStatus='Disconnected'/>"
				+ "<Meter id='M2' updateIfExisting='true' utility='NewCo'/></AddMetersRequest>").executeAddMeters();
		assertEquals("Disconnected", meter("M1").getAttribute("connectionStatus"));
		assertEquals("Armed", meter("M2").getAttribute("connectionStatus"));
	}

	@Test
	void addMetersAssignNoUpdatesAnswersInTheOutputVariable() throws Exception {
		// Answers every requested id with updated false, including M7, which is not in the index.
		EmbeddingDropZone add = process("addMetersInputVariable", "<AddMetersRequest><Meter id='M1'/><Meter id='M7'/></AddMetersRequest>");
		add.exectureAddMetersAssignNoUpdates();
		assertEquals(asList("M1", "M7"), attributes(add, "addMetersOutputVariable", "id"));
		assertEquals(asList("false", "false"), attributes(add, "addMetersOutputVariable", "updated"));
	}

	@Test
	void meterWhoseConnectionStatusAndVoltageDisagreeIsRefused() throws Exception {
		// Connected together with no voltage is contradictory, so a BPELFault is expected and no
		// M8 should be stored.
		EmbeddingDropZone add = process("addMetersInputVariable",
				"<AddMetersRequest><Meter id='M8' connectionStatus='Connected' isVoltage='false'/></AddMetersRequest>");
		assertThrows(com.oracle.bpel.client.BPELFault.class, add::executeAddMeters);
		assertNull(meter("M8"));
	}

	@Test
	void removeMeterOnce() throws Exception {
		EmbeddingDropZone remove = process("removeMeterInputVariable", "<RemoveMeterRequest id='M2'/>");
		// The first removal finds M2; the repeat then finds nothing.
		remove.executeRemoveMeter();
		assertEquals(Boolean.TRUE, remove.getVariableData("meterFound"));
		assertEquals("true", text(remove, "removeMeterOutputVariable"));
		remove = process("removeMeterInputVariable", "<RemoveMeterRequest id='M2'/>");
		remove.executeRemoveMeter();
		assertEquals(Boolean.FALSE, remove.getVariableData("meterFound"));
	}

	@Test
	void getMeter() throws Exception {
		EmbeddingDropZone get = process("getMeterInputVariable", "<GetMeterRequest id='M1'/>");
		get.executeGetMeter();
		assertEquals(Boolean.TRUE, get.getVariableData("meterFound"));
		// The meter element is the first child of the output variable's root.
		Element m1 = (Element) ((Element) get.getVariableData("getMeterOutputVariable")).getFirstChild();
		assertEquals("M1", m1.getAttribute("id"));
		assertEquals("Feeder 7", m1.getElementsByTagNameNS(MeterIndex.METER_NS, "Comment").item(0).getTextContent());
		assertEquals(asList("kWh/kWh/3", "kVArh/Reactive/2"), channels(m1));

		EmbeddingDropZone unknown = process("getMeterInputVariable", "<GetMeterRequest id='M9'/>");
		unknown.executeGetMeter();
		assertEquals(Boolean.FALSE, unknown.getVariableData("meterFound"));
	}

	@Test
	void findMetersByIdAndRegex() throws Exception {
		// Literal M1 is found, the regex M[2-9] matches only M2, and the literal M9 is dropped as
		// unknown.
		EmbeddingDropZone find = process("findMetersInputVariable", "<FindMetersRequest>"
				+ "<Meter id='M1'/><Meter id='M[2-9]' isRegex='true'/><Meter id='M9'/></FindMetersRequest>");
		find.executeFindMeters();
		assertEquals(asList("M1", "M2"), attributes(find, "findMetersOutputVariable", "id"));
	}

	@Test
	void getGroupMeters() throws Exception {
		EmbeddingDropZone group = process("getGroupMetersInputVariable", "<GetGroupMetersRequest groupName='south'/>");
		group.executeGetGroupMeters();
		assertEquals(asList("M2"), attributes(group, "getGroupMetersOutputVariable", "id"));
	}

	@Test
	void addAndRemoveMeterChannel() throws Exception {
		// M2 has no channels at first. Adding V with 1 decimal gives "V/V/1", the name defaulting
		// to the code.
		EmbeddingDropZone add = process("addMeterChannelInputVariable", "<AddMeterChannelRequest id='M2' uomCode='V' decimals='1'/>");
		add.executeAddMeterChannel();
		assertEquals("true", text(add, "addMeterChannelOutputVariable"));
		assertEquals(asList("V/V/1"), channels(meter("M2")));

		// The decimals given (0) differ from the stored 3, yet the kWh channel is expected to go.
		EmbeddingDropZone remove = process("removeMeterChannelInputVariable", "<RemoveMeterChannelRequest id='M1' uomCode='kWh' decimals='0'/>");
		remove.executeRemoveMeterChannel();
		assertEquals("true", text(remove, "removeMeterChannelOutputVariable"));
		assertEquals(asList("kVArh/Reactive/2"), channels(meter("M1")));
	}

	@Test
	void channelWithoutUomCodeNameOrDecimalsTakesTheDefaults() throws Exception {
		// Defaults trace as follows: a missing uomCode becomes kWh, a blank uomName becomes the
		// code, and missing or -1 decimals become 2.
		process("addMeterChannelInputVariable", "<AddMeterChannelRequest id='M2'/>").executeAddMeterChannel();
		process("addMeterChannelInputVariable", "<AddMeterChannelRequest id='M2' uomCode='V' uomName=' ' decimals='-1'/>").executeAddMeterChannel();
		assertEquals(asList("kWh/kWh/2", "V/V/2"), channels(meter("M2")));
	}

	@Test
	void readScalarMeterReadsEachChannelWithItsDecimals() throws Exception {
		EmbeddingDropZone read = process("readScalarMeterInputVariable", "<ReadScalarMeterRequest id='M1'/>");
		read.executeReadScalarMeter();
		assertEquals(asList("kWh", "kVArh"), attributes(read, "readScalarMeterOutputVariable", "uomCode"));
		List<String> values = attributes(read, "readScalarMeterOutputVariable", "value");
		// 3 and 2 decimals come from each channel. Either a point or a comma is accepted as the
		// separator.
		assertTrue(values.get(0).matches("\\d+[.,]\\d{3}"), values.get(0));
		assertTrue(values.get(1).matches("\\d+[.,]\\d{2}"), values.get(1));
	}
}

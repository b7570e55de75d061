/*
 * Sets and reads M1's status fields through the Set and Get operations. The execute method is
 * chosen by name through reflection, so one pair of helpers serves every field. METERS is reloaded
 * before each test, so M1 starts from its loaded state.
 */
package com.norritec.d8.soa.test;

import static com.norritec.d8.soa.test.Processes.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.bpel.client.BPELFault;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatusTest {

	@BeforeEach
	void loadMeters() throws Exception {
		load(METERS);
	}

	/**
	 * Builds a Set<operation>Request for M1, runs executeSet<operation>, requires that the meter
	 * was found, and returns the text of the output variable.
	 */
	private static String set(String operation, String value) throws Exception {
		EmbeddingDropZone set = process("set" + operation + "InputVariable", "<Set" + operation + "Request id='M1' value='" + value + "'/>");
		// A fault raised inside invoke arrives wrapped in InvocationTargetException and fails the
		// test.
		EmbeddingDropZone.class.getMethod("executeSet" + operation).invoke(set);
		assertEquals(Boolean.TRUE, set.getVariableData("meterFound"));
		return text(set, "set" + operation + "OutputVariable");
	}

	/**
	 * The method is passed separately from the variable prefix because they need not match, for
	 * example executeIsVoltage with isVoltagePresent.
	 */
	private static String get(String method, String variable) throws Exception {
		EmbeddingDropZone get = process(variable + "InputVariable", "<Request id='M1'/>");
		EmbeddingDropZone.class.getMethod(method).invoke(get);
		return text(get, variable + "OutputVariable");
	}

	@Test
	void eachGetAnswersWhatItsSetStored() throws Exception {
		assertEquals("true", set("DeviceStatus", "NoResponse"));
		assertEquals("NoResponse", get("executeGetDeviceStatus", "getDeviceStatus"));
		assertEquals("true", set("ConnectionStatus", "Armed"));
		assertEquals("Armed", get("executeGetConnectionStatus", "getConnectionStatus"));
		assertEquals("true", set("Commissioned", "false"));
		assertEquals("false", get("executeIsCommissioned", "isCommissioned"));
		assertEquals("true", set("ExecutionStatus", "AsyncCancel"));
		assertEquals("AsyncCancel", get("executeGetExecutionStatus", "getExecutionStatus"));
	}

	@Test
	void voltageOffDisconnectsAndOnConnects() throws Exception {
		set("Voltage", "false");
		assertEquals("false", get("executeIsVoltage", "isVoltagePresent"));
		assertEquals("Disconnected", get("executeGetConnectionStatus", "getConnectionStatus"));
		set("Voltage", "true");
		assertEquals("true", get("executeIsVoltage", "isVoltagePresent"));
		assertEquals("Connected", get("executeGetConnectionStatus", "getConnectionStatus"));
	}

	@Test
	void valueOutsideItsEnumFaults() throws Exception {
		EmbeddingDropZone set = process("setExecutionStatusInputVariable", "<SetExecutionStatusRequest id='M1' value='Exploded'/>");
		// Exploded is outside the enum, so the set faults and the stored status keeps its loaded
		// value, Success.
		assertThrows(BPELFault.class, set::executeSetExecutionStatus);
		assertEquals("Success", get("executeGetExecutionStatus", "getExecutionStatus"));
	}
}

/*
 * Walks the meter index through its load cycle. The check asks for a load, a load marks the index
 * loaded so the check declines, and forced reloads replace what is held.
 */
package com.norritec.d8.soa.test;

import static com.norritec.d8.soa.test.Processes.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LoadMeterIndexTest {

	@Test
	void checkLoadThenLoadThenForceReload() throws Exception {
		EmbeddingDropZone check = process();
		check.executeLoadMeterIndexCheckLoad();
		assertEquals(Boolean.TRUE, check.getVariableData("performLoad"));

		EmbeddingDropZone load = process("MetersElement", METERS);
		load.executeLoadMeterIndexLoad();
		assertEquals("true", load.getVariableData("loadMeterIndexOutputVariable", "payload", "/client:LoadMeterIndexResult/@loaded"));
		check = process();
		check.executeLoadMeterIndexCheckLoad();
		assertEquals(Boolean.FALSE, check.getVariableData("performLoad"));
		assertNotNull(meter("M1"));

		// A forced reload replaces the index rather than merging into it, so M1 disappears.
		load("<Meters xmlns='http://xmlns.oracle.com/sgg/test/Meters'><Meter id='R1'/></Meters>");
		assertNull(meter("M1"));
		assertNotNull(meter("R1"));

		// A root other than Meters in the meter namespace is expected to load nothing and leave
		// the previous index, with R1, in place.
		load("<Other><Meter id='O1'/></Other>");
		assertNull(meter("O1"));
		assertNotNull(meter("R1"));
	}
}

/*
 * Runs generated ExecLet classes directly. Each one gets a fresh instanceID through give, then its
 * variables are set, execute runs, and its result variable is read back.
 */
package com.norritec.d8.soa.test;

import static com.norritec.d8.soa.test.Processes.give;
import static org.junit.jupiter.api.Assertions.*;

import com.collaxa.cube.engine.ext.bpel.v1.nodes.BPELXExecLet;

import org.junit.jupiter.api.Test;

class ExecLetTest {

	@Test
	void generateGuidGivesANewGuidEachRun() throws Exception {
		// Two runs are needed so that the test can check each value is a lowercase 8-4-4-4-12 hex
		// UUID and that the two values differ.
		String[] guids = new String[2];
		for (int i = 0; i < guids.length; i++) {
			BPELXExecLet execLet = give(new daldalor.generateguid.ExecLetBxExe0());
			execLet.execute();
			guids[i] = (String) execLet.getVariableData("guid");
			assertTrue(guids[i].matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), guids[i]);
		}
		assertNotEquals(guids[0], guids[1]);
	}

	@Test
	void validateStatusUpdateUrl() throws Exception {
		assertEquals(Boolean.TRUE, isValidURL("http://localhost:8080/status"));
		// A missing scheme, a space in the host and a blank string are each expected to give
		// FALSE.
		assertEquals(Boolean.FALSE, isValidURL("localhost:8080 /status"));
		assertEquals(Boolean.FALSE, isValidURL("http://local host/status"));
		assertEquals(Boolean.FALSE, isValidURL(" "));
	}

	private static Object isValidURL(String url) throws Exception {
		BPELXExecLet execLet = give(new daldalor.validatestatusupdateurl.ExecLetBxExe0());
		// Set as a plain string: the name/value pairs passed to give would be parsed as XML.
		execLet.setVariableData("StatusChangedURL", url);
		execLet.execute();
		return execLet.getVariableData("isValidURL");
	}

	@Test
	void certificateExecLetsStripHeaderFooterLineBreaksAndSpaces() throws Exception {
		// Both certificate ExecLets are expected to clean alike: the header and footer lines, CR,
		// LF and spaces are removed, and empty input stays empty.
		BPELXExecLet[] execLets = { new daldalor.sendstatuschangedupdate.ExecLetBxExe0(),
				new daldalor.dataservice.senddataarrived.ExecLetBxExe0() };
		for (BPELXExecLet execLet : execLets) {
			assertEquals("MIIBAbcd==", clean(execLet, "-----BEGIN CERTIFICATE-----\r\nMIIB Ab\ncd==\n-----END CERTIFICATE-----"));
			assertEquals("", clean(execLet, ""));
		}
	}

	private static Object clean(BPELXExecLet execLet, String certificate) throws Exception {
		// give is used here only to stamp a new instanceID, so the same ExecLet object is reused
		// for both inputs.
		give(execLet).setVariableData("clientCertificate", certificate);
		execLet.execute();
		return execLet.getVariableData("clientCertificate");
	}
}

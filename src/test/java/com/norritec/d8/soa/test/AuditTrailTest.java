/*
 * Checks the audit trail that process instances leave. The viewAuditTrail operation should list
 * instance IDs newest first, and checkDates should add a verified entry only when the reading
 * start comes before the end. Each instance gets a fresh instanceID from the shared counter in
 * Processes.give, so IDs rise in call order.
 */
package com.norritec.d8.soa.test;

import static com.norritec.d8.soa.test.Processes.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class AuditTrailTest {

	@Test
	void viewAuditTrailListsEveryEntryNewestFirst() throws Exception {
		// Collects the IDs expected in the trail: the load, then each GetMeter that found its
		// meter. With METERS that is M1, M2, M1 and M2, but not M9, so the list holds five IDs.
		List<String> instances = new ArrayList<String>();
		instances.add((String) load(METERS).getVariableData("instanceID"));
		for (String id : asList("M1", "M2", "M1", "M9", "M2")) {
			EmbeddingDropZone get = process("getMeterInputVariable", "<GetMeterRequest id='" + id + "'/>");
			get.executeGetMeter();
			if (Boolean.TRUE.equals(get.getVariableData("meterFound")))
				instances.add((String) get.getVariableData("instanceID"));
		}
		// Reversed because the view lists the newest entry first.
		Collections.reverse(instances);

		EmbeddingDropZone view = process();
		view.executeViewAuditTrail();
		List<String> entries = attributes(view, "viewAuditTrailOutputVariable", "instanceID");
		// Only the newest entries are compared, since older entries from earlier instances can
		// follow them.
		assertEquals(instances, entries.subList(0, instances.size()));
	}

	@Test
	void checkDatesVerifiesOnlyAStartBeforeTheEnd() throws Exception {
		// A mixed pair compares by local clock time: 10:00 is before 12:00 whatever the end's
		// offset. In the third case the end is half a second later, so it verifies too.
		assertEquals(asList("VERIFIED:  ReadingStartTime is before ReadingEndTime"),
				checkDates("2026-03-01T10:00:00", "2026-03-01T12:00:00+02:00"));
		assertEquals(asList(), checkDates("2026-03-01T12:00:00", "2026-03-01T10:00:00"));
		assertEquals(asList("VERIFIED:  ReadingStartTime is before ReadingEndTime"),
				checkDates("2026-03-01T10:00:00Z", "2026-03-01T10:00:00.5"));
	}

	/**
	 * The anonymous subclass captures each audit message in the list instead of printing it. The
	 * list is final so that the subclass can reach it.
	 */
	private static List<String> checkDates(String start, String end) throws Exception {
		final List<String> trail = new ArrayList<String>();
		EmbeddingDropZone check = give(new EmbeddingDropZone() {
			public void addAuditTrailEntry(String message) {
				trail.add(message);
			}
		}, "ContingencyReadByEndpoints_InputVariable", "<request><Parameters><ReadingStartTime>" + start
				+ "</ReadingStartTime><ReadingEndTime>" + end + "</ReadingEndTime></Parameters></request>");
		check.checkDates();
		return trail;
	}
}

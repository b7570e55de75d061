/*
 * Pins down the comparison rules of DateUtils. Two date-times with offsets compare as instants, a
 * mixed pair compares by local clock time, and blank inputs are either rejected or ordered last.
 */
package com.norritec.d8.soa.test.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

	@Test
	void offsetDateTimesCompareAsInstantsAndMixedOnesAsLocal() {
		// 10:30+02:00 is 08:30Z, which is before 09:00Z.
		assertTrue(DateUtils.isBefore("2026-03-01T10:30:00+02:00", "2026-03-01T09:00:00+00:00"));
		assertFalse(DateUtils.isAfter("2026-03-01T10:30:00+02:00", "2026-03-01T09:00:00+00:00"));
		// In a mixed pair, 10:30 and 09:00 compare as local times, so the first is after.
		assertTrue(DateUtils.isAfter("2026-03-01T10:30:00+02:00", "2026-03-01T09:00:00"));
		// Both are 09:00 local, so the result is 0.
		assertEquals(0, DateUtils.compareTo("2026-03-01T09:00:00", "2026-03-01T09:00:00+05:00"));
		// 11:30+02:00 is 09:30Z, so 10:00Z is after it.
		assertTrue(DateUtils.isAfter("2026-03-01T10:00:00Z", "2026-03-01T11:30:00+02:00"));
	}

	@Test
	void blankDateTimes() {
		// isBefore and isAfter reject a blank or null argument. compareTo instead orders a blank
		// after any date (1 and -1) and treats two blanks as equal. parseDateString gives null for
		// a blank string.
		assertThrows(IllegalArgumentException.class, () -> DateUtils.isBefore(" ", "2026-03-01T09:00:00"));
		assertThrows(IllegalArgumentException.class, () -> DateUtils.isAfter("2026-03-01T09:00:00", null));
		assertEquals(1, DateUtils.compareTo("", "2026-03-01T09:00:00"));
		assertEquals(-1, DateUtils.compareTo("2026-03-01T09:00:00", null));
		assertEquals(0, DateUtils.compareTo(null, " "));
		assertNull(DateUtils.parseDateString(" "));
	}
}

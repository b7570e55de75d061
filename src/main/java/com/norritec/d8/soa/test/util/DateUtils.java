package com.norritec.d8.soa.test.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;

public class DateUtils {

	/**
	 * Parse a dateTime string into either a LocalDateTime object or a ZonedDateTime object.
	 * Strings with a zone offset are parsed as ISO offset date-times, others as ISO local date-times.
	 * 
	 * @param str The dateTime string to parse.
	 * @return Either a LocalDateTime or ZonedDateTime object, null if the string is null or blank.
	 */
	public static Temporal parseDateString(final String str) {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		return new DTInfo(str).get();
	}
	
	/**
	 * Compare two dateTime strings
	 * 
	 * @param dt1 The first dateTime string.
	 * @param dt2 The second dateTime string.
	 * @return i = 0 then both dates are null, i = 1 then the first date is null, i = -1 then second date is null, otherwise return normal compareTo results.
	 */
	public static int compareTo(final String dt1, final String dt2) {
		DTInfo d1 = new DTInfo(dt1);
		DTInfo d2 = new DTInfo(dt2);
		// Null or blank sorts after any date: (null, x) gives 1 and (x, null) gives -1.
		if (d1.isNull() && d2.isNull()) {
			return 0;
		} else if (!d1.isNull() && d2.isNull()) {
			return -1;
		} else if (d1.isNull() && !d2.isNull()) {
			return 1;
		} else {
			if (d1.isZonedDateTime() && d2.isZonedDateTime()) {
				// Two offset strings compare by instant first, so "10:00+02:00" is earlier than
				// "09:00Z".
				return d1.getZonedDateTime().compareTo(d2.getZonedDateTime());
			}
			// Mixed or local pairs drop the offset and compare wall-clock fields: "10:00+02:00" is
			// after "09:00" although its instant is 08:00Z.
			return d1.getAsLocalDateTime().compareTo(d2.getAsLocalDateTime());
		}
	}
	
	/**
	 * Compare 2 dates (Strings) to see if the first date is after (later) than the second date.
	 * @param dt1 The first dateTime string.
	 * @param dt2 The second dateTime string.
	 */
	public static boolean isAfter(final String dt1, final String dt2) {
		DTInfo d1 = new DTInfo(dt1);
		DTInfo d2 = new DTInfo(dt2);
		// Blank strings count as null here and are rejected, unlike compareTo, which orders them.
		if (d1.isNull() || d2.isNull()) {
			throw new IllegalArgumentException("Can't parse null or empty datetime string");
		}
		if (d1.isZonedDateTime() && d2.isZonedDateTime()) {
			return d1.getZonedDateTime().isAfter(d2.getZonedDateTime());
		}
		return d1.getAsLocalDateTime().isAfter(d2.getAsLocalDateTime());
	}
	
	/**
	 * Compare 2 dates (Strings) to see if the first date is before (earlier) than the second date.
	 * @param dt1 The first dateTime string.
	 * @param dt2 The second dateTime string.
	 */
	public static boolean isBefore(final String dt1, final String dt2) {
		DTInfo d1 = new DTInfo(dt1);
		DTInfo d2 = new DTInfo(dt2);
		if (d1.isNull() || d2.isNull()) {
			throw new IllegalArgumentException("Can't parse null or empty datetime string");
		}
		if (d1.isZonedDateTime() && d2.isZonedDateTime()) {
			return d1.getZonedDateTime().isBefore(d2.getZonedDateTime());
		}
		return d1.getAsLocalDateTime().isBefore(d2.getAsLocalDateTime());
	}
	
	/**
	 * Holds at most one of ldt or zdt, chosen by whether the string carries an offset; both stay
	 * null only for null or blank input.
	 */
	private static class DTInfo {
		private final LocalDateTime ldt;
		private final ZonedDateTime zdt;

		DTInfo(final String str) {
			LocalDateTime aLDT = null;
			ZonedDateTime aZDT = null;
			
			if (StringUtils.isNotBlank(str)) {
				// The ISO_DATE_TIME probe accepts both forms and only decides which strict parser
				// runs; text that is not an ISO date-time throws DateTimeParseException here.
				if (DateTimeFormatter.ISO_DATE_TIME.parse(str).isSupported(ChronoField.OFFSET_SECONDS)) {
					aZDT = ZonedDateTime.parse(str, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
				} else {
					aLDT = LocalDateTime.parse(str, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
				}
			}
			ldt = aLDT;
			zdt = aZDT;
		}
		
		LocalDateTime getLocalDateTime() {
			return ldt;
		}
		
		ZonedDateTime getZonedDateTime() {
			return zdt;
		}
		
		Temporal get() {
			if (this.isNull()) {
				return null;
			} else if (this.isZonedDateTime()) {
				return zdt;
			} else {
				return ldt;
			}
		}
		
		boolean isNull() {
			return zdt == null && ldt == null;
		}
		
		boolean isZonedDateTime() {
			return zdt != null;
		}
		
		ZonedDateTime getAsZonedDateTime() {
			if (this.isNull()) {
				return null;
			}
			if (this.isZonedDateTime()) {
				return zdt;
			} else {
				// A local value takes the JVM default zone, so the result depends on the host's
				// settings.
				return ldt.atZone(ZoneId.systemDefault());
			}
		}
		
		LocalDateTime getAsLocalDateTime() {
			if (this.isNull()) {
				return null;
			}
			if (!this.isZonedDateTime()) {
				return ldt;
			} else {
				return zdt.toLocalDateTime();
			}
		}
		
	}
	
}

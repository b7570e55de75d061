package com.norritec.d8.soa.test.util;

import java.util.UUID;

public class StringUtils {

	/**
	 * @param str The string to check.
	 * @return true if the string is null, empty or whitespace only.
	 */
	public static boolean isBlank(final String str) {
		// trim() drops every char up to U+0020, so control characters count as blank too, as does
		// null.
		return str == null || str.trim().length() == 0;
	}
	
	/**
	 * @param str The string to check.
	 * @return true if the string holds anything but whitespace.
	 */
	public static boolean isNotBlank(final String str) {
		return !isBlank(str);
	}
	
	/**
	 * @return A new random GUID string.
	 */
	public static String generateGUID() {
		return UUID.randomUUID().toString();
	}
	
}

package com.norritec.d8.soa.test.util;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class UrlUtils {

	/**
	 * Check that a string is a well-formed absolute URL.
	 * 
	 * @param url The URL string to check.
	 * @return true if the URL is well-formed, false if it is null, blank or malformed.
	 */
	public static boolean isValidURL(final String url) {
		if (StringUtils.isBlank(url)) {
			return false;
		}
		try {
			// URL's constructor lets a space in the host through and toURI() rejects it; a string
			// with no known protocol fails in the constructor.
			new URL(url).toURI();
			return true;
		} catch (MalformedURLException e) {
			return false;
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
}

/*
 * Connection states of a device; toString gives each one a title equal to its constant name.
 */
package com.norritec.d8.soa.test;

public enum ConnectionStatus
{
	Connected (				"Connected"),
	Disconnected (			"Disconnected"),
	Unknown (				"Unknown"),
	Armed (					"Armed"),
	DisconnectedOrDiversion("DisconnectedOrDiversion");
	
	private final String title;
	private ConnectionStatus(String title) {
		this.title = title;
	}
	public String toString() {
		return title;
	}
};

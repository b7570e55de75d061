/*
 * Response states of a device; toString gives a title matching each constant's name.
 */
package com.norritec.d8.soa.test;

public enum DeviceStatus
{
	Instantaneous (	"Instantaneous"),
	SlowResponse (	"SlowResponse"),
	Unknown (		"Unknown"),
	NoResponse (	"NoResponse");

	private final String title;
	private DeviceStatus(String title) {
		this.title = title;
	}
	public String toString() {
		return title;
	}
};

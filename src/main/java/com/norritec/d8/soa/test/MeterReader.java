/*
 * Turns a channel into a new scalar reading with a random value.
 */
package com.norritec.d8.soa.test;

public class MeterReader {

	public Reading readMeterChannel(Channel channel) {
		return new ScalarRead(channel);
	}

}

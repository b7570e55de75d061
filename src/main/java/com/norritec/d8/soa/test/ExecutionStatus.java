/*
 * Outcomes of an operation: success, a response timeout, and synchronous or asynchronous failures,
 * timeout and cancellation. toString returns a title equal to each constant's name.
 */
package com.norritec.d8.soa.test;

public enum ExecutionStatus
{
	Success (				"Success"),
	ResponseTimeout (		"ResponseTimeout"),
	SyncOperationFailure (	"SyncOperationFailure"),
	AsyncCancel (			"AsyncCancel"),
	AsyncOperationFailure (	"AsyncOperationFailure"),
	AsyncReadingFailure (	"AsyncReadingFailure"),
	AsyncReadingTimeout (	"AsyncReadingTimeout");

	private final String title;
	private ExecutionStatus(String title) {
		this.title = title;
	}
	public String toString() {
		return title;
	}
};

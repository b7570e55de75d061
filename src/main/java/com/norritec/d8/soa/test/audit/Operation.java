/*
 * The audited operations. Their declaration order sets the ordinal that AuditEntry.compareTo uses
 * as its last tie-break.
 */
package com.norritec.d8.soa.test.audit;

public enum Operation {
	LoadMeterIndex,
	FindMeters,
	GetMeter,
	AddMeter,
	RemoveMeter,
	SetDeviceStatus,
	GetDeviceStatus,
	SetConnectionStatus,
	GetConnectionStatus,
	SetCommissioned,
	IsCommissioned,
	SetExecutionStatus, 
	GetExecutionStatus,
    ReadScalarMeter,
    AddMeterChannel,
    RemoveMeterChannel,
    GetGroupMeters,
    SetVoltage,
    IsVoltagePresent;
}

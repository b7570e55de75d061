/*
 * Stand-in for the Oracle SOA Suite BPEL engine, not Oracle's code: the audit
 * level of the soa-infra server. This stand-in engine has no server settings
 * and always audits at its one level.
 */
package com.collaxa.cube.engine.audit;

public class AuditLevel {

    public static String getSoaInfraAuditLevel() {
        return "Production";
    }
}

/*
 * Stand-in for the Oracle SOA Suite BPEL engine, not Oracle's code: the checked
 * fault that an ExecLet throws back to the process, named by a QName.
 */
package com.oracle.bpel.client;

import javax.xml.namespace.QName;

public class BPELFault extends Exception {

    public BPELFault(QName faultName, Throwable cause) {
        super(String.valueOf(faultName), cause);
    }
}

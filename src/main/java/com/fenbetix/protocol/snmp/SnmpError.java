/*
 * A mutable holder that an error status can be written into and read back from.
 */
package com.fenbetix.protocol.snmp;

/**
 * Receives the error status of a failed response.
 */
public class SnmpError {

    int errorStatus;

    public void setErrorStatus(int errorStatus) {
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}

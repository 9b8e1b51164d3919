/*
 * Carries a numeric error code beside the message; getErrorCode lets a caller pick the
 * stale-engine cases out from other decoding failures.
 */
package com.fenbetix.protocol.snmp;

/**
 * A received message that can't be decoded. Codes 1003 (not in time window) and 1004 (unknown
 * engine ID) tell that the known engine of the agent is stale.
 */
public class SnmpDecodingException extends Exception {

    final int errorCode;

    public SnmpDecodingException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

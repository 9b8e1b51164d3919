/*
 * A checked exception that carries only its message.
 */
package com.fenbetix.protocol.snmp;

public class SnmpEncodingException extends Exception {

    public SnmpEncodingException(String message) {
        super(message);
    }
}

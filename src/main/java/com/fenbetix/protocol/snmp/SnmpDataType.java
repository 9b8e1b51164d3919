package com.fenbetix.protocol.snmp;

/**
 * Base of every decoded SNMP value and PDU.
 */
public abstract class SnmpDataType {

    /**
     * @return the BER tag, as a signed byte
     */
    public abstract int getType();
}

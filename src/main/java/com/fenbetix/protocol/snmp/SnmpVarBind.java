/*
 * Pairs an OID with its value, both fixed at construction, for the encoder and decoder to read or
 * fill.
 */
package com.fenbetix.protocol.snmp;

/**
 * A variable binding: an OID and its value.
 */
public class SnmpVarBind {

    final SnmpOID name;
    final SnmpDataType value;

    public SnmpVarBind(SnmpOID name, SnmpDataType value) {
        this.name = name;
        this.value = value;
    }

    public SnmpOID getName() {
        return name;
    }

    public SnmpDataType getValue() {
        return value;
    }

    public String toString() {
        return name + " = " + value;
    }
}

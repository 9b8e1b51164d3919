/*
 * A value-less SNMP item whose only content is its tag; the no-argument form uses tag 5, NULL.
 */
package com.fenbetix.protocol.snmp;

/**
 * A NULL, or with its tag noSuchObject (0x80), noSuchInstance (0x81) or endOfMibView (0x82), as
 * signed bytes -128, -127 and -126.
 */
public class SnmpNull extends SnmpDataType {

    final int type;

    public SnmpNull() {
        this(5);
    }

    public SnmpNull(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String toString() {
        // Any tag other than the three exceptions prints NULL.
        return type == -128 ? "noSuchObject" : type == -127 ? "noSuchInstance" : type == -126 ? "endOfMibView" : "NULL";
    }
}

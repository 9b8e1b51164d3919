/*
 * Stores any integer-typed SNMP value in a long together with its tag; the one-argument
 * constructor uses tag 2.
 */
package com.fenbetix.protocol.snmp;

/**
 * An INTEGER, or with its tag a Counter32 (0x41), Gauge32 (0x42), TimeTicks (0x43) or
 * Counter64 (0x46), which are unsigned.
 */
public class SnmpInt extends SnmpDataType {

    final int type;
    final long value;

    public SnmpInt(long value) {
        this(2, value);
    }

    public SnmpInt(int type, long value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public long getValue() {
        return value;
    }

    public String toString() {
        // Only Counter64 prints unsigned: value -1 with tag 0x46 shows 18446744073709551615.
        return type == 0x46 ? Long.toUnsignedString(value) : Long.toString(value);
    }
}

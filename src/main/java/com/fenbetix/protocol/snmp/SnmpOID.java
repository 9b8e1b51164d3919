/*
 * Keeps an OID as an array of long sub-identifiers. The string constructor parses each part with
 * Long.parseLong, so a non-numeric part throws NumberFormatException. Ordering is lexicographic by
 * sub-identifier, and equality also accepts a dotted string.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.ec;

import java.util.Arrays;

/**
 * An OBJECT IDENTIFIER.
 */
public class SnmpOID extends SnmpDataType implements Comparable<SnmpOID> {

    final long[] value;

    /**
     * Keeps the array itself without a copy; the copy constructor clones it instead.
     */
    SnmpOID(long[] value) {
        this.value = value;
    }

    /**
     * @param oid dotted sub-identifiers, with or without a leading dot
     */
    public SnmpOID(String oid) {
        String[] parts = ec.parse(oid, '.');
        value = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            value[i] = Long.parseLong(parts[i]);
        }
    }

    public SnmpOID(SnmpOID oid) {
        this(oid.value.clone());
    }

    public int getType() {
        return 6;
    }

    public boolean startsWith(SnmpOID prefix) {
        return value.length >= prefix.value.length
            && Arrays.equals(Arrays.copyOf(value, prefix.value.length), prefix.value);
    }

    public int compareTo(SnmpOID o) {
        for (int i = 0; i < value.length && i < o.value.length; i++) {
            if (value[i] != o.value[i]) {
                return value[i] < o.value[i] ? -1 : 1;
            }
        }
        return value.length - o.value.length;
    }

    /**
     * @param o an SnmpOID, or a dotted string with or without a leading dot
     */
    public boolean equals(Object o) {
        if (o instanceof String) {
            String s = (String) o;
            // Compares dotted forms after dropping one leading dot, so .1.3.6 equals 1.3.6.
            return toString().equals(s.startsWith(".") ? s.substring(1) : s);
        }
        return o instanceof SnmpOID && Arrays.equals(value, ((SnmpOID) o).value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (long v : value) {
            sb.append(sb.length() == 0 ? "" : ".").append(v);
        }
        return sb.toString();
    }
}

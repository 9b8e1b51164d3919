/*
 * Holds raw bytes with their tag and renders them for display; the String constructor encodes with
 * the platform default charset.
 */
package com.fenbetix.protocol.snmp;

/**
 * An OCTET STRING, or with its tag an IpAddress (0x40) or Opaque (0x44).
 */
public class SnmpOctetString extends SnmpDataType {

    final int type;
    final byte[] value;

    public SnmpOctetString(String value) {
        this(4, value.getBytes());
    }

    public SnmpOctetString(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * @return dotted for an IpAddress, the text when every byte is printable, else hex
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        boolean text = type == 4;
        for (byte b : value) {
            // Text only for tag 4 where every byte is printable ASCII or a newline, carriage
            // return or tab.
            text &= b >= 32 && b < 127 || b == '\n' || b == '\r' || b == '\t';
        }
        if (text) {
            return new String(value);
        }
        for (byte b : value) {
            sb.append(sb.length() == 0 ? "" : type == 0x40 ? "." : ":")
                .append(type == 0x40 ? Integer.toString(b & 255) : String.format("%02x", b));
        }
        return sb.toString();
    }
}

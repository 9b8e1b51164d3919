/*
 * Builds BER bottom-up. Each element is encoded into its own byte array first, and tlv() prefixes
 * a tag and the total length of the parts. Nesting therefore means passing already encoded
 * children to tlv(). encode() keeps the finished message in result for getResult and getLength,
 * and q reuses the static helpers for SNMPv3 messages.
 */
package com.fenbetix.protocol.snmp;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * BER encoder of v1/v2c messages and of the PDUs and values in them.
 */
public class g {

    byte[] result;

    /**
     * Encodes a message; a Set goes with the write community.
     */
    public void encode(SnmpPdu pdu, int version, String readCommunity, String writeCommunity)
        throws SnmpEncodingException {
        // Only a Set, tag -93 as a signed byte, takes the write community.
        String community = pdu.getCommand() == -93 ? writeCommunity : readCommunity;
        result = tlv(0x30, integer(2, version), tlv(4, community.getBytes()), pdu(pdu));
    }

    public byte[] getResult() {
        return result;
    }

    public int getLength() {
        return result.length;
    }

    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = 0;
        for (byte[] p : parts) {
            len += p.length;
        }
        out.write(tag);
        if (len < 128) {
            out.write(len);
        } else {
            // Long form: 300 gives 0x82 0x01 0x2C; for 200, toByteArray adds a 0x00 sign byte,
            // which is skipped to give 0x81 0xC8.
            byte[] l = BigInteger.valueOf(len).toByteArray();
            int skip = l[0] == 0 ? 1 : 0;
            out.write(0x80 | (l.length - skip));
            out.write(l, skip, l.length - skip);
        }
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** A signed INTEGER for tag 2, an unsigned value for the other tags. */
    static byte[] integer(int tag, long v) {
        BigInteger b = BigInteger.valueOf(v);
        if (v < 0 && tag != 2) {
            // Adding 2^64 turns a negative long into its unsigned value: -1 with tag 0x41 becomes
            // 00 followed by eight FF bytes.
            b = b.add(BigInteger.ONE.shiftLeft(64));
        }
        return tlv(tag, b.toByteArray());
    }

    static byte[] pdu(SnmpPdu pdu) throws SnmpEncodingException {
        byte[][] list = new byte[pdu.getVarBindCount()][];
        for (int i = 0; i < list.length; i++) {
            SnmpVarBind vb = pdu.getVarBind(i);
            list[i] = tlv(0x30, value(vb.getName()), value(vb.getValue()));
        }
        return tlv(pdu.getCommand(), integer(2, pdu.requestID), integer(2, pdu.errorStatus),
            integer(2, pdu.errorIndex), tlv(0x30, list));
    }

    static byte[] value(SnmpDataType v) throws SnmpEncodingException {
        if (v instanceof SnmpInt) {
            return integer(v.getType(), ((SnmpInt) v).value);
        } else if (v instanceof SnmpOctetString) {
            return tlv(v.getType(), ((SnmpOctetString) v).value);
        } else if (v instanceof SnmpNull) {
            return tlv(v.getType());
        } else if (v instanceof SnmpOID) {
            long[] sub = ((SnmpOID) v).value;
            if (sub.length < 2) {
                throw new SnmpEncodingException("OID too short: " + v);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 1; i < sub.length; i++) {
                // The first two arcs share one value, 40×first+second, so an OID starting 1.3
                // begins with 43.
                long s = i == 1 ? sub[0] * 40 + sub[1] : sub[i];
                // shift starts at the highest seven-bit group in use: for 128 it is 7, giving 0x81
                // then 0x00. OR 1 keeps a zero arc at one byte.
                for (int shift = (63 - Long.numberOfLeadingZeros(s | 1)) / 7 * 7; shift > 0; shift -= 7) {
                    out.write((int) (0x80 | (s >>> shift) & 0x7f));
                }
                out.write((int) (s & 0x7f));
            }
            return tlv(6, out.toByteArray());
        }
        throw new SnmpEncodingException("Can't encode " + v);
    }
}

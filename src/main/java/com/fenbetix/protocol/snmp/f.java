/*
 * Reads BER from a byte range with a single cursor p. head() reads a tag and a length into tag and
 * n and stops at the contents, so calling it on a SEQUENCE steps inside it. bytes() and value()
 * consume a whole element. decode() builds on these to read the two leading fields and the PDU.
 * Every malformed step throws SnmpDecodingException with code 1001 and the cursor position.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.core.network.TransportData;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * BER decoder of v1/v2c messages, of v3 scoped PDUs and of the values in them.
 */
public class f {

    final byte[] buf;
    int p;
    final int end;
    /** tag and length read by the last head() */
    int tag;
    /**
     * Content length from the last head(); bytes() uses it to skip past the contents.
     */
    int n;

    public f(TransportData data) {
        this(data.getData(), 0, data.getLength());
    }

    f(byte[] buf, int p, int end) {
        this.buf = buf;
        this.p = p;
        this.end = end;
    }

    /**
     * Decodes a message from the current position: a v1/v2c message, or with scoped true a v3
     * ScopedPDU.
     *
     * @return the PDU
     */
    public SnmpDataType decode(boolean scoped) throws SnmpDecodingException {
        head();
        byte[] first = bytes(); // version, or context engine ID
        byte[] second = bytes(); // community, or context name
        SnmpPdu pdu = pdu();
        if (scoped) {
            pdu.contextEngineID = first;
            pdu.contextName = new String(second);
        }
        return pdu;
    }

    /** Reads a tag and a length, and leaves the position at the contents. */
    int head() throws SnmpDecodingException {
        if (p + 2 > end) {
            throw corrupt();
        }
        tag = buf[p++];
        n = buf[p++] & 255;
        // Long form: the low seven bits give the number of length bytes, so 0x82 0x01 0x2C yields
        // 300.
        if (n > 127) {
            int k = n & 127;
            for (n = 0; k > 0 && p < end; k--) {
                n = n << 8 | buf[p++] & 255;
            }
        }
        if (n < 0 || p + n > end) {
            throw corrupt();
        }
        return tag;
    }

    byte[] bytes() throws SnmpDecodingException {
        head();
        p += n;
        // Copies the contents just skipped, so the result does not share buf.
        return Arrays.copyOfRange(buf, p - n, p);
    }

    long integer() throws SnmpDecodingException {
        SnmpDataType v = value();
        if (!(v instanceof SnmpInt)) {
            throw corrupt();
        }
        return ((SnmpInt) v).value;
    }

    SnmpDataType value() throws SnmpDecodingException {
        byte[] b = bytes();
        switch (tag) {
            case 2:
                // Signed two's complement; an empty INTEGER reads as 0 because BigInteger rejects
                // an empty array.
                return new SnmpInt(2, b.length == 0 ? 0 : new BigInteger(b).longValue());
            case 0x41: case 0x42: case 0x43: case 0x46:
                // BigInteger(1, b) reads these tags as unsigned, so FF FF gives 65535 rather than
                // -1.
                return new SnmpInt(tag, new BigInteger(1, b).longValue());
            case 4: case 0x40: case 0x44:
                return new SnmpOctetString(tag, b);
            case 5: case -128: case -127: case -126:
                return new SnmpNull(tag);
            case 6:
                long[] sub = new long[b.length + 1];
                int k = 0;
                long s = 0;
                for (byte x : b) {
                    // A byte with the top bit set continues the current arc, seven bits at a time:
                    // 0x81 0x00 gives 128.
                    s = s << 7 | x & 0x7f;
                    if (x >= 0) {
                        if (k == 0) {
                            // The first encoded value packs two arcs as 40×first+second: 43 gives
                            // 1 and 3, and anything from 80 up goes to arc 2 with the rest as the
                            // second arc.
                            sub[k++] = Math.min(s / 40, 2);
                            s -= sub[0] * 40;
                        }
                        sub[k++] = s;
                        s = 0;
                    }
                }
                return new SnmpOID(Arrays.copyOf(sub, k));
        }
        throw corrupt();
    }

    SnmpPdu pdu() throws SnmpDecodingException {
        head();
        // Tags arrive as signed bytes, so the PDU tags 0xA0 to 0xA8 read as -96 to -88.
        if (tag < -96 || tag > -88) {
            throw corrupt();
        }
        SnmpPdu pdu = new SnmpPdu();
        pdu.command = tag;
        if (tag == -92) { // a v1 trap: only its type is kept
            p += n;
            return pdu;
        }
        pdu.requestID = (int) integer();
        pdu.errorStatus = (int) integer();
        pdu.errorIndex = (int) integer();
        pdu.hasMore = pdu.errorStatus != 2; // noSuchName
        head();
        // listEnd fixes the end of the var bind list, and each head() inside the loop steps into
        // one SEQUENCE of name and value.
        for (int listEnd = p + n; p < listEnd; ) {
            head();
            SnmpDataType name = value();
            SnmpDataType v = value();
            if (!(name instanceof SnmpOID)) {
                throw corrupt();
            }
            pdu.hasMore &= v.getType() != -126; // endOfMibView
            pdu.varBinds.add(new SnmpVarBind((SnmpOID) name, v));
        }
        return pdu;
    }

    SnmpDecodingException corrupt() {
        return new SnmpDecodingException("Corrupted data at byte " + p, 1001);
    }
}

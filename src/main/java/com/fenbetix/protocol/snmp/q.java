/*
 * Builds and parses whole SNMPv3 messages. encode() wraps the PDU in a ScopedPDU and encrypts it
 * at level 2. It then writes the header and USM parameters with a zeroed digest field, computes
 * the HMAC over the finished message and patches it in. decodePduMsg() walks the same layout with
 * an f reader, checks the digest on a zeroed copy, decrypts when the privacy flag is set and
 * decodes the ScopedPDU. The target's engine and the user's localized keys must exist before
 * encode runs.
 */
package com.fenbetix.protocol.snmp;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An SNMPv3 message with USM security (RFC 3412, 3414): header, security parameters and the
 * scoped PDU, authenticated with HMAC-MD5-96 or HMAC-SHA-96 and encrypted with CBC-DES.
 */
public class q {

    /**
     * Shared by all messages and advanced on each encryption, so successive messages get different
     * salts and IVs; the start value comes from the clock.
     */
    static final AtomicInteger salt = new AtomicInteger((int) System.nanoTime());

    final SnmpPdu pdu;
    byte[] result;
    byte[] authenticationParameters;

    public q(SnmpPdu pdu) {
        this.pdu = pdu;
    }

    /**
     * Encodes the PDU for the user, to the engine known for the target. The message ID is the
     * request ID.
     *
     * @return the length of the message
     */
    public int encode(SnmpTarget target, SnmpSession session, UsmUser user) throws SnmpEncodingException {
        SnmpEngine engine = session.lookupEngine(target);
        int level = user.getSecurityLevel();
        byte[] privParams = new byte[0];
        byte[] data = g.tlv(0x30, g.tlv(4, pdu.getContextEngineID()), g.tlv(4, pdu.getContextName().getBytes()),
            g.pdu(pdu));
        if (level == 2) {
            // Privacy parameters: engine boots, then the counter, four bytes each; des XORs them
            // into the IV.
            privParams = ByteBuffer.allocate(8).putInt(engine.getEngineBoots()).putInt(salt.incrementAndGet()).array();
            data = g.tlv(4, m.des(true, user.localPrivKey, privParams, data));
        }
        byte[] privTlv = g.tlv(4, privParams);
        // The 12 zero bytes hold the digest's place while the HMAC is computed.
        byte[] secParams = g.tlv(0x30, g.tlv(4, engine.getEngineID()), g.integer(2, engine.getEngineBoots()),
            g.integer(2, engine.getEngineTime()), g.tlv(4, user.getUserName().getBytes()),
            g.tlv(4, new byte[level > 0 ? 12 : 0]), privTlv);
        // Level 0 gives 4, level 1 gives 5, level 2 gives 7.
        byte flags = (byte) (4 | (level > 0 ? 1 : 0) | (level == 2 ? 2 : 0)); // reportable, auth, priv
        result = g.tlv(0x30, g.integer(2, 3),
            g.tlv(0x30, g.integer(2, pdu.getRequestID()), g.integer(2, 65507), g.tlv(4, new byte[]{flags}),
                g.integer(2, 3)),
            g.tlv(4, secParams), data);
        if (level > 0) {
            // the authentication parameters end where the privacy parameters start
            int at = result.length - data.length - privTlv.length - 12;
            // The HMAC covers the whole message with the zeros still in place, matching how the
            // digest check recomputes it on decode.
            System.arraycopy(m.hmac(user.authProtocol, user.localAuthKey, result), 0, result, at, 12);
        }
        return result.length;
    }

    public byte[] getResult() {
        return result;
    }

    public SnmpPdu getResultPdu() {
        return pdu;
    }

    public byte[] getAuthenticationParameters() {
        return authenticationParameters;
    }

    /**
     * Decodes a v3 message, checks its digest and decrypts it with the session's user. The
     * message's authoritative engine is left in session.engine. A Report takes the request ID of
     * the waiting request, if any (-1: none). Outside a discovery, a Report of an unknown engine ID
     * or of a time outside the window throws code 1004 or 1003.
     */
    public static q decodePduMsg(int requestID, byte[] buf, int len, SnmpSession session)
        throws SnmpDecodingException {
        f r = new f(buf, 0, len);
        r.head();
        r.integer(); // version
        r.head();
        r.integer(); // message ID
        r.integer(); // max size
        byte[] flags = r.bytes();
        r.integer(); // security model
        r.head();
        r.head();
        // Built from the session's target, not from the address the message came from.
        SnmpEngine engine = new SnmpEngine(session._target.getHost(), session._target.getPort());
        engine.setEngineID(r.bytes());
        engine.setEngineBoots((int) r.integer());
        engine.setEngineTime((int) r.integer());
        r.bytes(); // user name
        byte[] auth = r.bytes();
        // r.p now sits just after the digest, so at is the digest's offset in buf.
        int at = r.p - auth.length;
        byte[] privParams = r.bytes();
        // Set before the digest check, so a message that fails the check still leaves its engine
        // here.
        session.engine = engine;

        UsmUser user = session.usmUser;
        // Bit 1 is authentication and bit 2 privacy; an empty flags field counts as neither.
        int flag = flags.length > 0 ? flags[0] : 0;
        if ((flag & 1) != 0) {
            byte[] copy = Arrays.copyOf(buf, len);
            Arrays.fill(copy, at, at + auth.length, (byte) 0);
            if (!MessageDigest.isEqual(m.hmac(user.authProtocol, user.localAuthKey, copy), auth)) {
                throw new SnmpDecodingException("Wrong digest", 1002);
            }
        }
        // Without encryption, the ScopedPDU follows in the same buffer, so the reader continues
        // from its position.
        f scoped = r;
        if ((flag & 2) != 0) {
            byte[] plain = m.des(false, user.localPrivKey, privParams, r.bytes());
            scoped = new f(plain, 0, plain.length);
        }
        q msg = new q((SnmpPdu) scoped.decode(true));
        msg.authenticationParameters = auth;
        SnmpVarBind vb = msg.pdu.getFirstVarBind();
        if (msg.pdu.getCommand() == -88) {
            if (requestID != -1) {
                msg.pdu.setRequestID(requestID);
            }
            if (!session.discovering && vb != null) {
                if (vb.getName().equals(AgentUsmStats.USM_STATS_NOT_IN_TIMEWINDOWS)) {
                    throw new SnmpDecodingException("Not in time window", 1003);
                }
                if (vb.getName().equals(AgentUsmStats.USM_STATS_UNKNOWN_ENGINE_IDS)) {
                    throw new SnmpDecodingException("Unknown engine ID", 1004);
                }
            }
        }
        return msg;
    }
}

/*
 * Runs the v1 and v2c operations of SnmpSession against snmpd. It covers BER encoding and
 * decoding, get, get-next, set, bulk and inform, walks and subtrees, table columns and discovery.
 * It also covers request-ID matching, timeouts, retargeting and debug dumps. Each test opens its
 * own session through Agent, which starts the daemons on first use, and the @After closes it.
 * Versions are passed as numbers, 0 for v1 and 1 for v2c, as the bulk test's asserts show.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.core.network.TransportData;
import com.fenbetix.protocol.Target;
import com.fenbetix.protocol.TimeoutException;
import com.fenbetix.util.Logger;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fenbetix.protocol.snmp.Agent.IF_DESCR;
import static com.fenbetix.protocol.snmp.Agent.SYSTEM;
import static org.junit.Assert.*;

/**
 * The v1/v2c requests of SnmpSession against snmpd.
 */
public class SnmpSessionTest {

    SnmpSession s;

    @After
    public void close() {
        if (s != null) {
            s.close();
        }
    }

    @Test
    public void getPduDataEncodesBer() throws Exception {
        s = Agent.session(1);
        SnmpPdu pdu = new SnmpPdu(-96, new SnmpOID(SYSTEM + ".1.0"));
        // A fixed request ID makes the encoded bytes the same on every run, so they can be
        // compared with a constant.
        pdu.setRequestID(1);
        TransportData data = s.getPduData(pdu);
        // A width of twice the length keeps the leading zeros that BigInteger would drop; for 40
        // bytes the pattern is %080x.
        assertEquals("302602010104067075626c6963a019020101020100020100300e300c06082b060102010101000500",
            String.format("%0" + data.getLength() * 2 + "x", new BigInteger(1, data.getData())));
    }

    @Test
    public void berRoundTripOfEveryValueType() throws Exception {
        // The values hit encoding edges: -129 needs two content bytes in two's complement, the
        // 200-character string needs a long-form length, and the last OID carries a sub-identifier
        // of 4294967295.
        SnmpDataType[] values = {new SnmpInt(-129), new SnmpInt(0x41, 4294967295L), new SnmpInt(0x46, -1),
            new SnmpOctetString(new String(new char[200]).replace('\0', 'x')), new SnmpOctetString(0x40, new byte[]{127, 0, 0, 1}),
            new SnmpNull(-126), new SnmpOID("1.3.6.1.4.1.200.4294967295.0")};
        SnmpPdu pdu = new SnmpPdu(-94, null);
        for (SnmpDataType v : values) {
            pdu.addVarBind(new SnmpVarBind(new SnmpOID("2.999.1"), v));
        }
        g encoder = new g();
        encoder.encode(pdu, 1, "public", "private");
        SnmpPdu back = (SnmpPdu) new f(new TransportData(encoder.getResult(), encoder.getLength())).decode(false);
        assertEquals(pdu.getRequestID(), back.getRequestID());
        // Each binding must come back with the same name, type code and text.
        for (int i = 0; i < values.length; i++) {
            assertEquals("2.999.1", back.getVarBind(i).getName().toString());
            assertEquals(values[i].getType(), back.getVarBind(i).getValue().getType());
            assertEquals(values[i].toString(), back.getVarBind(i).getValue().toString());
        }
        // The type 0x46 value built from -1 reads back unsigned, as 2^64 − 1, and the four bytes
        // under 0x40 print as a dotted address.
        assertEquals("18446744073709551615", back.getVarBind(2).getValue().toString());
        assertEquals("127.0.0.1", back.getVarBind(4).getValue().toString());
        assertFalse("endOfMibView ends a walk", back.hasMore());
    }

    @Test
    public void getRequestInEveryForm() throws Exception {
        s = Agent.session(1);
        assertTrue(s.snmpGetRequest(SYSTEM + ".1.0").getFirstVarBind().getValue().toString().startsWith("Linux"));
        assertEquals(0x43, s.snmpGetRequest(new SnmpOID(SYSTEM + ".3.0")).getFirstVarBind().getValue().getType());
        // A leading dot is accepted, and the reply keeps the order of the requested names.
        SnmpPdu rp = s.snmpGetRequest(new String[]{"." + SYSTEM + ".1.0", SYSTEM + ".3.0"});
        assertEquals(2, rp.getVarBindCount());
        assertEquals(SYSTEM + ".3.0", rp.getVarBind(1).getName().toString());
        assertEquals(0, rp.getErrorStatus());
    }

    @Test
    public void getOfMissingInstance() throws Exception {
        s = Agent.session(1);
        // Under v2c a missing instance comes back as a value; after setVersion(0) the same request
        // fails with error status 2 instead.
        assertEquals("noSuchInstance", s.snmpGetRequest(SYSTEM + ".1.1").getFirstVarBind().getValue().toString());
        s.setVersion(0);
        assertEquals(2, s.snmpGetRequest(SYSTEM + ".1.1").getErrorStatus());
    }

    @Test
    public void getNextRequest() throws Exception {
        s = Agent.session(1);
        SnmpPdu rp = s.snmpGetNextRequest(SYSTEM);
        assertEquals(SYSTEM + ".1.0", rp.getFirstVarBind().getName().toString());
        // hasMore is true inside the tree and false past 1.3.6.1.2.1.3, and the end must be
        // detected under v1 as well as v2c.
        assertTrue(rp.hasMore());
        assertFalse(s.snmpGetNextRequest("1.3.6.1.2.1.3").hasMore());
        s.setVersion(0);
        assertFalse(s.snmpGetNextRequest("1.3.6.1.2.1.3").hasMore());
    }

    @Test
    public void setRequestWritesThroughTheWriteCommunityOnly() throws Exception {
        s = Agent.session(1);
        // nanoTime makes the value new on each run, so reading it back proves this write took
        // effect.
        String contact = "admin " + System.nanoTime();
        SnmpPdu pdu = new SnmpPdu();
        pdu.addVarBind(new SnmpVarBind(new SnmpOID(SYSTEM + ".4.0"), new SnmpOctetString(contact)));
        assertEquals(0, s.snmpSetRequest(pdu).getErrorStatus());
        assertEquals(contact, s.snmpGetRequest(SYSTEM + ".4.0").getFirstVarBind().getValue().toString());

        // This session's write community is "public", and the agent refuses the set through it, so
        // the error status is nonzero.
        SnmpSession readOnly = new SnmpSession(Agent.HOST, Agent.PORT, "public", "public", 1, 1000);
        assertNotEquals(0, readOnly.snmpSetRequest(pdu).getErrorStatus());
        readOnly.close();
    }

    @Test
    public void getBulkRequestRaisesV1ToV2c() throws Exception {
        s = Agent.session(0);
        // With 0 and 4, the bulk request from the system root returns its first four objects and
        // leaves the session at version 1.
        SnmpPdu rp = s.snmpGetBulkRequest(new String[]{SYSTEM}, 0, 4);
        assertEquals(1, s.getVersion());
        assertEquals(Arrays.asList(SYSTEM + ".1.0", SYSTEM + ".2.0", SYSTEM + ".3.0", SYSTEM + ".4.0"),
            names(rp.getVarBinds()));
    }

    @Test
    public void walksAndSubtreesReturnTheBindingsInOrder() throws Exception {
        s = Agent.session(1);
        // The plain subtree result is the reference: more than seven bindings, all under the root
        // and already in OID order.
        List<String> system = names(s.snmpGetSubtree(SYSTEM));
        assertTrue(system.size() > 7);
        List<String> sorted = new ArrayList<>(system);
        sorted.sort((a, b) -> new SnmpOID(a).compareTo(new SnmpOID(b)));
        assertEquals(sorted, system);
        for (String name : system) {
            assertTrue(name.startsWith(SYSTEM + "."));
        }

        Agent.Collector c = new Agent.Collector();
        s.snmpGetSubtree(SYSTEM, c);
        assertEquals(system, c.names());
        c = new Agent.Collector();
        s.snmpBulkGetSubtree(SYSTEM, c);
        assertEquals(system, c.names());
        c = new Agent.Collector();
        // A walk does not stop at the root's end, so only its first part is compared, and an
        // interface binding must follow it.
        s.snmpWalk(SYSTEM, c);
        assertEquals(system, c.names().subList(0, system.size()));
        assertTrue("a walk goes on past the root", c.names().contains(IF_DESCR + ".1"));
        c = new Agent.Collector();
        s.snmpBulkWalk(SYSTEM, c);
        assertEquals(system, c.names().subList(0, system.size()));
        c = new Agent.Collector();
        // Given two OIDs and a listener, the request yields the bindings from the first through
        // the second inclusive, here the first four of the subtree.
        s.snmpGetRequest(new SnmpOID(SYSTEM + ".1.0"), new SnmpOID(SYSTEM + ".4.0"), c);
        assertEquals(system.subList(0, 4), c.names());

        SnmpError error = new SnmpError();
        // The overload that takes an SnmpError reports status 0 on success.
        assertEquals(system, names(s.snmpGetSubtree(new SnmpOID(SYSTEM), error)));
        assertEquals(0, error.getErrorStatus());
        List<String> column = names(s.snmpGetTableColumn(new SnmpOID(IF_DESCR)));
        assertEquals(IF_DESCR + ".1", column.get(0));
        // With a single interface the column has one entry; otherwise the next entry must still be
        // an ifDescr instance.
        assertTrue(column.size() == 1 || column.get(1).startsWith(IF_DESCR + "."));
    }

    @Test
    public void informRequestIsAcknowledged() throws Exception {
        // The session targets snmptrapd's port and is built before Agent.start, because this
        // constructor does not go through Agent.session.
        s = new SnmpSession(Agent.HOST, Agent.TRAP_PORT, "public", "public", 1, 1000);
        Agent.start();
        SnmpPdu rp = s.snmpInformRequest(12345, new SnmpOID("1.3.6.1.4.1.99999.0.1"),
            new SnmpVarBind[]{new SnmpVarBind(new SnmpOID(SYSTEM + ".5.0"), new SnmpOctetString("test"))});
        // The acknowledgement carries -94, the command code of every reply these tests check.
        assertEquals(-94, rp.getCommand());
        assertEquals(0, rp.getErrorStatus());
    }

    @Test
    public void broadcastDiscoveryFindsTheAgent() throws Exception {
        s = Agent.session(1);
        // other targets s's own local port, so what it writes arrives at s as unsolicited
        // messages.
        SnmpSession other = new SnmpSession(Agent.HOST, s._transportLayer.getPort(), "public", "public", 1, 1000);
        new Thread(() -> { // two traps, after 300 and 600 ms
            try {
                for (int i = 0; i < 2; i++) {
                    Thread.sleep(300);
                    other.write(new SnmpPdu(-92, new SnmpOID(SYSTEM)));
                }
                other.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        long start = System.currentTimeMillis();
        ArrayList list = s.broadcastDiscovery(new SnmpOID(SYSTEM + ".1.0"));
        // Discovery collects for at least the 1000 ms timeout; the two PDUs from other arrive
        // during that time but add no entry, leaving only the agent's reply.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(1, list.size());
        HostValue hv = (HostValue) list.get(0);
        assertEquals("127.0.0.1", hv.getHost().getHostAddress());
        assertTrue(hv.getValue().toString().startsWith("Linux"));
        // The session's timeout is unchanged after discovery.
        assertEquals(1000, s._timeout);
    }

    /** A trap and a reply to another request come first: neither answers the Get. */
    @Test
    public void onlyTheReplyWithTheRequestIdAnswers() throws Exception {
        s = Agent.session(1);
        SnmpSession other = new SnmpSession(Agent.HOST, s._transportLayer.getPort(), "public", "public", 1, 1000);
        // These arrive before the Get's reply, and the Get must still return the agent's answer,
        // so replies are matched by request ID.
        other.write(new SnmpPdu(-92, new SnmpOID(SYSTEM + ".1.0")));
        other.write(new SnmpPdu(-94, new SnmpOID(SYSTEM + ".1.0")));
        assertTrue(s.snmpGetRequest(SYSTEM + ".1.0").getFirstVarBind().getValue().toString().startsWith("Linux"));
        s.setTarget(new SnmpTarget(Agent.HOST, Agent.PORT, "unknown", "", 1)); // the agent drops these
        s.setTimeout(200);
        other.setTarget(new SnmpTarget(Agent.HOST, s._transportLayer.getPort(), "public", "public", 1));
        // With the agent silent, the only PDU that reaches s lacks the Get's ID, so the Get ends
        // in TimeoutException after its retries.
        other.write(new SnmpPdu(-94, new SnmpOID(SYSTEM + ".1.0")));
        other.close();
        try {
            s.snmpGetRequest(SYSTEM + ".1.0");
            fail();
        } catch (TimeoutException e) {
            assertEquals("time out after retries", e.getMessage());
        }
    }

    @Test
    public void sessionControl() throws Exception {
        s = Agent.session(1);
        s.setTimeout(200);
        // No agent listens on 16169, so with a 200 ms timeout the failure takes at least 600 ms,
        // that is, three tries.
        s.setTarget(new Target(Agent.HOST, 16169));
        long start = System.currentTimeMillis();
        try {
            s.snmpGetRequest(SYSTEM + ".5.0");
            fail();
        } catch (TimeoutException e) {
            assertTrue(System.currentTimeMillis() - start >= 3 * 200);
        }
        s.setTarget(new SnmpTarget(Agent.HOST, Agent.PORT, "public", "private", 1));
        assertEquals(0, s.snmpGetRequest(SYSTEM + ".5.0").getErrorStatus());
        s.setTarget(new Target(Agent.HOST, 16169));
        // Switching to a plain Target that carries only host and port still allows a successful
        // Get here.
        s.setTarget(new Target(Agent.HOST, Agent.PORT));
        assertEquals(0, s.snmpGetRequest(SYSTEM + ".5.0").getErrorStatus());

        SnmpPdu pdu = new SnmpPdu(-96, new SnmpOID(SYSTEM + ".5.0"));
        s.write(pdu);
        // write and receiveObject work without the request methods, and the reply's ID must match
        // the one on the sent PDU.
        assertEquals(pdu.getRequestID(), ((SnmpPdu) s.receiveObject()).getRequestID());
        s.close();
        // A second close must not throw.
        s.close();
        assertTrue(s.closed);
    }

    @Test
    public void debugLevelDumpsEachMessage() throws Exception {
        s = Agent.session(1);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            // Level 0 dumps each message to System.out; the finally block puts back level 2 and
            // the original stream even if the request fails.
            Logger.setLevel(0);
            s.snmpGetRequest(SYSTEM + ".1.0");
        } finally {
            Logger.setLevel(2);
            System.setOut(out);
        }
        String log = buf.toString();
        // The pattern needs a SEND dump and, later, a RECV dump, each headed by its decimal length
        // with the hex bytes on the next line.
        assertTrue(log, log.matches("(?s)SEND data length = \\d+\n30 .. 02 01 01 04 06 70 75 62 6c 69 63 a0 .*"
            + "RECV data length = \\d+\n30 .. 02 01 01 04 06 70 75 62 6c 69 63 a2 .*"));
    }

    static List<String> names(SnmpVarBind[] varBinds) {
        List<String> names = new ArrayList<>();
        for (SnmpVarBind vb : varBinds) {
            names.add(vb.getName().toString());
        }
        return names;
    }
}

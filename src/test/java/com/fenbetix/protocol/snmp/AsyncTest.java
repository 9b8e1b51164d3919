/*
 * Checks the asynchronous side of SnmpSession against the agent. Requests go out without waiting,
 * and each reply is delivered to the registered listeners. Timeouts reach those listeners as
 * TimeoutException, and close stops the listen thread. The await helper polls a Collector under
 * its lock until enough messages arrive or time runs out.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.TimeoutException;
import org.junit.After;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static com.fenbetix.protocol.snmp.Agent.SYSTEM;
import static org.junit.Assert.*;

/**
 * Asynchronous requests: the listen thread hands each response to the session's listeners.
 */
public class AsyncTest {

    SnmpSession s;

    @After
    public void close() {
        if (s != null) {
            s.close();
        }
    }

    /**
     * Returns once count messages have arrived or at the deadline, without failing, so callers
     * assert on what arrived; waiting in 50 ms slices rechecks the deadline even when no notify
     * comes.
     */
    static void await(Agent.Collector c, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (c) {
            while (c.msgs.size() < count && System.currentTimeMillis() < end) {
                c.wait(50);
            }
        }
    }

    @Test
    public void eachRequestGetsItsResponseOnce() throws Exception {
        s = Agent.session(1);
        // Read synchronously before the listener is added, so this reply never lands in the
        // collector; it gives the value every later reply must carry.
        String sysName = s.snmpGetRequest(SYSTEM + ".5.0").getFirstVarBind().getValue().toString();
        Agent.Collector c = new Agent.Collector();
        s.addListener(c);
        SnmpPdu own = new SnmpPdu(-96, new SnmpOID(SYSTEM + ".5.0"));
        s.asyncSend(own);
        // Every request here yields .5.0 first: get-next and both bulk requests start from .4.0,
        // and the two-OID get lists .5.0 first.
        SnmpPdu[] requests = {own, s.asyncSnmpGetRequest(SYSTEM + ".5.0"),
            s.asyncSnmpGetRequest(new SnmpOID(SYSTEM + ".5.0")),
            s.asyncSnmpGetRequest(new String[]{SYSTEM + ".5.0", SYSTEM + ".1.0"}),
            s.asyncSnmpGetRequest(new SnmpOID[]{new SnmpOID(SYSTEM + ".5.0")}),
            s.asyncSnmpGetNextRequest(SYSTEM + ".4.0"), s.asyncSnmpGetNextRequest(new SnmpOID(SYSTEM + ".4.0")),
            s.asyncSnmpGetNextRequest(new String[]{SYSTEM + ".4.0"}),
            s.asyncSnmpGetNextRequest(new SnmpOID[]{new SnmpOID(SYSTEM + ".4.0")}),
            s.asyncSnmpGetBulkRequest(new String[]{SYSTEM + ".4.0"}, 0, 2),
            s.asyncSnmpGetBulkRequest(new SnmpOID[]{new SnmpOID(SYSTEM + ".4.0")}, 0, 2)};
        Set<Integer> ids = new HashSet<>();
        for (SnmpPdu request : requests) {
            assertEquals(SYSTEM, request.getFirstVarBind().getName().toString().substring(0, SYSTEM.length()));
            ids.add(request.getRequestID());
        }
        // Asking for one more message than was sent makes await use the whole second, so a
        // duplicated reply would show up in the count below.
        await(c, requests.length + 1, 1000);
        assertEquals(requests.length, c.msgs.size());
        for (Object msg : c.msgs) {
            SnmpPdu rp = (SnmpPdu) msg;
            // remove returns false for an unknown ID or for a second reply to the same request.
            assertTrue(ids.remove(rp.getRequestID()));
            assertEquals(SYSTEM + ".5.0", rp.getFirstVarBind().getName().toString());
            assertEquals(sysName, rp.getFirstVarBind().getValue().toString());
        }
    }

    @Test(timeout = 5000)
    public void firstRequestOfV3SessionDiscoversTheEngineFirst() throws Exception {
        s = Agent.session(3);
        s.setV3Params("plainuser", null, null, 0, null);
        Agent.Collector c = new Agent.Collector();
        s.addListener(c);
        s.asyncSnmpGetRequest(SYSTEM + ".5.0");
        await(c, 1, 1000);
        assertEquals(SYSTEM + ".5.0", c.names().get(0));
    }

    @Test
    public void timeoutReachesTheListenerAfterItsTime() throws Exception {
        Agent.start();
        s = new SnmpSession(new SnmpTarget(Agent.HOST, 16169, "public", "public", 1), 1000);
        // Port 16169 has no agent, so only the 600 ms async timeout can end the request.
        s.setTimeoutForAsyncRequests(600);
        Agent.Collector c = new Agent.Collector();
        s.addListener(c);
        long start = System.currentTimeMillis();
        s.asyncSnmpGetRequest(SYSTEM + ".5.0");
        // Nothing may have arrived after 400 ms; the second wait then allows up to 2 s for the
        // timeout.
        await(c, 1, 400);
        assertTrue(c.msgs.isEmpty());
        await(c, 1, 2000);
        assertTrue(System.currentTimeMillis() - start >= 600);
        assertTrue(c.msgs.get(0) instanceof TimeoutException);
    }

    @Test
    public void closeEndsTheListenThread() throws Exception {
        s = Agent.session(1);
        // The async request starts the session's listen thread, which close must then end.
        s.asyncSnmpGetRequest(SYSTEM + ".5.0");
        Thread thread = s._thread;
        assertTrue(thread.isAlive());
        s.close();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}

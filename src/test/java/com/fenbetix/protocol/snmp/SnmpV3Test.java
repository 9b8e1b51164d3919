/*
 * Runs SNMPv3 requests against the users configured for snmpd. The users cover no authentication,
 * SHA authentication, and MD5 authentication with privacy, set up by password or by key. The tests
 * check engine discovery before the first request and rediscovery after a change of user or a
 * stale engine. They also check timeouts during discovery, error Reports, and what the encoded
 * message carries. authPriv provides the shared setup, and sysName checks each reply.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.Target;
import com.fenbetix.protocol.TimeoutException;
import org.junit.After;
import org.junit.Test;

import java.util.Arrays;

import static com.fenbetix.protocol.snmp.Agent.SYSTEM;
import static org.junit.Assert.*;

/**
 * The SNMPv3 requests against the users of agent/snmpd.conf.
 */
public class SnmpV3Test {

    SnmpSession s;

    @After
    public void close() {
        // Restores the setting that bothCryptoPaths turns off; it is set through a static call, so
        // it would otherwise carry into later tests.
        m.setToUseJCE(true);
        if (s != null) {
            s.close();
        }
    }

    SnmpSession authPriv() throws Exception {
        s = Agent.session(3);
        // Uses security level 2 with MD5 and both passwords, the user the set and key tests rely
        // on.
        s.setV3Params("authuser", "authpass123", "privpass123", 2, "MD5");
        return s;
    }

    static String sysName(SnmpSession s) throws Exception {
        SnmpPdu rp = s.snmpGetRequest(SYSTEM + ".5.0");
        // Fails on a Report, which arrives as -88 instead, as wrongAuthPasswordComesBackAsReport
        // shows.
        assertEquals(-94, rp.getCommand());
        return rp.getFirstVarBind().getValue().toString();
    }

    @Test
    public void noAuthNoPrivDiscoversTheEngineFirst() throws Exception {
        s = Agent.session(3);
        s.setV3Params("plainuser", null, null, 0, null);
        // The engine stays null until the first request discovers it; afterwards it holds the
        // agent's ID and a positive boot count.
        assertNull(s.engine);
        assertFalse(sysName(s).isEmpty());
        assertTrue(s.engine.getEngineID().length > 0);
        assertTrue(s.engine.getEngineBoots() > 0);
        // An empty OID array still gets a reply, with no bindings.
        assertEquals(0, s.snmpGetRequest(new SnmpOID[0]).getVarBindCount());
    }

    @Test
    public void authNoPrivSha() throws Exception {
        s = Agent.session(3);
        s.setV3Params("shauser", "shapass123", null, 1, "SHA");
        assertFalse(sysName(s).isEmpty());
        SnmpVarBind[] system = s.snmpGetSubtree(SYSTEM);
        assertTrue(system.length > 7);
        assertEquals(SYSTEM + ".1.0", system[0].getName().toString());
    }

    @Test
    public void authPrivMd5DesSetAndGetBulk() throws Exception {
        authPriv();
        String contact = "v3 " + System.nanoTime();
        SnmpPdu pdu = new SnmpPdu();
        pdu.addVarBind(new SnmpVarBind(new SnmpOID(SYSTEM + ".4.0"), new SnmpOctetString(contact)));
        assertEquals(0, s.snmpSetRequest(pdu).getErrorStatus());
        assertEquals(contact, s.snmpGetRequest(SYSTEM + ".4.0").getFirstVarBind().getValue().toString());
        assertEquals(3, s.snmpGetBulkRequest(new String[]{SYSTEM}, 0, 3).getVarBindCount());
    }

    @Test
    public void keyFormGivesTheSameResult() throws Exception {
        String name = sysName(authPriv());
        // Keys made from the same passwords, with empty context arguments, must reach the same
        // value as the password form.
        s.setV3Params("authuser", "MD5", m.passwordToKey("MD5", "authpass123"), m.passwordToKey("MD5", "privpass123"),
            "", new byte[0]);
        assertEquals(name, sysName(s));
    }

    @Test
    public void bothCryptoPaths() throws Exception {
        // The first read runs with the setting false and the later ones with it true, and both
        // must return the same name.
        m.setToUseJCE(false);
        String name = sysName(authPriv());
        m.setToUseJCE(true);
        authPriv().close();
        assertEquals(name, sysName(authPriv()));
    }

    /** The agent answers a wrong digest with an unauthenticated usmStatsWrongDigests Report. */
    @Test
    public void wrongAuthPasswordComesBackAsReport() throws Exception {
        s = Agent.session(3);
        s.setV3Params("shauser", "wrongpass123", null, 1, "SHA");
        SnmpPdu rp = s.snmpGetRequest(SYSTEM + ".5.0");
        assertEquals(-88, rp.getCommand());
        // The Report is flagged as a security report and names usmStatsWrongDigests first.
        assertTrue(rp.securityReport);
        assertEquals(AgentUsmStats.USM_STATS_WRONG_DIGESTS, rp.getFirstVarBind().getName());
    }

    @Test
    public void contextEngineIdAndChangeOfUser() throws Exception {
        String name = sysName(authPriv());
        byte[] engineID = s.engine.getEngineID();
        // Passing the discovered engine ID as the extra argument still gets the same answer.
        s.setV3Params("authuser", "authpass123", "privpass123", 2, "MD5", "", engineID);
        assertEquals(name, sysName(s));
        // Changing the user clears the engine, and the next request rediscovers the same agent
        // engine ID.
        s.setV3Params("shauser", "shapass123", null, 1, "SHA");
        assertNull(s.engine);
        assertEquals(name, sysName(s));
        assertArrayEquals(engineID, s.engine.getEngineID());
    }

    @Test
    public void staleEngineIsRediscovered() throws Exception {
        sysName(authPriv());
        SnmpEngine known = s.lookupEngine(s.getTarget());
        // The cached engine's boots now disagree with the agent, yet the next request succeeds,
        // and lookupEngine then returns a new engine object.
        known.setEngineBoots(known.getEngineBoots() + 1); // as if it were an earlier boot
        s.setTimeout(300);
        assertFalse(sysName(s).isEmpty());
        assertNotSame(known, s.lookupEngine(s.getTarget()));
    }

    @Test
    public void silentAgentTimesOutDuringDiscovery() throws Exception {
        s = new SnmpSession(new SnmpTarget(Agent.HOST, 16169, "", "", 3), 200);
        s.setV3Params("authuser", "authpass123", "privpass123", 2, "MD5");
        try {
            s.snmpGetRequest(SYSTEM + ".5.0");
            fail();
        } catch (TimeoutException e) {
            // A timeout during discovery must clear discovering, so the same session can discover
            // the real agent after retargeting.
            assertFalse(s.discovering);
        }
        s.setTarget(new SnmpTarget(Agent.HOST, Agent.PORT, "", "", 3));
        assertFalse(sysName(s).isEmpty());
    }

    @Test
    public void pduDataCarriesEngineIdAndUser() throws Exception {
        sysName(authPriv());
        s.setTarget(new Target(Agent.HOST, Agent.PORT));
        String data = Arrays.toString(s.getPduData(new SnmpPdu(-96, new SnmpOID(SYSTEM + ".5.0"))).getData());
        String engineID = Arrays.toString(s.engine.getEngineID());
        // The Arrays.toString forms are compared with their brackets stripped, so the engine ID's
        // and user name's byte sequences must appear inside the encoded message.
        assertTrue(data.contains(engineID.substring(1, engineID.length() - 1)));
        String user = Arrays.toString("authuser".getBytes());
        assertTrue(data.contains(user.substring(1, user.length() - 1)));
    }
}

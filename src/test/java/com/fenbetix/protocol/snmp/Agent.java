/*
 * Launches the Net-SNMP daemons that the protocol tests talk to, and hands out sessions to them.
 * session calls start, which launches both processes in a fresh temporary directory, registers a
 * hook that destroys them, and probes until snmpd answers. Collector is a Listener that gathers
 * what a session delivers and wakes any thread waiting on it.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.Listener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests' agent: Net-SNMP's snmpd on 127.0.0.1:16161 and snmptrapd on 127.0.0.1:16162 with the
 * project's configs in agent/, started once for all tests and stopped when the JVM exits.
 */
class Agent {

    static final String HOST = "127.0.0.1";
    static final int PORT = 16161;
    static final int TRAP_PORT = 16162;
    static final String SYSTEM = "1.3.6.1.2.1.1";
    static final String IF_DESCR = "1.3.6.1.2.1.2.2.1.2";
    /**
     * Guarded by start's lock; it is set before the probe, so the nested start call made through
     * session returns at once instead of launching the daemons a second time.
     */
    static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        File dir = Files.createTempDirectory("snmp").toFile();
        Process snmpd = run(dir, "/usr/sbin/snmpd", "agent/snmpd.conf");
        Process snmptrapd = run(dir, "/usr/sbin/snmptrapd", "agent/snmptrapd.conf");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            snmpd.destroy();
            snmptrapd.destroy();
        }));
        started = true;
        SnmpSession s = session(1);
        // snmpd may not be listening yet, so each try waits out the 1 s session timeout, and the
        // eleventh failure (i == 10) is rethrown.
        for (int i = 0; ; i++) {
            try {
                s.snmpGetRequest(SYSTEM + ".5.0");
                break;
            } catch (IOException e) {
                if (i == 10) {
                    throw e;
                }
            }
        }
        s.close();
    }

    static Process run(File dir, String program, String conf) throws IOException {
        // -f keeps the daemon in the foreground so destroy reaches it, -C skips the default config
        // files, -c names the project config, and -Lf logs to <program>.log in dir.
        ProcessBuilder pb = new ProcessBuilder(program, "-f", "-C", "-c", conf, "-Lf",
            new File(dir, new File(program).getName() + ".log").getPath());
        // Points the daemon's persistent storage at the temporary directory.
        pb.environment().put("SNMP_PERSISTENT_DIR", dir.getPath());
        return pb.redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
    }

    /** A session to the agent, community public to read and private to write, timeout 1 s. */
    static SnmpSession session(int version) throws Exception {
        start();
        return new SnmpSession(HOST, PORT, "public", "private", version, 1000);
    }

    /** A listener that keeps every binding and every message it receives. */
    static class Collector implements Listener {
        final List<SnmpVarBind> varBinds = new ArrayList<>();
        final List<Object> msgs = new ArrayList<>();

        public synchronized void handleMsg(Object session, Object msg) {
            msgs.add(msg);
            if (msg instanceof SnmpPdu) {
                for (SnmpVarBind vb : ((SnmpPdu) msg).getVarBinds()) {
                    varBinds.add(vb);
                }
            }
            // Wakes any thread waiting on this collector, such as AsyncTest.await; the method is
            // synchronized so the lists and the wait share one lock.
            notifyAll();
        }

        List<String> names() {
            List<String> names = new ArrayList<>();
            for (SnmpVarBind vb : varBinds) {
                names.add(vb.getName().toString());
            }
            return names;
        }
    }
}

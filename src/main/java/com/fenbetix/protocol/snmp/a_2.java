/*
 * Owns what every session shares: the target, a transport from the local address and port to the
 * target, the listener list, and a cache of SNMPv3 engines keyed by host and port. The constructor
 * stores the settings and opens the transport at once, so the session can send as soon as
 * construction returns. reopen points the transport at another target and close releases it.
 * Engines are read and added under the object's lock.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.core.network.e;
import com.fenbetix.protocol.ListenThread;
import com.fenbetix.protocol.Listener;
import com.fenbetix.protocol.Target;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The base session: the target, the UDP transport, the listeners of asynchronous responses and
 * the table of known SNMPv3 engines.
 */
public class a_2 {

    protected Target _target;
    /** receive timeout in milliseconds, 0 waits for ever */
    protected int _timeout;
    /** how often send() sends a request before it gives up */
    protected int _tries = 3;
    protected e _transportLayer = new e();
    protected InetAddress _localAddr;
    protected int _localPort;
    protected ListenThread _thread;
    /** true while an SNMPv3 engine discovery runs */
    protected boolean discovering;

    /**
     * Copy-on-write, so a listen thread can iterate it while listeners are added from another
     * thread.
     */
    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** known engines by host:port */
    final HashMap<String, SnmpEngine> engines = new HashMap<>();

    public a_2(Target target, int timeout, InetAddress localAddr, int localPort) throws IOException {
        _target = target;
        // The local address and port must be set before reopen, which opens the transport with
        // them.
        _localAddr = localAddr;
        _localPort = localPort;
        _timeout = timeout;
        _transportLayer.setTimeout(timeout);
        reopen(target);
    }

    public void setTimeout(int timeout) throws SocketException {
        _timeout = timeout;
    }

    /** Closes the transport and opens it again to the target. */
    public void reopen(Target target) throws IOException {
        _transportLayer.close();
        _transportLayer.open(target.getHost(), target.getPort(), _localAddr, _localPort);
    }

    public void close() {
        _transportLayer.close();
    }

    public Target getTarget() {
        return _target;
    }

    /** The listener receives each asynchronous response, and a TimeoutException for each request that got none. */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized SnmpEngine lookupEngine(Target target) {
        // Returns null for a target whose engine was never added; the key joins host and port with
        // a colon, as addEngine does.
        return engines.get(target.getHost() + ":" + target.getPort());
    }

    public synchronized void addEngine(SnmpEngine engine) {
        engines.put(engine.getHost() + ":" + engine.getPort(), engine);
    }

    /** Localizes the user's keys for its engine ID. */
    void localizeKeys(UsmUser user) {
        user.localAuthKey = m.localize(user.authProtocol, user.authKey, user.engineID);
        user.localPrivKey = m.localize(user.authProtocol, user.privKey, user.engineID);
    }
}

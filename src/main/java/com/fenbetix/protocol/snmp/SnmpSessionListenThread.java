/*
 * Tracks the asynchronous requests of one session and matches the responses read from the
 * session's socket against them. addTask records each request ID with its send time. run() reads
 * PDUs and passes on only those whose ID it still holds. Meanwhile a timer task, every 100 ms,
 * drops entries older than the timeout and passes on a TimeoutException instead. Both outcomes
 * reach every listener of the session through handOn.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.ListenThread;
import com.fenbetix.protocol.Listener;
import com.fenbetix.protocol.TimeoutException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the responses to a session's asynchronous requests and hands each to the session's
 * listeners. Requests left without a response for longer than the timeout reach the listeners as
 * a TimeoutException. Ends when the session's socket closes.
 */
public class SnmpSessionListenThread extends ListenThread {

    final SnmpSession session;
    /** send time by request ID */
    final Map<Integer, Long> tasks = new ConcurrentHashMap<>();

    public SnmpSessionListenThread(SnmpSession session) {
        this.session = session;
        setDaemon(true);
        // Read once here; the timer task compares each entry's age against this copy.
        timeoutForAsyncRequests = session.getTimeoutForAsyncRequests();
        timer.schedule(new TimerTask() {
            public void run() {
                long now = System.currentTimeMillis();
                for (Iterator<Long> i = tasks.values().iterator(); i.hasNext(); ) {
                    // With a 5000 ms timeout, a request sent at time t is reported between t+5000
                    // and about t+5100, since the check runs every 100 ms.
                    if (now - i.next() > timeoutForAsyncRequests) {
                        i.remove();
                        handOn(new TimeoutException("no response to an asynchronous request"));
                    }
                }
            }
        }, 100, 100);
    }

    /**
     * Call this before the request goes out: a response read while its ID is not yet in tasks is
     * dropped.
     */
    public void addTask(SnmpPdu pdu) {
        tasks.put(pdu.getRequestID(), System.currentTimeMillis());
    }

    public void run() {
        while (true) {
            SnmpPdu pdu;
            try {
                pdu = (SnmpPdu) session.receiveObject();
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is caught before its superclass IOException, because a
                // receive timeout means only that nothing arrived, so reading goes on.
                continue;
            } catch (IOException e) {
                break; // the socket is closed
            }
            // A response with an unknown ID, or one whose request has already timed out, is
            // dropped here.
            if (tasks.remove(pdu.getRequestID()) != null) {
                handOn(pdu);
            }
        }
        stopTimer();
    }

    void handOn(Object msg) {
        for (Listener listener : session.listeners) {
            listener.handleMsg(session, msg);
        }
    }
}

/*
 * Base for a response-reading thread. The timer is a daemon, so it does not keep the JVM alive,
 * and after stopTimer it can schedule no more tasks.
 */
package com.fenbetix.protocol;

import java.util.Timer;

/**
 * A thread that reads responses to asynchronous requests. It holds the timer that expires the
 * requests that get no response in time.
 */
public abstract class ListenThread extends Thread {

    protected final Timer timer = new Timer(true);

    /** in milliseconds */
    protected volatile int timeoutForAsyncRequests;

    public void setTimeoutForAsyncRequests(int timeout) {
        timeoutForAsyncRequests = timeout;
    }

    public void stopTimer() {
        timer.cancel();
    }
}

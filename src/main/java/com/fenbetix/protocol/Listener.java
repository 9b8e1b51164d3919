/*
 * Callback that a session calls with itself and each message it hands on.
 */
package com.fenbetix.protocol;

/**
 * Receives what a session hands on: responses, and exceptions such as timeouts.
 */
public interface Listener {

    void handleMsg(Object session, Object msg);
}

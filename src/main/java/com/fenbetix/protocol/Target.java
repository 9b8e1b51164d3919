/*
 * Holds a mutable host name and port; the setters change the instance in place, so every holder of
 * it sees the change.
 */
package com.fenbetix.protocol;

/**
 * The host and port of an agent.
 */
public class Target {

    String host;
    int port;

    public Target(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}

/*
 * Holds an agent's address through Target, plus the community strings and version number written
 * into v1 and v2c messages.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.Target;

/**
 * An SNMP agent: host, port, communities and version (0 = v1, 1 = v2c, 3 = v3).
 */
public class SnmpTarget extends Target {

    String readCommunity;
    /**
     * The encoder in g uses this only for Set requests; every other command carries readCommunity.
     */
    String writeCommunity;
    int version;

    public SnmpTarget(String host, int port, String readCommunity, String writeCommunity, int version) {
        super(host, port);
        this.readCommunity = readCommunity;
        this.writeCommunity = writeCommunity;
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getReadCommunity() {
        return readCommunity;
    }

    public String getWriteCommunity() {
        return writeCommunity;
    }
}

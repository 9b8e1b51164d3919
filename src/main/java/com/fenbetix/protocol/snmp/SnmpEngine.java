/*
 * Holds one agent's engine state, keyed by host and port. The ID and boots are stored as given,
 * while the time is kept as a value plus the local moment it was set, so reads advance with the
 * local clock. The engine ID starts as an empty array, not null.
 */
package com.fenbetix.protocol.snmp;

/**
 * An SNMPv3 engine: its ID, boots and time, as an agent reported them.
 */
public class SnmpEngine {

    final String host;
    final int port;
    byte[] engineID = new byte[0];
    int engineBoots;
    int engineTime;
    /** local clock when the engine time was set */
    long timeSetAt = System.currentTimeMillis();

    public SnmpEngine(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public byte[] getEngineID() {
        return engineID;
    }

    public void setEngineID(byte[] engineID) {
        this.engineID = engineID;
    }

    public int getEngineBoots() {
        return engineBoots;
    }

    public void setEngineBoots(int engineBoots) {
        this.engineBoots = engineBoots;
    }

    /**
     * @return the time last set, advanced by the seconds of the local clock since then
     */
    public int getEngineTime() {
        // Counts whole elapsed seconds: set to 100 and read 2.5 s later, it gives 102. Before any
        // set, counting starts at construction.
        return engineTime + (int) ((System.currentTimeMillis() - timeSetAt) / 1000);
    }

    public void setEngineTime(int engineTime) {
        this.engineTime = engineTime;
        timeSetAt = System.currentTimeMillis();
    }
}

/*
 * Fixed pair of the address that answered and the decoded value it returned; both references are
 * set once at construction.
 */
package com.fenbetix.protocol.snmp;

import java.net.InetAddress;

/**
 * A host that answered a broadcast, and the value it gave.
 */
public class HostValue {

    final InetAddress host;
    final SnmpDataType value;

    public HostValue(InetAddress host, SnmpDataType value) {
        this.host = host;
        this.value = value;
    }

    public InetAddress getHost() {
        return host;
    }

    public SnmpDataType getValue() {
        return value;
    }
}

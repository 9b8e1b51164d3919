/*
 * Pairs a byte array with the count of its leading bytes in use; e.send sends only those bytes,
 * and e.receive fills both fields directly.
 */
package com.fenbetix.core.network;

/**
 * Bytes sent or received by a transport.
 */
public class TransportData {

    byte[] data;
    int length;

    public TransportData() {
    }

    public TransportData(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}

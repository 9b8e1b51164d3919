/*
 * Sends and receives UDP datagrams through one unconnected socket and one fixed destination. open
 * resolves the host once, binds the local address and port, and applies broadcast and the stored
 * timeout. send and receive need open first. A timeout set before open is kept and applied when
 * the socket is made. Each receive copies the payload into the caller's TransportData and keeps
 * the packet, so getPacket gives the sender of the last datagram.
 */
package com.fenbetix.core.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * UDP transport. The socket is not connected, so replies from any host are read, and it may
 * send to a broadcast address.
 */
public class e {

    DatagramSocket socket;
    DatagramPacket packet;
    InetAddress address;
    int port;
    int timeout;

    public void open(String host, int port, InetAddress localAddr, int localPort) throws IOException {
        address = InetAddress.getByName(host);
        this.port = port;
        socket = new DatagramSocket(localPort, localAddr);
        socket.setBroadcast(true);
        socket.setSoTimeout(timeout);
    }

    public void send(TransportData data) throws IOException {
        socket.send(new DatagramPacket(data.getData(), data.getLength(), address, port));
    }

    public void receive(TransportData data) throws IOException {
        byte[] buf = new byte[65535];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        // Blocks until a datagram arrives; with a timeout above zero it throws
        // SocketTimeoutException after that many milliseconds, and packet and data then keep their
        // earlier contents.
        socket.receive(p);
        packet = p;
        // Copies just the received bytes, so data.data.length equals data.length.
        data.data = Arrays.copyOf(buf, p.getLength());
        data.length = p.getLength();
    }

    public void close() {
        // Closing leaves socket set, so isConnected turns false through isClosed; before open this
        // does nothing.
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * @param timeout receive timeout in milliseconds, 0 waits for ever
     */
    public void setTimeout(int timeout) throws SocketException {
        this.timeout = timeout;
        if (socket != null) {
            socket.setSoTimeout(timeout);
        }
    }

    /**
     * @return 0, for UDP
     */
    public int getType() {
        return 0;
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    /** @return the local address */
    public String getHostName() {
        return socket.getLocalAddress().getHostAddress();
    }

    /** @return the local port */
    public int getPort() {
        return socket.getLocalPort();
    }

    /** @return the last packet received */
    public DatagramPacket getPacket() {
        return packet;
    }
}

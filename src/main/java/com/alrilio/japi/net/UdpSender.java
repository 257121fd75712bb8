/*
 * A DatagramSocket that sends an Encodable's full toBytes output as a single UDP datagram, either
 * to a given address or to the IPv4 loopback.
 */
package com.alrilio.japi.net;

import com.alrilio.japi.packet.Encodable;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpSender extends DatagramSocket {

    public UdpSender() throws SocketException {
    }

    public void sendPayload(Encodable encodable, int portNumber) throws IOException {
        InetAddress localhost = InetAddress.getByName("127.0.0.1");
        sendPayload(encodable, localhost, portNumber);
    }

    public void sendPayload(Encodable encodable, InetAddress address, int portNumber) throws IOException {
        // The whole encoded array becomes one packet, so its length must fit in a single datagram.
        byte[] datagramPayload = encodable.toBytes();
        DatagramPacket packet = new DatagramPacket(datagramPayload, datagramPayload.length, address, portNumber);
        send(packet);
    }
}

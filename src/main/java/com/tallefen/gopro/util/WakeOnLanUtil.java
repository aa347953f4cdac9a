package com.tallefen.gopro.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wakes a sleeping camera with a Wake-on-LAN magic packet: six 0xFF bytes followed by the MAC
 * address sixteen times, sent over UDP.
 */
public class WakeOnLanUtil {
    private static final int PORT = 9;
    private static final int MAC_LENGTH = 6;
    private static final int MAC_REPEATS = 16;

    /**
     * @param mac the MAC address as six hex pairs separated by ':' or '-'; null throws
     *            NullPointerException
     * @param ip  the host the packet is sent to
     * @throws IOException if the MAC address is malformed or the packet cannot be sent
     */
    public static void wake(String mac, String ip) throws IOException {
        byte[] macBytes = parseMac(mac);
        // 6 + 16 * 6 = 102 bytes.
        byte[] packet = new byte[MAC_LENGTH + MAC_REPEATS * MAC_LENGTH];
        for (int i = 0; i < MAC_LENGTH; i++) {
            packet[i] = (byte) 0xff;
        }
        // The copies start at offsets 6, 12, ... 96.
        for (int i = MAC_LENGTH; i < packet.length; i += MAC_LENGTH) {
            System.arraycopy(macBytes, 0, packet, i, MAC_LENGTH);
        }

        DatagramSocket socket = new DatagramSocket();
        try {
            // Needed when ip is a broadcast address, to which a socket without it may not send.
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(ip), PORT));
        } finally {
            // The socket is closed even when resolving the host or sending fails.
            socket.close();
        }
    }

    private static byte[] parseMac(String mac) throws IOException {
        String[] parts = mac.split("[:-]");
        if (parts.length != MAC_LENGTH) {
            throw new IOException("Invalid MAC address: " + mac);
        }
        byte[] bytes = new byte[MAC_LENGTH];
        try {
            for (int i = 0; i < MAC_LENGTH; i++) {
                int value = Integer.parseInt(parts[i], 16);
                // parseInt takes a sign and any number of digits, so this range check is what
                // holds each part to one byte: "100" is 256 and is refused.
                if (value < 0 || value > 0xff) {
                    throw new IOException("Invalid MAC address: " + mac);
                }
                bytes[i] = (byte) value;
            }
        } catch (NumberFormatException e) {
            // An empty or non-hex part also ends as IOException, the one failure type callers see.
            throw new IOException("Invalid MAC address: " + mac, e);
        }
        return bytes;
    }
}

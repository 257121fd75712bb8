/*
 * Checks encryption under the configuration in src/test/resources/molit: only 13-character values
 * are encrypted, decrypt hands back input it cannot process, and each encrypt or decrypt call
 * sends a statistics datagram. The static block sets MDB_CONFIG_PATH before any test method calls
 * into MagicDBAPI. In each test the first call goes through BehindLicence.run and the later calls
 * run directly. The datagram test listens on loopback port 52000 and parses each packet's fixed
 * binary layout in assertPacket.
 */
package com.alrilio.japi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** PECULIAR_MODE=MOLIT_RESURVEY, RET_ORIG=true, CHECK_SQUARE_BRACKET=warn, STATISTICS_ALL=true. */
class MolitStatisticsTest {
    static {
        // Set in a static initializer so the property is in place before any test method calls
        // into MagicDBAPI.
        System.setProperty("MDB_CONFIG_PATH", "src/test/resources/molit/SolleDex.conf");
    }

    @Test
    void onlyThirteenCharacterValuesAreEncrypted() throws Exception {
        // The startsWith check shows a 13-character value keeps its first six characters in clear,
        // followed by a bracket.
        String enc = BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY002", "8001011234567"));
        assertTrue(enc.startsWith("800101["), enc);
        assertEquals("8001011234567", MagicDBAPI.decrypt("POLICY002", enc));
        // An 11-character value is returned unchanged, so length alone decides here whether a
        // value is encrypted.
        assertEquals("80010112345", MagicDBAPI.encrypt("POLICY002", "80010112345"));
    }

    @Test
    void errorsGiveTheOriginalValue() throws Exception {
        // Only runs an encrypt behind the licence; its result is not checked.
        BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY001", "8001011234567"));
        // A bracketed value whose content is not Base64 comes back as given rather than raising an
        // exception.
        assertEquals("[!!!!notbase64", MagicDBAPI.decrypt("POLICY001", "[!!!!notbase64"));
        assertEquals("no bracket", MagicDBAPI.decrypt("POLICY001", "no bracket"));
    }

    @Test
    void eachCallSendsItsPacket() throws Exception {
        // Bound before the encrypt, so the packets sent by the calls below are received here.
        try (DatagramSocket socket = new DatagramSocket(52000, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(5000);
            String enc = BehindLicence.run(() -> MagicDBAPI.encrypt("POLICY002", "8001011234567"));
            DatagramPacket last = null;
            // The licence retry may have sent a failure packet first: take the last one.
            socket.setSoTimeout(500);
            try {
                // Receives until 500 ms pass with no packet; the timeout ends the loop, and last
                // keeps the final packet, the encrypt's.
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                    socket.receive(p);
                    last = p;
                }
            } catch (java.net.SocketTimeoutException done) {
            }
            assertPacket(last, 'E', 'S', "POLICY002");
            // The decrypt sends one more packet, read with the 500 ms timeout still in force and
            // expected with type 'D'.
            MagicDBAPI.decrypt("POLICY002", enc);
            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
            socket.receive(p);
            assertPacket(p, 'D', 'S', "POLICY002");
        }
    }

    /**
     * Reads big-endian fields in order: int length 510, two unchecked ints, a long timestamp, type
     * and flag bytes, an int 0, a 96-byte EUC-KR message, an int 320 and a 64-byte EUC-KR policy
     * name; 4+4+4+8+1+1+4+96+4+64 = 190 bytes are read, and 510 − 190 = 320.
     */
    private static void assertPacket(DatagramPacket p, char type, char flag, String policy) throws Exception {
        assertEquals(510, p.getLength());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
        assertEquals(510, in.readInt());
        in.readInt();
        in.readInt();
        // The timestamp is in seconds, so it is compared with currentTimeMillis / 1000 and may be
        // up to 59 seconds off.
        assertTrue(Math.abs(in.readLong() - System.currentTimeMillis() / 1000) < 60);
        assertEquals(type, (char) in.readByte());
        assertEquals(flag, (char) in.readByte());
        assertEquals(0, in.readInt());
        byte[] message = new byte[96];
        in.readFully(message);
        assertTrue(new String(message, "EUC-KR").startsWith("SUCCESS"));
        assertEquals(320, in.readInt());
        byte[] name = new byte[64];
        in.readFully(name);
        // trim removes the padding around the policy name in its 64-byte field.
        assertEquals(policy, new String(name, "EUC-KR").trim());
    }
}

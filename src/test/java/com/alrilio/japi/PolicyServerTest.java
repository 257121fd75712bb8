/*
 * Starts a PolicyServer on a free loopback port serving src/test/resources/access and writes a
 * temporary config naming two servers: first a port nothing listens on, then that server.
 * MDB_CONFIG_PATH is pointed at this config, so policy fetches have to reach the second server.
 * The tests encrypt and decrypt with access parameters, check that refusals add entries to
 * server.audits, run the load-test mode of SolleDexViewLicense, and call RemotePolicyClient,
 * ServerSession and the role responses directly using the ServerInfo built here. All tests share
 * the server, the config and the policies MagicDBAPI has cached.
 */
package com.alrilio.japi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrilio.japi.cipher.ServerInfo;
import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.mgr.RemotePolicyClient;
import com.alrilio.japi.mgr.ServerSession;
import com.alrilio.japi.response.AppRoleResponse;
import com.alrilio.japi.response.IpRoleResponse;
import com.alrilio.japi.util.SocketConnection;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import policyserver.PolicyServer;

/**
 * HOWTOGET=3: two servers configured, the first not listening; the second is the stand-in
 * server on a free loopback port, serving src/test/resources/access.
 */
class PolicyServerTest {
    static final String TEXT = "8001011234567";
    static final PolicyServer server;
    static final ServerInfo info = new ServerInfo();

    static {
        try {
            // Port 0 makes the system choose a free port, read back with getPort; the user and
            // password match ID and PWD in the config written below.
            server = new PolicyServer(0, new File("src/test/resources/access"), "tester", "s3cret").start();
            int deadPort;
            // Binds a free port and closes it at once, so the first configured server has nothing
            // listening on it.
            try (ServerSocket s = new ServerSocket(0)) {
                deadPort = s.getLocalPort();
            }
            // Including the server port in the directory name gives runs with different ports
            // different directories.
            File dir = new File(System.getProperty("java.io.tmpdir"), "solledex-server-test-" + server.getPort());
            dir.mkdirs();
            try (FileWriter w = new FileWriter(new File(dir, "SolleDex.conf"))) {
                // SERVER_NUM=2 with IP01/PORT01 for the closed port and IP02/PORT02 for the live
                // server; the live server gets the longer timeout of 5000.
                w.write("HOWTOGET=3\nSERVER_NUM=2\nIP01=127.0.0.1\nPORT01=" + deadPort + "\nSOCKET_TIMEOUT01=2000\n"
                        + "IP02=127.0.0.1\nPORT02=" + server.getPort() + "\nSOCKET_TIMEOUT02=5000\nID=tester\nPWD=s3cret\n");
            }
            // Here the property names the directory that holds SolleDex.conf.
            System.setProperty("MDB_CONFIG_PATH", dir.getPath());
            info.serverIp = "127.0.0.1";
            info.serverPort = server.getPort();
            info.user = "tester";
            info.password = "s3cret";
        } catch (Exception e) {
            // A checked exception cannot leave a static initializer, so it is wrapped; the class
            // then fails to load and none of its tests run.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Encrypts TEXT under the given policy with fixed IP, program, table, column and statement
     * values, varying only the user, behind the licence.
     */
    static String enc(String policy, String user) throws Exception {
        return BehindLicence.run(() -> MagicDBAPI.encrypt(policy, TEXT, "127.0.0.1", user, "payroll", "EMP", "SSN", "SELECT"));
    }

    @Test
    void policiesComeFromTheSecondServer() throws Exception {
        // The leading "[" shows that P2 leaves no clear prefix, unlike P1 below, whose output
        // begins "80[".
        String enc = BehindLicence.run(() -> MagicDBAPI.encrypt("P2", TEXT));
        assertTrue(enc.startsWith("["), enc);
        assertEquals(TEXT, MagicDBAPI.decrypt("P2", enc));
    }

    @Test
    void accessChecksComeFromTheServerAndRefusalsAreAudited() throws Exception {
        // P10 is cached first: P1 must still be fetched for itself.
        String enc10 = enc("P10", "anyone");
        String enc = enc("P1", "scott");
        // P1 keeps its first two characters in clear.
        assertTrue(enc.startsWith("80["), enc);
        assertEquals(TEXT, MagicDBAPI.decrypt("P1", enc, "127.0.0.1", "scott", "payroll", "T", "F", "Q"));
        assertEquals(TEXT, MagicDBAPI.decrypt("P10", enc10, "127.0.0.1", "someone", "any", "T", "F", "Q"));
        // A user without access gets a masked value, one "#" per character of the ciphertext,
        // instead of an exception.
        assertEquals(enc.replaceAll(".", "#"), MagicDBAPI.decrypt("P1", enc, "127.0.0.1", "guest", "payroll", "T", "F", "Q"));
        // The value is padded with a space at each end and passed with "B"; after the round trip
        // the spaces are gone.
        assertEquals(TEXT, MagicDBAPI.decrypt("P1", MagicDBAPI.encryptFull("P1", " " + TEXT + " ", "B", "127.0.0.1", "scott", "payroll", "T", "F", "Q")));
        byte[] num = MagicDBAPI.numberEnc("P1", "1234".getBytes(), "127.0.0.1", "scott", "payroll", "T", "F", "Q");
        assertEquals("1234", new String(MagicDBAPI.numberDec("P1", num, "127.0.0.1", "scott", "payroll", "T", "F", "Q")));
        // numberEnc without access parameters gives the same bytes, so those parameters do not
        // change the output.
        assertArrayEquals(MagicDBAPI.numberEnc("P1", "1234".getBytes()), num);
        assertEquals("3830", MagicDBAPI.dataGrp("P1", TEXT, "127.0.0.1", "scott", "payroll", "T", "F", "Q"));
        assertEquals(0, MagicDBAPI.clearPolicy("P1", "127.0.0.1", "scott", "payroll"));
        // A Korean policy name goes out and comes back in EUC-KR, matching its digests.
        assertEquals(TEXT, MagicDBAPI.decrypt("급여", enc("급여", "anyone"), "127.0.0.1", "anyone", "any", "T", "F", "Q"));

        // Taking the count first means only entries added by the refusals below are counted.
        int audits = server.audits.size();
        // An unknown client IP throws and adds exactly one audit entry.
        assertThrows(MDBException.class, () -> MagicDBAPI.encrypt("P1", TEXT, "10.9.9.9", "scott", "payroll", "T", "F", "Q"));
        assertEquals(audits + 1, server.audits.size());
        assertThrows(MDBException.class, () -> MagicDBAPI.encrypt("P1", TEXT, "127.0.0.1", "expired", "payroll", "T", "F", "Q"));
        assertTrue(server.audits.size() > audits + 1);
        // The entry at index audits is the first one added by the refusals above.
        assertTrue(server.audits.get(audits).startsWith("Policy Error - "), server.audits.toString());
        // P3's key policy has dates, so its MAC rule (000000000000) is checked too.
        assertThrows(MDBException.class, () -> enc("P3", "anyone"));
    }

    @Test
    void loadTestFetchesThePolicyInEachThread() {
        // Output is captured from stdout; each thread prints "Get Policy info from server" on its
        // first fetch, so splitting on it gives one more piece than the two expected
        // announcements.
        String out = BehindLicence.stdout(() -> SolleDexViewLicense.main(new String[] {"Loadtest-MDBPolicy-Get-Policy", "P2", "2", "2", "1"}));
        // each thread announces its first fetch
        assertEquals(2, out.split("Get Policy info from server").length - 1, out);
        assertTrue(out.trim().endsWith("Finish."), out);
    }

    @Test
    void protocolErrors() throws Exception {
        // Fetches with the ServerInfo built in the static block rather than through the config
        // file.
        assertEquals("K1", RemotePolicyClient.getPolicy(info, "P1").keyName);
        assertThrows(MDBException.class, () -> RemotePolicyClient.getPolicy(info, "NO_SUCH_POLICY"));
        ServerInfo wrong = new ServerInfo();
        wrong.serverIp = info.serverIp;
        wrong.serverPort = info.serverPort;
        wrong.user = "tester";
        wrong.password = "wrong";
        // A wrong password raises MDBException whose last error is ERR_AUTH.
        assertEquals(com.alrilio.japi.cipher.ErrorCode.ERR_AUTH,
                assertThrows(MDBException.class, () -> RemotePolicyClient.getPolicy(wrong, "P1")).getLastError());

        // A session with no stored settings uses the host and password handed to it.
        ServerSession session = new ServerSession();
        // The session is used in order: connect, then authenticate, then disconnect.
        session.connect("127.0.0.1", server.getPort(), "tester");
        assertTrue(session.authenticate("tester", "s3cret"));
        session.disconnect();
        // A SocketConnection that was never connected throws SocketException on send.
        assertThrows(SocketException.class, () -> new SocketConnection().send(new byte[1]));

        // The closing hash is no role.
        String plain = "ok$1$급여$P1$$";
        // The body is the plain fields, then the Base64 SHA-256 of their EUC-KR bytes, then a
        // closing "$"; both parsers count 4 roles from it.
        byte[] body = (plain + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(plain.getBytes("EUC-KR"))) + "$").getBytes("EUC-KR");
        assertEquals(4, new AppRoleResponse(body).getRoleCount());
        assertEquals(4, new IpRoleResponse(body).getRoleCount());
    }
}

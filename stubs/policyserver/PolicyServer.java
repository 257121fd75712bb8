/*
 * Stand-in for the policy server (a server of the maker that cannot be had), written from the
 * client's side of the protocol (RemotePolicyClient, ServerSession, packet/request, response).
 * It listens on the loopback address and serves policies, key policies and user/ip/app/MAC
 * rules from files in the layouts of the HOWTOGET=2 files: policy.txt, key_policy.txt
 * (optionally two more columns: validDate|expiredDate, yyyyMMdd), app_access.txt,
 * ip_access.txt (MAC rules are its 12-hex-digit values) and user_access.txt in one folder.
 * Frames are uint32 length + bytes; every frame after the login is ARIA/CBC/PKCS5 under the
 * session key (BouncyCastle does the cipher and the key derivation). Each AuditPolicyViolation
 * report is printed to standard output as it arrives.
 *
 *   java -cp "target/solledex_japi.jar:target/lib/*" policyserver.PolicyServer PORT DATA_DIR ID PASSWORD
 */
package policyserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PolicyServer implements Runnable {
    static final int CONNECTION = 0x0000, LOGIN = 0x0001, LOGOUT = 0x0002, POLICY_DATA = 0x0201,
            USER_ROLE = 0x0601, IP_ROLE = 0x0701, APP_ROLE = 0x0801, AUDIT = 0x0F00, MAC_ROLE = 0x1001;

    private final File dataDir;
    private final String loginId;
    private final byte[] password;
    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /** The audit messages received (AuditPolicyViolation), oldest first. */
    public final List<String> audits = Collections.synchronizedList(new ArrayList<String>());

    public PolicyServer(int port, File dataDir, String loginId, String password) throws IOException {
        this.dataDir = dataDir;
        this.loginId = loginId;
        this.password = password.getBytes();
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public PolicyServer start() {
        Thread t = new Thread(this, "policy-server");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "policy-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One connection: Connection, Login, then requests under the session key until it closes. */
    void serve(Socket socket) {
        byte[] nonce = null;
        byte[][] sessionKey = null;
        try {
            socket.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                if (sessionKey != null)
                    frame = aria(Cipher.DECRYPT_MODE, sessionKey, frame);
                int op = ((frame[0] & 0xff) << 8) | (frame[1] & 0xff);
                String[] fields = fields(Arrays.copyOfRange(frame, 2, frame.length));
                String[] answer;
                if (fields == null) {
                    answer = failure("E001", "digest does not match");
                } else if (op == CONNECTION && sessionKey == null) {
                    if (fields.length == 1 && loginId.equals(fields[0])) {
                        nonce = new byte[16];
                        random.nextBytes(nonce);
                        answer = new String[] {"ok", b64(nonce)};
                    } else {
                        answer = failure("E002", "unknown login id");
                    }
                } else if (op == LOGIN && sessionKey == null && nonce != null) {
                    String expected = b64(sha256(concat(password, nonce)));
                    if (fields.length == 2 && loginId.equals(fields[0]) && expected.equals(fields[1])) {
                        byte[] secret = new byte[32];
                        random.nextBytes(secret);
                        byte[] sess = aria(Cipher.ENCRYPT_MODE, pbk(concat(loginId.getBytes(), password)), secret);
                        send(out, op, new String[] {"ok", b64(sess)}, null);
                        sessionKey = pbk(secret);
                        continue;
                    }
                    answer = failure("E003", "login failed");
                } else if (sessionKey == null) {
                    answer = failure("E004", "not logged in");
                } else {
                    answer = answer(op, fields);
                }
                send(out, op, answer, sessionKey);
                if (op == LOGOUT || !"ok".equals(answer[0]) && sessionKey == null)
                    break;
            }
        } catch (Exception e) {
            // the client closed the connection, or sent something that is not a frame
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    String[] answer(int op, String[] fields) throws IOException {
        String name = fields.length > 0 ? fields[0] : "";
        List<String> result = new ArrayList<String>();
        result.add("ok");
        if (op == LOGOUT) {
            result.add("bye");
        } else if (op == AUDIT) {
            audits.add(name + " | " + (fields.length > 1 ? fields[1] : ""));
            System.out.println("AuditPolicyViolation: " + audits.get(audits.size() - 1));
            result.add("recorded");
        } else if (op == POLICY_DATA) {
            String[] policy = find("policy.txt", name);
            String[] key = policy == null ? null : find("key_policy.txt", policy[1]);
            if (key == null)
                return failure("E100", "Policy does not exist - " + name);
            result.addAll(Arrays.asList(policy).subList(0, 5));
            result.addAll(Arrays.asList(key[1], key[2], key[4], key[3], b64(hex(key[5])), b64(hex(key[6]))));
            if (key.length >= 9)
                result.addAll(Arrays.asList(key[7], key[8]));
        } else if (op == USER_ROLE) {
            List<String[]> rows = rows("user_access.txt", name);
            result.add(String.valueOf(rows.size()));
            for (String[] r : rows)
                result.addAll(Arrays.asList(r[1], r[2], r[3], r[4], r[5], r[6], r[7], "", r[8], r[9], ""));
        } else if (op == IP_ROLE || op == MAC_ROLE || op == APP_ROLE) {
            List<String[]> rows = new ArrayList<String[]>();
            for (String[] r : rows(op == APP_ROLE ? "app_access.txt" : "ip_access.txt", name))
                if (op == APP_ROLE || (op == MAC_ROLE) == r[1].matches("[0-9a-fA-F]{12}") || "*".equals(r[1]))
                    rows.add(r);
            result.add(String.valueOf(rows.size()));
            for (String[] r : rows)
                result.addAll(Arrays.asList(r[1], r[0], ""));
        } else {
            return failure("E005", "unknown request");
        }
        return result.toArray(new String[0]);
    }

    static String[] failure(String errno, String message) {
        return new String[] {"nok", errno + " | " + message};
    }

    /** The rows of a data file whose first column is name. */
    List<String[]> rows(String file, String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dataDir, file)), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#") || line.length() == 0)
                    continue;
                String[] r = line.split("\\|", -1);
                if (r[0].equals(name))
                    rows.add(r);
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    String[] find(String file, String name) throws IOException {
        List<String[]> rows = rows(file, name);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Splits "f1$f2$...fn$D$" and checks D = Base64(SHA-256("f1$...fn$")); null when it does not
     * match. The bytes are kept one char each for the check, then read as EUC-KR.
     */
    static String[] fields(byte[] body) throws IOException {
        String text = new String(body, "ISO-8859-1");
        if (text.endsWith("$"))
            text = text.substring(0, text.length() - 1);
        int cut = text.lastIndexOf('$') + 1;
        String plain = text.substring(0, cut);
        if (!b64(sha256(plain.getBytes("ISO-8859-1"))).equals(text.substring(cut)))
            return null;
        String[] fields = plain.length() == 0 ? new String[0] : plain.substring(0, plain.length() - 1).split("\\$", -1);
        for (int i = 0; i < fields.length; i++)
            fields[i] = new String(fields[i].getBytes("ISO-8859-1"), "EUC-KR");
        return fields;
    }

    /** opcode || "f1$...$" || D || "$", encrypted under the session key when there is one. */
    static void send(DataOutputStream out, int op, String[] answer, byte[][] key) throws IOException {
        StringBuilder plain = new StringBuilder();
        for (String a : answer)
            plain.append(a).append('$');
        byte[] body = plain.toString().getBytes("EUC-KR");
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(op >> 8);
        frame.write(op);
        frame.write(body);
        frame.write(b64(sha256(body)).getBytes("UTF-8"));
        frame.write('$');
        byte[] bytes = key == null ? frame.toByteArray() : aria(Cipher.ENCRYPT_MODE, key, frame.toByteArray());
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** PBK(P): salt = SHA-256(P)[0..8], T = PBKDF2-HMAC-SHA256(P, salt, 1024, 32); key T[0..16], IV T[16..32]. */
    static byte[][] pbk(byte[] p) {
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
        gen.init(p, Arrays.copyOf(sha256(p), 8), 1024);
        byte[] t = ((KeyParameter) gen.generateDerivedParameters(256)).getKey();
        return new byte[][] {Arrays.copyOfRange(t, 0, 16), Arrays.copyOfRange(t, 16, 32)};
    }

    static byte[] aria(int mode, byte[][] key, byte[] data) throws IOException {
        try {
            Cipher c = Cipher.getInstance("ARIA/CBC/PKCS5Padding", BC);
            c.init(mode, new SecretKeySpec(key[0], "ARIA"), new IvParameterSpec(key[1]));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: policyserver.PolicyServer PORT DATA_DIR ID PASSWORD");
            System.exit(2);
        }
        PolicyServer server = new PolicyServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("Policy server on 127.0.0.1:" + server.getPort() + ", data " + args[1]);
        server.run();
    }
}

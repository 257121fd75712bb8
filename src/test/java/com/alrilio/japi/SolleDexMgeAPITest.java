/*
 * Makes RSA keys and one-day certificates at test time with BouncyCastle, encrypts a 10000-byte
 * file into an envelope for a certificate, and decrypts it with the matching encrypted PKCS#8 key
 * and password. material runs once before the tests and fills the static fields they all share;
 * each test writes its envelope and its output directory under the same @TempDir. The tests cover
 * a plain round trip, an envelope under a policy, and refusals: a wrong password, another
 * certificate, a signing-only certificate, and a stored name that points outside the output
 * directory.
 */
package com.alrilio.japi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dreamsecurity.jcaos.exception.ConfirmPasswordException;
import com.dreamsecurity.jcaos.exception.NotForUserException;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Envelope file encryption with certificates and keys made at test time. */
class SolleDexMgeAPITest {
    @TempDir
    static File dir;
    static File cert, key, otherCert, signOnlyCert, plain;
    static final byte[] PASSWORD = "key-password".getBytes();
    static final byte[] CONTENT = new byte[10000];

    @BeforeAll
    static void material() throws Exception {
        // Each byte is i*7 truncated to 8 bits, so the content varies and is the same on every
        // run.
        for (int i = 0; i < CONTENT.length; i++) CONTENT[i] = (byte) (i * 7);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        // This pair backs both the holder and the sign-only certificate, which share a key but
        // differ in key usage.
        KeyPair pair = gen.generateKeyPair();
        cert = write("holder.der", certificate(pair, 1, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
        // A second, fresh pair, so the holder's key file does not match this certificate.
        otherCert = write("other.der", certificate(gen.generateKeyPair(), 2, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
        signOnlyCert = write("sign.der", certificate(pair, 3, KeyUsage.digitalSignature));
        // The private key is written as PKCS#8 bytes, encrypted with AES-256-CBC under PASSWORD;
        // BouncyCastle is passed as the provider.
        key = write("holder.key", new JcaPKCS8Generator(pair.getPrivate(),
                new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).setPassword(new String(PASSWORD).toCharArray()).build())
                .generate().getContent());
        // A Korean file name checks that non-ASCII names survive the envelope.
        plain = write("보고서", CONTENT);
    }

    /**
     * Self-signed: issuer and subject are the same name and it is signed with the pair's own key,
     * valid from now for 86400000 ms (one day), with key usage marked critical.
     */
    static byte[] certificate(KeyPair pair, int serial, int usage) throws Exception {
        X500Name name = new X500Name("CN=Holder " + serial + ",O=Example");
        return new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial), new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .addExtension(Extension.keyUsage, true, new KeyUsage(usage))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
    }

    static File write(String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    static File outDir(String name) {
        File f = new File(dir, name);
        f.mkdirs();
        return f;
    }

    @Test
    void envelopeRoundTrip() throws Exception {
        File envelope = new File(dir, "plain.env");
        SolleDexMgeAPI.encrypt(cert, plain, envelope);
        // ISO-8859-1 maps each byte to one character, so this checks that the first 100 content
        // bytes do not appear in the envelope.
        assertFalse(new String(Files.readAllBytes(envelope.toPath()), "ISO-8859-1").contains(new String(CONTENT, 0, 100, "ISO-8859-1")));
        File out = outDir("out1");
        SolleDexMgeAPI.decrypt(cert, key, PASSWORD, envelope, out);
        // The decrypted file takes the source's name, stored in the envelope.
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(out, "보고서").toPath()));
    }

    @Test
    void envelopeUnderAPolicy() throws Exception {
        File envelope = new File(dir, "policy.env");
        // Encrypting under a policy runs behind the licence; the last argument is the name the
        // file is decrypted to.
        BehindLicence.run(() -> SolleDexMgeAPI.encrypt("POLICY001", cert, plain, envelope, "report.txt"));
        File out = outDir("out2");
        SolleDexMgeAPI.decrypt("POLICY001", cert, key, PASSWORD, envelope, out);
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(out, "report.txt").toPath()));
        // the whole file is under the policy cipher: it does not read without it
        assertThrows(Exception.class, () -> SolleDexMgeAPI.decrypt(cert, key, PASSWORD, envelope, outDir("out3")));
    }

    @Test
    void refusals() throws Exception {
        File envelope = new File(dir, "refusals.env");
        SolleDexMgeAPI.encrypt(cert, plain, envelope);
        // The right key with a wrong password raises ConfirmPasswordException.
        assertThrows(ConfirmPasswordException.class, () -> SolleDexMgeAPI.decrypt(cert, key, "wrong".getBytes(), envelope, outDir("r1")));
        // Another certificate with the holder's key raises NotForUserException.
        assertThrows(NotForUserException.class, () -> SolleDexMgeAPI.decrypt(otherCert, key, PASSWORD, envelope, outDir("r2")));
        // A certificate with only digitalSignature usage is refused at encrypt time with an
        // IOException saying it is not kmCert.
        IOException notKm = assertThrows(IOException.class, () -> SolleDexMgeAPI.encrypt(signOnlyCert, plain, new File(dir, "x.env")));
        assertTrue(notKm.getMessage().contains("is not kmCert"));
        File escaping = new File(dir, "escaping.env");
        // encrypt accepts the name "../escaped.txt"; the refusal comes at decrypt.
        SolleDexMgeAPI.encrypt(cert, plain, escaping, "../escaped.txt");
        assertThrows(IOException.class, () -> SolleDexMgeAPI.decrypt(cert, key, PASSWORD, escaping, outDir("r3")));
        // From dir/r3, "../escaped.txt" would land in dir, so its absence shows nothing was
        // written.
        assertFalse(new File(dir, "escaped.txt").exists());
    }
}

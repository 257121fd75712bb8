/*
 * Turns a file into an envelope and back. Encryption parses the recipient certificate, lets
 * EnvelopeGenerator seal a fresh content key for it, and has EnvelopeWriter emit a header holding
 * the file name and that envelope, followed by the input encrypted in CBC mode with the same key.
 * Decryption parses the header with EnvelopeReader, recovers the content key with the private key
 * Pkcs8Decryptor builds from the key file and password, and writes the plaintext under the stored
 * name inside the output directory. The Wrapped variants add an outer BlockTransform layer on the
 * file stream.
 */
package com.alrilio.japi.util.envelope;

import com.dreamsecurity.JCAOSProvider;
import com.dreamsecurity.jcaos.cms.EnvelopedData;
import com.dreamsecurity.jcaos.exception.AlgorithmException;
import com.dreamsecurity.jcaos.exception.ConfirmPasswordException;
import com.dreamsecurity.jcaos.exception.NoSuchModeException;
import com.dreamsecurity.jcaos.exception.NotForUserException;
import com.dreamsecurity.jcaos.exception.ParsingException;
import com.dreamsecurity.jcaos.exception.UseOrderException;
import com.dreamsecurity.jcaos.util.FileUtil;
import com.dreamsecurity.jcaos.x509.X509Certificate;
import com.alrilio.japi.aria.BlockTransform;
import com.alrilio.japi.cipher.FileDecryptHeader;
import com.alrilio.japi.cipher.FileHeader;
import com.alrilio.japi.io.DecryptingInputStream;
import com.alrilio.japi.io.EncryptingOutputStream;
import com.alrilio.japi.util.Pkcs8Decryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class BaseEnvelopeCipher {
    static {
        // Runs once at class load, so the JCAOS provider is registered before any
        // Cipher.getInstance call here resolves a transformation.
        JCAOSProvider.installProvider();
    }

    /**
     * Same as encryptFile, but every envelope byte, header and body alike, goes through an
     * EncryptingOutputStream driven by e, giving the file an outer layer that decryptFileWrapped
     * reads back through a DecryptingInputStream.
     */
    public static FileHeader encryptFileWrapped(File certFile, File inFile, File outFile, String fileName, BlockTransform e) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeySpecException, NoSuchProviderException, IllegalBlockSizeException, InvalidParameterSpecException, InvalidAlgorithmParameterException, IOException, ParsingException, NoSuchModeException, UseOrderException {
        X509Certificate cert = X509Certificate.getInstance(FileUtil.read(certFile.getCanonicalPath()));
        InputStream in = new FileInputStream(inFile);
        OutputStream out = new EncryptingOutputStream(new FileOutputStream(outFile), e);

        FileHeader header;
        try {
            // encryptStream closes these streams itself, but only once it reaches its own try;
            // this finally also covers a failure in addRecipient or generate before that point.
            header = encryptStream(cert, in, out, fileName);
        } finally {
            in.close();
            out.flush();
            out.close();
        }

        return header;
    }

    public static FileHeader encryptFile(File certFile, File inFile, File outFile, String fileName) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeySpecException, NoSuchProviderException, IllegalBlockSizeException, InvalidParameterSpecException, InvalidAlgorithmParameterException, IOException, ParsingException, NoSuchModeException, UseOrderException {
        X509Certificate cert = X509Certificate.getInstance(FileUtil.read(certFile.getCanonicalPath()));
        InputStream in = new FileInputStream(inFile);
        OutputStream out = new FileOutputStream(outFile);

        FileHeader header;
        try {
            header = encryptStream(cert, in, out, fileName);
        } finally {
            in.close();
            out.flush();
            out.close();
        }

        return header;
    }

    /**
     * The outer layer comes off in the DecryptingInputStream before EnvelopeReader sees a byte, so
     * e has to be in decrypt mode, as decryptWithPolicy sets it.
     */
    public static FileDecryptHeader decryptFileWrapped(File certFile, File keyFile, byte[] pwd, File inFile, File outDir, BlockTransform e) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, ParsingException, NoSuchModeException, NotForUserException, AlgorithmException, ConfirmPasswordException {
        X509Certificate cert = X509Certificate.getInstance(FileUtil.read(certFile.getCanonicalPath()));
        InputStream in = new DecryptingInputStream(new FileInputStream(inFile), e);

        FileDecryptHeader header;
        try {
            header = decryptStream(cert, FileUtil.read(keyFile.getCanonicalPath()), pwd, in, outDir);
        } finally {
            in.close();
        }

        return header;
    }

    public static FileDecryptHeader decryptFile(File certFile, File keyFile, byte[] pwd, File inFile, File outDir) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, ParsingException, NoSuchModeException, NotForUserException, AlgorithmException, ConfirmPasswordException {
        X509Certificate cert = X509Certificate.getInstance(FileUtil.read(certFile.getCanonicalPath()));
        InputStream in = new FileInputStream(inFile);

        FileDecryptHeader header;
        try {
            header = decryptStream(cert, FileUtil.read(keyFile.getCanonicalPath()), pwd, in, outDir);
        } finally {
            in.close();
        }

        return header;
    }

    /**
     * Writes a header of type 0 with the fixed version value and the caller's file name, then the
     * input encrypted under the content key sealed for cert; in and out are both closed, even on
     * failure.
     */
    public static FileHeader encryptStream(X509Certificate cert, InputStream in, OutputStream out, String fileName) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeySpecException, NoSuchProviderException, IllegalBlockSizeException, InvalidParameterSpecException, IOException, ParsingException, NoSuchModeException, InvalidAlgorithmParameterException, UseOrderException {
        FileHeader header = new FileHeader();
        header.setType(0);
        header.setVersion(439371856);
        header.setFileName(fileName);
        EnvelopeGenerator gen = new EnvelopeGenerator();
        gen.addRecipient(cert);
        header.setContent(gen.generate());
        // Called after generate(), so it uses the key and parameters the generator holds for the
        // envelope just built.
        Cipher cipher = gen.createCipher();
        EnvelopeWriter writer = new EnvelopeWriter(out);

        try {
            in = new CipherInputStream(in, cipher);
            // The header precedes the ciphertext; the CipherInputStream encrypts as write() reads
            // it and adds the final padded block at end of input.
            writer.writeHeader(header);
            writer.write(in);
        } finally {
            in.close();
            writer.flush();
            writer.close();
            out.close();
        }

        return header;
    }

    /**
     * Building the reader consumes the header; the output path is checked before any key work,
     * then the recovered content key decrypts the remaining bytes into that file.
     */
    public static FileDecryptHeader decryptStream(X509Certificate cert, byte[] key, byte[] pwd, InputStream in, File outDir) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, ParsingException, NoSuchModeException, NotForUserException, AlgorithmException, ConfirmPasswordException {
        EnvelopeReader reader = new EnvelopeReader(in);
        FileDecryptHeader header = reader.getHeader();
        header.setFile(resolveOutputFile(outDir, header.getFileName()));
        EnvelopedData data = header.getContent();
        data.decrypt(X509Certificate.getInstance(cert), Pkcs8Decryptor.decrypt(key, pwd));
        // Matches the transformation of EnvelopeGenerator.createCipher, e.g. a key whose algorithm
        // is ARIA gives ARIA/CBC/PKCS5Padding; mode 2 on the next line is Cipher.DECRYPT_MODE.
        Cipher cipher = Cipher.getInstance((new StringBuffer(String.valueOf(data.getKey().getAlgorithm()))).append("/CBC/PKCS5Padding").toString());
        cipher.init(2, data.getKey(), data.getParameter());
        OutputStream decryptedOut = new CipherOutputStream(new FileOutputStream(header.getFile()), cipher);

        try {
            reader.read(decryptedOut);
        } finally {
            // Closing the CipherOutputStream runs the final cipher step, which writes the last
            // block with its padding removed; without it the output file would lose its tail.
            decryptedOut.flush();
            decryptedOut.close();
            reader.close();
        }

        return header;
    }

    /**
     * Accepts fileName only if its canonical path lies inside outDir: with outDir /out, a.txt or
     * sub/a.txt passes, while ../x resolves to /x and throws IOException.
     */
    private static File resolveOutputFile(File outDir, String fileName) throws IOException {
        File file = new File(outDir, fileName);
        String basePath = new File(outDir, ".").getCanonicalPath();
        // Appending the separator keeps a sibling like /out2 from passing as a prefix of /out; the
        // check skips it for a root such as /, whose canonical path already ends with one.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException((new StringBuffer("Invalid file name - ")).append(fileName).toString());
        }
        return file;
    }
}

/*
 * Encrypts and decrypts in CBC or ECB with padding, chaining blocks itself and using the JDK's AES
 * only on single 16-byte blocks. initCipher checks the key, sets the direction and resets the
 * chain and buffer. transform feeds input through a one-block buffer, and doFinal pads or unpads
 * the held-back last block. crypt and streamCrypt run that whole sequence from a fresh initCipher
 * call.
 */
package com.alrilio.japi.aria;

import com.alrilio.japi.exception.AlgorithmException;
import com.alrilio.japi.exception.NotSupportedException;
import com.alrilio.japi.util.MDBUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in the pattern of SeedCipher: this class does the mode and the padding, the block step is
 * the JDK's AES. A key size given to the constructor (128, 192, 256) is enforced; 0 takes any.
 */
class AesCipher extends PaddedCipherSpi {
    /**
     * Required key length in bits; 0 skips the check.
     */
    private final int keySize;
    /**
     * ECB without padding, so each update turns one 16-byte block into one; chaining and padding
     * happen in this class.
     */
    private Cipher blockCipher = null;
    /**
     * Starts as the IV, then holds the last ciphertext block across transform calls.
     */
    private byte[] chain = null;

    public AesCipher() {
        this(0);
    }

    public AesCipher(int keySize) {
        this.keySize        = keySize;
        this.blockSize      = 16;
        this.algorithmName  = "AES";
        this.buffer         = new BlockBuffer(blockSize);
    }

    /**
     * setParams must run first, because initCipher reads the keyBytes and iv it sets.
     */
    public void init(int mode, KeyIvPair param) throws InvalidKeyException, InvalidAlgorithmParameterException {
        setParams(param);
        initCipher(mode);
    }

    public void initCipher(int mode) throws InvalidKeyException {
        // For example a 24-byte key with keySize 128 is 192 bits and throws keySize=192; a null
        // key throws keySize=0.
        if(keyBytes == null || (keySize != 0 && keyBytes.length * 8 != keySize))
            throw new AlgorithmException("keySize=" + (keyBytes == null ? 0 : keyBytes.length * 8));
        // The direction goes in flags because the field mode holds the block mode that cryptBlock
        // reads.
        this.flags = mode;
        try {
            blockCipher = Cipher.getInstance("AES/ECB/NoPadding");
            blockCipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        // A new chain on each call makes a reused object restart from the IV.
        chain = new byte[16];
        if(iv != null) System.arraycopy(iv, 0, chain, 0, 16);
        buffer.reset();
    }

    // flags 1 encrypts, anything else decrypts; mode 1 is CBC, mode 2 is ECB
    private byte[] cryptBlock(byte[] data, boolean isFinal) throws AlgorithmException {
        if(mode != 1 && mode != 2) throw new NotSupportedException("Unsupported Block cipher mode of operation.");
        if(this.flags == 1) {
            // Padding is added before out is sized; decrypt input must already be whole blocks.
            if(isFinal) data = this.pad(data);
        } else if(data.length % 16 != 0) throw new AlgorithmException("Invalid encrypted data.");
        byte[] out = new byte[data.length];
        byte[] block = new byte[16];
        try {
            for(int step=0; step < data.length; step += 16) {
                System.arraycopy(data, step, block, 0, 16);
                if(this.flags == 1) {
                    // XOR with the chain before encrypting, and the ciphertext becomes the next
                    // chain; ECB skips both steps.
                    if(mode == 1) for(int i=0; i<16; i++) block[i] ^= chain[i];
                    blockCipher.update(block, 0, 16, out, step);
                    if(mode == 1) System.arraycopy(out, step, chain, 0, 16);
                } else {
                    blockCipher.update(block, 0, 16, out, step);
                    // Decrypt, XOR with the chain, then save the ciphertext still held in block as
                    // the next chain; copying it first would XOR with the wrong value.
                    if(mode == 1) {
                        for(int i=0; i<16; i++) out[step+i] ^= chain[i];
                        System.arraycopy(block, 0, chain, 0, 16);
                    }
                }
            }
        } catch (GeneralSecurityException e) {throw new RuntimeException(e);}
        return (this.flags != 1 && isFinal) ? this.unpad(out) : out;
    }

    public void setKey(Object key) {
        if(!MDBUtils.isExist(key)) throw new NullPointerException();
        // The array is kept as given, not copied.
        if(key instanceof byte[]) keyBytes = (byte[])key;
        else if(key instanceof SecretKeySpec) keyBytes = ((SecretKeySpec)key).getEncoded();
        else throw new NotSupportedException(new StringBuffer("It does not support the argument type - ").append(key.toString()).toString());
    }

    public byte[] transform(byte[] data, int offset, int length) throws IllegalStateException {
        ExactOutputStream bos = new ExactOutputStream(this, length);
        try {
            for(int filled=0; length > 0; length -= filled, offset += filled) {
                // A full buffer is flushed only while input remains, so the last block stays for
                // doFinal: 32 bytes into an empty 16-byte buffer emit 16 and keep 16.
                if(buffer.isFull()) bos.write(this.cryptBlock(buffer.takeBytes(), false));
                filled = buffer.fill(data, offset, length);
            }
        } catch (IOException e) {throw new RuntimeException(e);}
        return bos.toByteArray();
    }

    public byte[] doFinal() throws IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        // Encrypting with padding other than 4 runs even with an empty buffer, so empty input can
        // still yield a padded block.
        return (buffer.size() > 0 || (this.flags == 1 && padding != 4)) ? this.cryptBlock(buffer.takeBytes(), true) : new byte[0];
    }

    protected void streamCrypt(int opmode, InputStream in, OutputStream out) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException {
        initCipher(opmode);
        InputStream bis = new BufferedInputStream(in, 4096);
        OutputStream bos = new BufferedOutputStream(out, 4096);
        byte[] temp = new byte[4096];
        for(int totalRead; (totalRead = bis.read(temp)) > 0; ) bos.write(this.transform(temp, 0, totalRead));
        // Same final-block rule as doFinal; output is flushed but no stream is closed.
        if(buffer.size() > 0 || (this.flags == 1 && padding != 4)) bos.write(this.cryptBlock(buffer.takeBytes(), true));
        bos.flush();
    }

    protected byte[] crypt(int opmode, byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
        // A null array goes on with length 0.
        return crypt(opmode, data, 0, (data != null) ? data.length : 0);
    }

    protected byte[] crypt(int opmode, byte[] data, int offset, int length) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
        initCipher(opmode);
        // One spare block of capacity covers padding.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(length + blockSize);
        bos.write(this.transform(data, offset, length));
        bos.write(this.doFinal());
        return bos.toByteArray();
    }
}

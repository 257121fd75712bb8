package com.alrilio.japi.aria;

import com.alrilio.japi.cipher.CipherProvider;
import com.alrilio.japi.cipher.CryptoProvider;
import com.alrilio.japi.util.MDBUtils;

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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p><b>Title: </b>SymmetricCipher</p>
 */
abstract class SymmetricCipher extends AlgorithmBase {
    /**
     * Read buffer for streamCrypt, shared by the whole instance, so one instance must not run two
     * stream operations at the same time.
     */
    private byte[] buffer = new byte[4096];
    /**
     * The full transformation string given to Cipher.getInstance. Subclasses must set it with
     * setTransformation before any encrypt, decrypt or init call.
     */
    private String transformation = null;
    private SecretKeySpec key = null;
    private IvParameterSpec iv = null;
    /**
     * Set only by init(int). transform and doFinal read it, so calling them before init fails
     * with a NullPointerException.
     */
    private CryptoProvider cipherHolder = null;

    protected SymmetricCipher(String algorithm){
        super(algorithm);
    }

    protected SymmetricCipher(String algorithm, String provider){
        super(algorithm, provider);
    }

    /**
     * A null value is rejected here rather than later in Cipher.getInstance. Returns this so calls
     * can be chained.
     */
    protected SymmetricCipher setTransformation(String transformation){
        if (transformation == null) throw new IllegalArgumentException();
        this.transformation = transformation;
        return this;
    }

    /**
     * Setting cryptographic parameters.
     * @param keyInfo The key used in the algorithm and a key containing the initial value.
     */
    public void setParams(KeyIvPair keyInfo){
        if (!MDBUtils.isExist(keyInfo))
            throw new NullPointerException("KeyInfo is empty.");
        setIv(keyInfo.getKey());
        setKey(keyInfo.getIv());
    }

    /**
     * Key setup.
     * @param key An encryption key.
     */
    public void setKey(Object key){
        // A byte array is wrapped in a SecretKeySpec named after the constructor's algorithm and
        // then passed back in, so only the first branch stores a key. Null matches no instanceof
        // test and reaches the isExist branch. Any other type gives IllegalArgumentException.
        if (key instanceof SecretKeySpec) this.key = (SecretKeySpec)key;
        else if (key instanceof byte[])  this.setKey(new SecretKeySpec((byte[])key, algorithm));
        else if (!MDBUtils.isExist(key))
            throw new NullPointerException("Key is empty.");
        else throw new IllegalArgumentException(
            new StringBuffer("illegal object in setKey : ")
                .append(key.getClass().getName()).toString());
    }

    /**
     * Initial value setup.
     * @param iv An initial value.
     */
    public void setIv(Object iv) {
        // Same dispatch as setKey. A byte array becomes an IvParameterSpec and re-enters through
        // the first branch.
        if (iv instanceof IvParameterSpec) this.iv = (IvParameterSpec)iv;
        else if (iv instanceof byte[])  this.setIv(new IvParameterSpec((byte[])iv));
        else if (!MDBUtils.isExist(iv))
            throw new NullPointerException("IvParam is empty.");
        else throw new IllegalArgumentException(
            new StringBuffer("illegal object in setIvParam : ")
                .append(iv.getClass().getName()).toString());
    }

    /**
     * Encrypts a block of data.
     * @param buffer the data to be encrypted.
     * @return encrypted data.
     * @throws InvalidKeyException Key setup error.
     * @throws NoSuchAlgorithmException Not implemented.
     * @throws NoSuchProviderException Cryptographic provider not supported.
     * @throws NoSuchPaddingException Not implemented.
     * @throws InvalidAlgorithmParameterException Invalid initial value.
     * @throws IOException I/O error.
     * @throws IllegalBlockSizeException Invalid block size.
     * @throws IllegalStateException Illegal state.
     * @throws BadPaddingException Invalid Padding
     */
    public byte[] encrypt(byte[] buffer)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException {

        // A single doFinal, as in decrypt: a partial block under NoPadding raises its error.
        return this.crypt(Cipher.ENCRYPT_MODE, buffer);
    }

    /**
     * Encrypts a block of data.
     * @param buffer the data to be encrypted.
     * @param offset the StartIndex of the data that is encrypted.
     * @param length the length of the data to be encrypted.
     * @return encrypted data.
     * @throws InvalidKeyException Key setup error.
     * @throws NoSuchAlgorithmException Not implemented.
     * @throws NoSuchProviderException Cryptographic provider not supported.
     * @throws NoSuchPaddingException Not implemented.
     * @throws InvalidAlgorithmParameterException Invalid initial value.
     * @throws IOException I/O error.
     * @throws IllegalBlockSizeException Invalid block size.
     * @throws IllegalStateException Illegal state.
     * @throws BadPaddingException Invalid Padding
     */
    public byte[] encrypt(byte[] buffer, int offset, int length)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        // Like encrypt(byte[]), this form does a single doFinal on a fresh Cipher, over
        // buffer[offset, offset+length).
        return this.crypt(Cipher.ENCRYPT_MODE, buffer, offset, length);
    }

    /**
     * Performs encryption on a stream.
     * @param in an input stream
     * @param out an output stream
     * @throws InvalidKeyException Key setup error.
     * @throws NoSuchAlgorithmException Not implemented.
     * @throws NoSuchProviderException Cryptographic provider not supported.
     * @throws NoSuchPaddingException Not implemented.
     * @throws InvalidAlgorithmParameterException Invalid initial value.
     * @throws IOException I/O error.
     */
    public void encryptStream(InputStream in, OutputStream out)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException {
        this.streamCrypt(Cipher.ENCRYPT_MODE, in, out);
    }


    /**
     * Decrypts a block of data.
     * @param buffer the data to be decrypted.
     * @return decrypted data.
     * @throws InvalidKeyException Key setup error.
     * @throws NoSuchAlgorithmException Not implemented.
     * @throws NoSuchProviderException Cryptographic provider not supported.
     * @throws NoSuchPaddingException Not implemented.
     * @throws InvalidAlgorithmParameterException Invalid initial value.
     * @throws IOException I/O error.
     * @throws IllegalBlockSizeException Invalid block size.
     * @throws IllegalStateException Illegal state.
     * @throws BadPaddingException Invalid Padding
     */
    public byte[] decrypt(byte[] buffer)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException ,
            IllegalStateException , IllegalBlockSizeException , BadPaddingException {

        // A single doFinal: callers such as the B-padding record search rely on its padding or
        // block size error.
        return this.crypt(Cipher.DECRYPT_MODE, buffer);
    }

    /**
     * Decrypts a block of data.
     * @param buffer the data to be decrypted.
     * @param offset the StartIndex of the data that is decrypted.
     * @param length the length of the data to be decrypted.
     * @return decrypted data.
     * @throws InvalidKeyException Key setup error.
     * @throws NoSuchAlgorithmException Not implemented.
     * @throws NoSuchProviderException Cryptographic provider not supported.
     * @throws NoSuchPaddingException Not implemented.
     * @throws InvalidAlgorithmParameterException Invalid initial value.
     * @throws IOException I/O error.
     * @throws IllegalBlockSizeException Invalid block size.
     * @throws IllegalStateException Illegal state.
     * @throws BadPaddingException Invalid Padding
     */
    public byte[] decrypt(byte[] buffer, int offset, int length)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        // Single doFinal on a fresh Cipher. Padding errors surface here as BadPaddingException.
        return this.crypt(Cipher.DECRYPT_MODE, buffer, offset, length);
    }

    /**
     * Performs decryption on a stream.
     * @param in an input stream
     * @param out an output stream
     * @throws InvalidKeyException Key setup error.
     * @throws NoSuchAlgorithmException Not implemented.
     * @throws NoSuchProviderException Cryptographic provider not supported.
     * @throws NoSuchPaddingException Not implemented.
     * @throws InvalidAlgorithmParameterException Invalid initial value.
     * @throws IOException I/O error.
     */
    public void decryptStream(InputStream in, OutputStream out)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException {
        this.streamCrypt(Cipher.DECRYPT_MODE, in, out);
    }

    /**
     * Performs encryption or decryption on a stream.
     * @param mode {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}
     * @param in an input stream
     * @param out an output stream
     * @throws InvalidKeyException Key setup error.
     * @throws NoSuchAlgorithmException Not implemented.
     * @throws NoSuchProviderException Cryptographic provider not supported.
     * @throws NoSuchPaddingException Not implemented.
     * @throws InvalidAlgorithmParameterException Invalid initial value.
     * @throws IOException I/O error.
     * @see #encryptStream(InputStream, OutputStream)
     * @see #decryptStream(InputStream, OutputStream)
     */
    private void streamCrypt(int mode, InputStream in, OutputStream out)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IOException {

        // Each call builds and initializes its own Cipher, so it shares no state with the one held
        // by init. The named provider is used only when one was given.
        Cipher cipher = (this.provider != null)
                ? Cipher.getInstance (this.transformation, this.provider)
                : Cipher.getInstance (this.transformation);
        // An IV takes precedence, except in ECB, which takes the key alone. With neither,
        // InvalidKeyException is thrown before any data is read.
        if (this.iv != null && this.transformation.toUpperCase().indexOf("/ECB") < 0) cipher.init(mode, this.key, this.iv);
        else if (key != null)cipher.init(mode, this.key);
        else throw new InvalidKeyException("Parameters missing");

        // update for each piece read, then doFinal: its block size or padding error is raised
        // as an IOException, which the throws clause allows.
        int len;
        while( ( len = in.read(this.buffer)) > 0) {
            byte[] part = cipher.update(this.buffer, 0, len);
            if (part != null) out.write(part);
        }
        try {
            out.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
        out.flush();
    }

    /**
     * One-shot form. The whole input and output are held in memory.
     */
    protected byte[] crypt(int mode, byte[] buffer)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalStateException,
            IllegalBlockSizeException, BadPaddingException, IOException {

        Cipher cipher = (this.provider != null)
                ? Cipher.getInstance(this.transformation, this.provider)
                : Cipher.getInstance(this.transformation);
        if (this.iv != null && this.transformation.toUpperCase().indexOf("/ECB") < 0) cipher.init(mode, this.key, this.iv);
        else if (key != null)cipher.init(mode, this.key);
        else throw new InvalidKeyException("Parameters missing");
        return cipher.doFinal(buffer);
    }

    protected byte[] crypt(int mode, byte[] buffer, int offset, int length)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalStateException,
            IllegalBlockSizeException, BadPaddingException, IOException {

        Cipher cipher = (this.provider != null)
                ? Cipher.getInstance(this.transformation, this.provider)
                : Cipher.getInstance(this.transformation);
        if (this.iv != null && this.transformation.toUpperCase().indexOf("/ECB") < 0) cipher.init(mode, this.key, this.iv);
        else if (key != null)cipher.init(mode, this.key);
        else throw new InvalidKeyException("Parameters missing");
        return cipher.doFinal(buffer, offset, length);
    }

    /**
     * Key and IV must be in place before init(mode) builds the Cipher, so the order matters.
     */
    public void init(int mode, KeyIvPair keyInfo)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.setParams(keyInfo);
        this.init(mode);
    }

    public void init(int mode)
            throws InvalidKeyException {
        Cipher cipher;
        try {
            cipher = (this.provider != null)
                    ? Cipher.getInstance(this.transformation, this.provider)
                    : Cipher.getInstance(this.transformation);
            if (this.iv != null && this.transformation.toUpperCase().indexOf("/ECB") < 0) cipher.init(mode, this.key, this.iv);
            else if (key != null)cipher.init(mode, this.key);
            else throw new InvalidKeyException("Parameters missing");

            // The initialized Cipher is kept so that transform and doFinal can be called many
            // times against it.
            this.cipherHolder = new CipherWrapper(this, cipher);
        } catch (Throwable th) {
            // Every failure, including the "Parameters missing" InvalidKeyException above, reaches
            // the caller wrapped in RuntimeException. The declared checked exception is never
            // thrown directly.
            throw new RuntimeException(th);
        }
    }

    public byte[] transform(byte[] data, int offset, int length)
            throws IllegalStateException {
        // Incremental step. It returns only complete blocks. Bytes held back come out on a later
        // call or in doFinal.
        return ((CipherProvider)cipherHolder).getCipher().update(data, offset, length);
    }

    public byte[] doFinal()
            throws IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        // Ends the message. Cipher.doFinal returns the held Cipher to its initialized state, so
        // the same key and IV can start the next message.
        return ((CipherProvider)this.cipherHolder).getCipher().doFinal();
    }
}

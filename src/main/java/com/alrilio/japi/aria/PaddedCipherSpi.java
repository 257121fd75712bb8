/*
 * Builds a block cipher engine from a transformation string and supplies the mode, padding and IV
 * handling its concrete ciphers share. create picks the engine class from the first token, then
 * applies the mode and padding tokens through engineSetMode and engineSetPadding. The padding code
 * set there, 1 to 4, decides how pad and unpad add or strip trailing bytes against blockSize.
 * doFinal(byte[],int,int) joins transform's output for the last input with the no-argument
 * doFinal's output. The encrypt and decrypt entry points only choose a Cipher mode constant and
 * defer to the abstract crypt and streamCrypt.
 */
package com.alrilio.japi.aria;

import com.alrilio.japi.cipher.CryptoProvider;
import com.alrilio.japi.exception.AlgorithmException;
import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.exception.NotSupportedException;
import com.alrilio.japi.util.CommonUtil;
import com.alrilio.japi.util.HexCodec;
import com.alrilio.japi.util.MDBUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * <p><b>Title:</b> PaddedCipherSpi</p>
 */
abstract class PaddedCipherSpi extends UnsupportedCipherSpi implements CipherEngine{
    protected byte[] keyBytes;
    protected byte[] iv;
    /**
     * Built with 16 in the constructor; doFinal uses its size() only to presize the output stream.
     */
    protected BlockBuffer buffer;
    protected CryptoProvider cipherState;

    // mode: 1 = CBC, 2 = ECB
    protected int mode;
    // padding: 1 = PKCS5, 2 = SSL, 3 = Hash, 4 = none
    protected int padding = 1;
    protected int flags;
    /**
     * Drives the pad and unpad arithmetic and engineGetBlockSize; the constructor's 16-byte
     * BlockBuffer does not follow changes to it.
     */
    protected int blockSize = 16;
    protected String algorithmName;

    /**
     * Parses a transformation such as "ARIA256/CBC/PKCS5Padding": the first token picks the
     * engine, the second the mode, the third the padding, and any further tokens are ignored.
     */
    static PaddedCipherSpi create(String algorithm) throws AlgorithmException, MDBException{
        PaddedCipherSpi cipher = null;
        String[] algorithmTokens = null;
        try {
            algorithmTokens = CommonUtil.splitByRegex(algorithm, "/");
            // Names match ignoring case; plain ARIA and AES use the no-argument constructors,
            // while the numbered names pass 128, 192 or 256.
            if(algorithmTokens[0].equalsIgnoreCase("SEED")){
                cipher = new SeedCipher();
            }else if(algorithmTokens[0].equalsIgnoreCase("ARIA")){
                cipher = new AriaCipher();
            }else if(algorithmTokens[0].equalsIgnoreCase("ARIA128")){
                cipher = new AriaCipher(128);
            }else if(algorithmTokens[0].equalsIgnoreCase("ARIA192")){
                cipher = new AriaCipher(192);
            }else if(algorithmTokens[0].equalsIgnoreCase("ARIA256")){
                cipher = new AriaCipher(256);
            }else if(algorithmTokens[0].equalsIgnoreCase("AES")){
                cipher = new AesCipher();
            } else if(algorithmTokens[0].equalsIgnoreCase("AES128")) {
                cipher = new AesCipher(128);
            } else if(algorithmTokens[0].equalsIgnoreCase("AES192")) {
                cipher = new AesCipher(192);
            } else if(algorithmTokens[0].equalsIgnoreCase("AES256")) {
                cipher = new AesCipher(256);
            } else if(algorithmTokens[0].equalsIgnoreCase("LEA")) {
                cipher = new LeaEngine();
            } else if(algorithmTokens[0].equalsIgnoreCase("MSC")) {
                cipher = new HsmApiCipher();
            } else{
                throw new AlgorithmException("Not supported algorithm - " + algorithmTokens[0]);
            }
        }catch (MDBException me){
            // MDBException is rethrown unchanged; any other failure, including one from splitting
            // or construction, is wrapped in MDBException.
            throw me;
        } catch (Exception e) {
            throw new MDBException(e);
        }

        // cipher is non-null here, because every branch that does not assign it throws.
        try {
            // Missing tokens leave the defaults: mode 0, which matches neither CBC nor ECB, and
            // padding 1 (PKCS5).
            if(algorithmTokens.length > 1) cipher.engineSetMode(algorithmTokens[1]);
            if(algorithmTokens.length > 2) cipher.engineSetPadding(algorithmTokens[2]);
        } catch (NoSuchAlgorithmException e) {
            // An unknown mode or padding token surfaces as MDBException; for example "ARIA/CTR"
            // fails in engineSetMode.
            throw new MDBException(e);
        } catch (NoSuchPaddingException e) {
            throw new MDBException(e);
        }

        return cipher;
    }

    public PaddedCipherSpi(){
        this.buffer = new BlockBuffer(16);
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public void setPadding(int padding){
        this.padding = padding;
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Accepted case-insensitively, CBC maps to 1 and ECB to 2; a null mode throws
        // NullPointerException from the first comparison.
        if(mode.equalsIgnoreCase("CBC")){
            setMode(1);
        }else if(mode.equalsIgnoreCase("ECB")){
            setMode(2);
        }else{
            throw new NoSuchAlgorithmException("Not supported mode - " + mode);
        }
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // NoPadding and NONE both map to 4, which makes pad and unpad return their input
        // unchanged.
        if(padding.equalsIgnoreCase("PKCS5Padding")){
            setPadding(1);
        }else if(padding.equalsIgnoreCase("SSLPadding")){
            setPadding(2);
        }else if(padding.equalsIgnoreCase("HashPadding")){
            setPadding(3);
        }else if(padding.equalsIgnoreCase("NoPadding")){
            setPadding(4);
        }else if(padding.equalsIgnoreCase("NONE")){
            setPadding(4);
        }else {
            throw new NoSuchPaddingException("Not supported padding type - " + padding);
        }
    }

    /**
     * Returns the block size. In default, block size is 16.
     * @return the block size.
     */
    protected int engineGetBlockSize(){
        return this.blockSize;
    }

    /**
     * Returns an initialization value IV.
     * IV is set through {@link #setIv}.
     * @return the initialization vector.
     */
    protected byte[] engineGetIV(){
        return this.iv;
    }

    /**
     * Initialization vector is set.
     * @param iv initialization vector, The size must be at least 128 bits.
     * @throws AlgorithmException IvSize error.
     * @throws NullPointerException a null initialization vector is specified.
     */
    public void setIv(Object iv){
        // IVs shorter than 16 bytes are rejected; a 12-byte array gives the message "ivSize=96".
        if (!MDBUtils.isExist(iv)) throw new NullPointerException();
        if (iv instanceof byte[]){
            // The caller's array is stored by reference, so later changes to it affect this
            // cipher.
            this.iv = (byte[])iv;
            if (this.iv.length < 16) throw new AlgorithmException("ivSize="+this.iv.length*8);
        }else if (iv instanceof IvParameterSpec){
            this.iv = ((IvParameterSpec)iv).getIV();
            if (this.iv.length < 16) throw new AlgorithmException("ivSize="+this.iv.length*8);
        }else throw new NotSupportedException("It does not support the argument type - "+iv.toString());
    }

    /**
     * Initializes with the specified key and initialization vector.
     * @param keyInfo Key and Initialization vector
     */
    public void setParams(KeyIvPair keyInfo){
        // setKey runs before setIv, so an IV that setIv rejects leaves the new key already in
        // place.
        if (!MDBUtils.isExist(keyInfo)) throw new NullPointerException();
        this.setKey(keyInfo.getIv());
        this.setIv(keyInfo.getKey());
    }

    protected byte[] pad(byte[] src) throws AlgorithmException{
        // With padding 4 the input array itself is returned, not a copy.
        if (padding == 4) return src;

        int len = src.length;
        // Always 1 to blockSize, so input that fills whole blocks still gains a full block: 20
        // bytes with blockSize 16 get 12 bytes of padding (32 total), and 32 bytes get 16 (48
        // total).
        int paddingSize = this.blockSize - (len % this.blockSize);
        byte[] tmp = new byte[len + paddingSize];
        System.arraycopy(src, 0, tmp, 0, len);
        // PKCS5 fills every pad byte with the pad count, for example twelve 0x0C bytes.
        if (padding == 1) {
            for (int i = 0; i < paddingSize; i++)
                tmp[len + i] = (byte) (paddingSize & 0xff);
        } else if (padding == 2) {
            // SSL padding writes the count minus one in each byte, for example twelve 0x0B bytes.
            for (int i = 0; i < paddingSize; i++) {
                tmp[len + i] = (byte) ((paddingSize - 1) & 0xff);
            }
        } else if (padding == 3) {
            // Hash padding is one 0x80 marker followed by zeros up to the block boundary.
            tmp[len] = (byte) 0x80;
            for (int i = 1; i < paddingSize; i++) {
                tmp[len + i] = (byte) 0x00;
            }
        } else {
            // setPadding accepts any int, so codes outside 1 to 4 fail here.
            throw new AlgorithmException("Unknown padding type");
        }
        return tmp;
    }

    protected byte[] unpad(byte[] src) throws AlgorithmException{
        if (padding == 4) return src;

        int paddingSize = 0;
        if (padding == 1) {
            // PKCS5: the last byte is the pad count, so a trailing 0x04 means four bytes to
            // remove.
            paddingSize = (src[src.length - 1] & 0xff);
        } else if (padding == 2) {
            // SSL: the last byte holds the count minus one, so 0x03 means four bytes.
            paddingSize = (src[src.length - 1] & 0xff) + 1;
        } else if (padding == 3) {
            while ((src[src.length - 1 - paddingSize] & 0xff) == 0) ++paddingSize;
            // Hash padding: after the trailing zeros are counted, the byte before them must be
            // 0x80; for a tail of 80 00 00 the count is 2, and the increment below makes it 3.
            if (src[src.length - 1 - paddingSize] != (byte) 0x80) {
                throw new AlgorithmException("Invalid padding data");
            }
            ++ paddingSize;
        } else {
            throw new AlgorithmException("Unknown padding type");
        }
        // Catches a count larger than the data, such as a trailing 0x20 on 16 bytes under PKCS5;
        // the message includes the data in hex.
        if (src.length - paddingSize < 0) {
            throw new AlgorithmException("Invalid padding - " + paddingSize+", " + src.length+", "+ HexCodec.toHexString(src));
        }
        byte[] tmp = new byte[src.length - paddingSize];
        // Input must be a whole number of blocks; with blockSize 16, a 20-byte array fails here.
        if (src.length % this.blockSize != 0) {
            throw new AlgorithmException("Invalid encrypted data");
        }
        if (padding == 1 || padding == 2) {
            int i = 0;
            // For PKCS5 and SSL the count must be 1 to blockSize, so a PKCS5 last byte of 0x00
            // gives 0 and fails; hash padding has no such bound.
            if (paddingSize > this.blockSize || paddingSize < 1) {
                throw new AlgorithmException("Decryption fail - "+paddingSize + "," + this.blockSize);
            }
            if (padding == 1) {
                // Each of the last paddingSize bytes must match; i reaches paddingSize only if
                // none differ, so 04 04 04 04 passes while 03 04 04 04 stops at i=3.
                for (i = 0; i < paddingSize; i++)
                    if (src[src.length - 1 - i] != paddingSize) break;
            } else if (padding == 2) {
                for (i = 0; i < paddingSize; i++)
                    if (src[src.length - 1 - i] + 1 != paddingSize) break;
            }
            if (i != paddingSize) throw new AlgorithmException("Invalid padding data");
        }
        System.arraycopy(src, 0, tmp, 0, src.length - paddingSize);
        return tmp;
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Processes a block of data.
     * @param src a data block, not included in encrypted data
     * @param offset the StartIndex
     * @param length the length of data
     * @return a block of an encrypted data
     */
    protected byte[] engineUpdate(byte[] src, int offset, int length){
        // The range goes to transform unchanged; pad is not called on this path.
        return transform(src, offset, length);
    }

    protected byte[] engineDoFinal (byte[] src, int offset, int length)
            throws IllegalBlockSizeException, BadPaddingException {
        // Routes the CipherSpi final step to the public doFinal(byte[],int,int).
        return doFinal(src, offset, length);
    }

    public byte[] doFinal(byte[] src, int offset, int length)
            throws IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        // Capacity is only a hint, buffer.size() plus the input length; the stream grows if the
        // result is larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(buffer.size() + length);
        try{
            // transform must come before doFinal so the held bytes and padding are written after
            // this input.
            bos.write(this.transform(src, offset, length));
            bos.write(doFinal());
        }catch(IOException e){
            // ByteArrayOutputStream does not fail on write, but OutputStream.write(byte[])
            // declares IOException, so it is wrapped unchecked here.
            throw new RuntimeException(e);
        }
        return bos.toByteArray();
    }

    ////////////////////////////////////////////////////////////////////////////
    public byte[] encrypt(byte[] buffer)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        // Each encrypt and decrypt entry point picks Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
        // and defers to crypt or streamCrypt, which do all of the remaining work.
        return this.crypt(Cipher.ENCRYPT_MODE, buffer);
    }
    public byte[] encrypt(byte[] buffer, int offset, int length)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        // Only the range buffer[offset, offset+length) is passed on.
        return this.crypt(Cipher.ENCRYPT_MODE, buffer, offset, length);
    }
    public void encryptStream(InputStream in, OutputStream out)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException {
        // The whole stream is handled in one call; nothing is returned, and the output goes to
        // out.
        this.streamCrypt(Cipher.ENCRYPT_MODE, in, out);
    }
    public byte[] decrypt(byte[] buffer)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        return this.crypt(Cipher.DECRYPT_MODE, buffer);
    }
    public byte[] decrypt(byte[] buffer, int offset, int length)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        return this.crypt(Cipher.DECRYPT_MODE, buffer, offset, length);
    }
    public void decryptStream(InputStream in, OutputStream out)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException {
        this.streamCrypt(Cipher.DECRYPT_MODE, in, out);
    }

    /**
     * mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE, as passed by encryptStream and
     * decryptStream.
     */
    protected abstract void streamCrypt(int mode, InputStream in, OutputStream out)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IOException;

    /**
     * Receives the whole array from encrypt(byte[]) or decrypt(byte[]) with the matching Cipher
     * mode constant.
     */
    protected abstract byte[] crypt(int mode, byte[] buffer)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalStateException,
            IllegalBlockSizeException, BadPaddingException, IOException;

    /**
     * Ranged form, reached from the three-argument encrypt and decrypt.
     */
    protected abstract byte[] crypt(int mode, byte[] buffer, int offset, int length)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalStateException,
            IllegalBlockSizeException, BadPaddingException, IOException;

}

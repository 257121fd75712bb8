/*
 * Stubs out each CipherSpi engine method for subclasses to replace selectively. PaddedCipherSpi
 * replaces six of them: the mode, padding, block size and IV methods and the array-returning
 * update and final steps. For that class, the init, output-size, parameters and output-buffer
 * methods here are the ones that still throw.
 */
package com.alrilio.japi.aria;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * <p><b>Title: </b>UnsupportedCipherSpi</p>
 * <p><b>설명: </b>
 * ----------
 * {@link CipherSpi} 클래스의 모든 메서드가 {@link UnsupportedOperationException}을 던지도록 구현하였습니다.
 * {@link CipherSpi} 클래스를 상속하는 구현체는 {@link UnsupportedCipherSpi}
 * 클래스를 상속하도록 하고, 정상적으로 구현한 메서드만 오버라이딩 하면 됩니다.
 * </p>
 */
abstract class UnsupportedCipherSpi extends CipherSpi {

    /**
     * UnsupportedOperationException is unchecked, so it escapes the declared
     * NoSuchAlgorithmException, and a caller catching only the checked type will not stop it.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new UnsupportedOperationException();
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new UnsupportedOperationException();
    }

    protected int engineGetBlockSize() {
        throw new UnsupportedOperationException();
    }

    /**
     * PaddedCipherSpi does not override this, so asking it for an output size throws.
     */
    protected int engineGetOutputSize(int inputLen) {
        throw new UnsupportedOperationException();
    }

    protected byte[] engineGetIV() {
        throw new UnsupportedOperationException();
    }

    protected AlgorithmParameters engineGetParameters() {
        throw new UnsupportedOperationException();
    }

    /**
     * PaddedCipherSpi overrides none of the three init overloads; it takes its IV through setIv
     * and setParams instead.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        throw new UnsupportedOperationException();
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        throw new UnsupportedOperationException();
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        throw new UnsupportedOperationException();
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        throw new UnsupportedOperationException();
    }

    /**
     * The output-buffer forms are separate from the array-returning ones, so overriding
     * engineUpdate(byte[],int,int), as PaddedCipherSpi does, leaves this one throwing.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        throw new UnsupportedOperationException();
    }

    protected byte[] engineDoFinal (byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        throw new UnsupportedOperationException();
    }

    /**
     * Likewise for the final step, PaddedCipherSpi overrides only the array-returning
     * engineDoFinal.
     */
    protected int engineDoFinal (byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        throw new UnsupportedOperationException();
    }
}

package com.alrilio.japi.aria;

import com.alrilio.japi.cipher.CipherProvider;

import javax.crypto.Cipher;

/**
 * <p><b>Title: </b>CipherWrapper</p>
 * <p><b>설명: </b>
 * ----------
 * 초기화된 {@link Cipher} 객체를 보관합니다.
 * </p>
 */
class CipherWrapper implements CipherProvider {
    final SymmetricCipher owner;
    /**
     * Already initialized by SymmetricCipher.init. Callers use it directly, without calling init
     * again.
     */
    private final Cipher cipher;
    CipherWrapper(SymmetricCipher owner, Cipher cipher){
        this.owner = owner;
        this.cipher = cipher;
    }
    public Cipher getCipher(){
        return this.cipher;
    }
}

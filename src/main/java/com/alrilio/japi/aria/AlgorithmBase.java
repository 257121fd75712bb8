/*
 * Keeps the algorithm name and an optional provider name for cipher subclasses, and offers a
 * static check of whether SEED, AES and ARIA each allow keys longer than 255 bits.
 */
package com.alrilio.japi.aria;

import java.lang.reflect.Method;

/**
 * <p><b>Title: </b>AlgorithmBase</p>
 */
public abstract class AlgorithmBase implements CipherEngine {

    protected String algorithm;
    protected String provider;

    protected AlgorithmBase(String algorithm){
        // A null name is rejected here, so subclasses may assume algorithm is set, while provider
        // may stay null.
        if (algorithm == null) throw new IllegalArgumentException();
        this.algorithm = algorithm;
    }

    protected AlgorithmBase(String algorithm, String provider){
        this(algorithm);
        this.provider = provider;
    }

    /**
     * SEED, AES, ARIA 알고리즘의 최대 허용 키 길이가 모두 255 비트를 넘는지 검사합니다.
     * @return 세 알고리즘 모두 255 비트를 넘는 키 길이가 허용되면 true,
     *         Cipher.getMaxAllowedKeyLength 메서드가 없으면 false
     */
    public static boolean isUnlimitedKeyLength(){
        try {
            Class cls = Class.forName("javax.crypto.Cipher");
            // Looked up by reflection, so the check still runs where the method is absent.
            Method method = cls.getMethod("getMaxAllowedKeyLength", new Class[]{String.class});
            Integer seedMaxKeyLength = (Integer)method.invoke(cls, new Object[]{"SEED"});
            Integer aesMaxKeyLength = (Integer)method.invoke(cls, new Object[]{"AES"});
            Integer ariaMaxKeyLength = (Integer)method.invoke(cls, new Object[]{"ARIA"});

            // 0xFF is 255, so a 128-bit limit on any one of the three algorithms gives false.
            if ((seedMaxKeyLength.intValue() > 0xFF)
                    && (aesMaxKeyLength.intValue() > 0xFF)
                    && (ariaMaxKeyLength.intValue() > 0xFF)) {
                return true;
            } else return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (Throwable th) {
            // Other failures, such as an algorithm the runtime does not know, arrive wrapped by
            // Method.invoke and are rethrown unchecked.
            throw new RuntimeException(th);
        }
    }

}

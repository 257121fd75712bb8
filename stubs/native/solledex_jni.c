/*
 * Stand-in for the native library SolleDexJni (libSolleDexJni.so) behind
 * com.solledex.jni.MagicDBJNI, which is not in this source and cannot be had.
 * The cipher work is handed to OpenSSL's libcrypto.
 *
 * Honoured: opt_algo names the algorithm, ARIA (the default when empty), SEED or AES; the key
 * bytes are the cipher key as given (16, 24 or 32 bytes; SEED 16). The message is encrypted as
 * its EUC-KR bytes (the Java side reads results back as EUC-KR) in CBC mode with a zero IV and
 * PKCS#7 padding, and the ciphertext is returned as Base64 text; decryption reverses it.
 * Not honoured: opt_pri, opt_pub, opt_padding, opt_keytype and encoding.
 * A failure returns an empty result and leaves its message for SolleDex_GetLastError.
 * SolleDex_ClearPolicy returns 0: the stand-in keeps no policy.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#include <openssl/evp.h>
#include <openssl/provider.h>

static char last_error[256] = "";

static const EVP_CIPHER *pick_cipher(const char *algo, int key_len)
{
    if (algo == NULL || algo[0] == '\0' || strncmp(algo, "ARIA", 4) == 0) {
        if (key_len == 16) return EVP_aria_128_cbc();
        if (key_len == 24) return EVP_aria_192_cbc();
        if (key_len == 32) return EVP_aria_256_cbc();
    } else if (strncmp(algo, "AES", 3) == 0) {
        if (key_len == 16) return EVP_aes_128_cbc();
        if (key_len == 24) return EVP_aes_192_cbc();
        if (key_len == 32) return EVP_aes_256_cbc();
    } else if (strncmp(algo, "SEED", 4) == 0) {
        /* SEED lives in OpenSSL 3's legacy provider */
        OSSL_PROVIDER_load(NULL, "legacy");
        OSSL_PROVIDER_load(NULL, "default");
        if (key_len == 16) return EVP_seed_cbc();
    } else {
        snprintf(last_error, sizeof last_error, "Unsupported algorithm - %s", algo);
        return NULL;
    }
    snprintf(last_error, sizeof last_error, "Invalid key length - %d", key_len);
    return NULL;
}

/* Encrypts (enc = 1) or decrypts (enc = 0) in; returns the output length, or -1. */
static int run_cipher(const EVP_CIPHER *cipher, const unsigned char *key, int enc,
                      const unsigned char *in, int in_len, unsigned char *out)
{
    unsigned char iv[16] = {0};
    int len = 0, fin = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int ok = ctx != NULL
        && EVP_CipherInit_ex(ctx, cipher, NULL, key, iv, enc)
        && EVP_CipherUpdate(ctx, out, &len, in, in_len)
        && EVP_CipherFinal_ex(ctx, out + len, &fin);
    EVP_CIPHER_CTX_free(ctx);
    if (!ok) {
        snprintf(last_error, sizeof last_error, "%s failed - bad key or data", enc ? "Encryption" : "Decryption");
        return -1;
    }
    return len + fin;
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *data, int len)
{
    jbyteArray result = (*env)->NewByteArray(env, len > 0 ? len : 0);
    if (len > 0)
        (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) data);
    return result;
}

static jbyteArray cipher_message(JNIEnv *env, jstring msg, jbyteArray key, jint key_len, jstring opt_algo, int enc)
{
    const char *algo = opt_algo ? (*env)->GetStringUTFChars(env, opt_algo, NULL) : NULL;
    const EVP_CIPHER *cipher = pick_cipher(algo, key ? key_len : 0);
    jbyteArray result = NULL;
    if (algo) (*env)->ReleaseStringUTFChars(env, opt_algo, algo);
    if (cipher == NULL || msg == NULL || key_len > (*env)->GetArrayLength(env, key))
        return to_array(env, NULL, 0);

    unsigned char key_bytes[32];
    (*env)->GetByteArrayRegion(env, key, 0, key_len, (jbyte *) key_bytes);

    /* the message as EUC-KR bytes (encryption) or as its Base64 text (decryption) */
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray in_array = (*env)->CallObjectMethod(env, msg, get_bytes, (*env)->NewStringUTF(env, enc ? "EUC-KR" : "US-ASCII"));
    int in_len = (*env)->GetArrayLength(env, in_array);
    unsigned char *in = malloc(in_len + 1);
    unsigned char *work = malloc(in_len + 64);
    unsigned char *out = malloc(in_len * 2 + 64);
    (*env)->GetByteArrayRegion(env, in_array, 0, in_len, (jbyte *) in);

    if (enc) {
        int n = run_cipher(cipher, key_bytes, 1, in, in_len, work);
        result = n < 0 ? to_array(env, NULL, 0) : to_array(env, out, EVP_EncodeBlock(out, work, n));
    } else {
        int n = EVP_DecodeBlock(work, in, in_len);
        /* EVP_DecodeBlock counts the '=' padding as data bytes */
        if (n > 0 && in_len > 0 && in[in_len - 1] == '=') n--;
        if (n > 0 && in_len > 1 && in[in_len - 2] == '=') n--;
        if (n <= 0) {
            snprintf(last_error, sizeof last_error, "Decryption failed - not Base64 text");
            result = to_array(env, NULL, 0);
        } else {
            int m = run_cipher(cipher, key_bytes, 0, work, n, out);
            result = to_array(env, out, m);
        }
    }
    free(in);
    free(work);
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_solledex_jni_MagicDBJNI_SolleDex_1StringEnc(JNIEnv *env, jclass cls,
        jstring msg, jbyteArray key, jint key_len, jstring opt_pri, jstring opt_pub, jstring opt_algo,
        jstring opt_padding, jstring opt_keytype, jstring encoding)
{
    return cipher_message(env, msg, key, key_len, opt_algo, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_solledex_jni_MagicDBJNI_SolleDex_1StringDec(JNIEnv *env, jclass cls,
        jstring msg, jbyteArray key, jint key_len, jstring enc_pri, jstring dec_pub, jstring opt_algo,
        jstring opt_padding, jstring opt_keytype, jstring encoding)
{
    return cipher_message(env, msg, key, key_len, opt_algo, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_solledex_jni_MagicDBJNI_SolleDex_1StringEnc3(JNIEnv *env, jclass cls,
        jstring msg, jbyteArray key, jint key_len)
{
    return cipher_message(env, msg, key, key_len, NULL, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_solledex_jni_MagicDBJNI_SolleDex_1StringDec3(JNIEnv *env, jclass cls,
        jstring msg, jbyteArray key, jint key_len)
{
    return cipher_message(env, msg, key, key_len, NULL, 0);
}

JNIEXPORT jstring JNICALL Java_com_solledex_jni_MagicDBJNI_SolleDex_1GetLastError(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT jint JNICALL Java_com_solledex_jni_MagicDBJNI_SolleDex_1ClearPolicy(JNIEnv *env, jclass cls,
        jstring opt_algo, jstring opt_key_algo, jstring opt_key_size, jstring opt_ext)
{
    return 0;
}

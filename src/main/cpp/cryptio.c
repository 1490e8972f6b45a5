/*
 * Native side of AesGcmEncryptingOutputStream and AesGcmDecryptingInputStream: AES-GCM through
 * OpenSSL's EVP. Stream format: a random 12-byte IV, the ciphertext, then the 16-byte tag.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define IV_LEN 12
#define TAG_LEN 16

typedef struct {
    EVP_CIPHER_CTX *ctx;
    /* The AAD; decrypting feeds it once the IV has been read. */
    unsigned char *aad;
    int aadLen;
    /* Encrypting: the IV, then the tag, still to be written from [pendingPos, pendingLen). */
    unsigned char pending[IV_LEN + TAG_LEN];
    int pendingPos, pendingLen;
    /* Decrypting: the IV read so far, and the last bytes held back as they may be the tag. */
    unsigned char iv[IV_LEN];
    int ivLen;
    unsigned char held[TAG_LEN];
    int heldLen;
    int lastRead;
} State;

static void freeState(State *s) {
    if (!s) return;
    EVP_CIPHER_CTX_free(s->ctx);
    free(s->aad);
    free(s);
}

static jlong newState(JNIEnv *env, jbyteArray key, jbyteArray aad, int encrypt) {
    jsize keyLen = (*env)->GetArrayLength(env, key);
    const EVP_CIPHER *cipher = keyLen == 16 ? EVP_aes_128_gcm() : keyLen == 32 ? EVP_aes_256_gcm() : NULL;
    State *s = cipher ? calloc(1, sizeof(State)) : NULL;
    if (!s || !(s->ctx = EVP_CIPHER_CTX_new())) {
        freeState(s);
        return 0;
    }
    unsigned char keyBytes[32];
    (*env)->GetByteArrayRegion(env, key, 0, keyLen, (jbyte *) keyBytes);
    s->aadLen = aad ? (*env)->GetArrayLength(env, aad) : 0;
    s->aad = malloc(s->aadLen + 1);
    if (s->aad && aad) (*env)->GetByteArrayRegion(env, aad, 0, s->aadLen, (jbyte *) s->aad);
    int ok = s->aad != NULL;
    if (encrypt) {
        int outLen;
        ok = ok && RAND_bytes(s->pending, IV_LEN) == 1
             && EVP_EncryptInit_ex(s->ctx, cipher, NULL, keyBytes, s->pending) == 1
             && (s->aadLen == 0 || EVP_EncryptUpdate(s->ctx, NULL, &outLen, s->aad, s->aadLen) == 1);
        s->pendingLen = IV_LEN;
    } else {
        ok = ok && EVP_DecryptInit_ex(s->ctx, cipher, NULL, keyBytes, NULL) == 1;
    }
    if (!ok) {
        freeState(s);
        return 0;
    }
    return (jlong) (intptr_t) s;
}

/* Writes pending bytes, then encrypts as much input as still fits into out. */
static int encryptChunk(State *s, const unsigned char *in, int len, unsigned char *out, int outLen) {
    int written = s->pendingLen - s->pendingPos < outLen ? s->pendingLen - s->pendingPos : outLen;
    memcpy(out, s->pending + s->pendingPos, written);
    s->pendingPos += written;
    if (!in || s->pendingPos < s->pendingLen) return written;
    int n = len < outLen - written ? len : outLen - written;
    int outN = 0;
    if (n > 0 && EVP_EncryptUpdate(s->ctx, out + written, &outN, in, n) != 1) return -1;
    s->lastRead = n;
    return written + outN;
}

/* Reads the IV, then decrypts all but the last TAG_LEN bytes seen, at most outLen of them. */
static int decryptChunk(State *s, const unsigned char *in, int len, unsigned char *out, int outLen) {
    if (!in) return 0;
    int ivPart = IV_LEN - s->ivLen < len ? IV_LEN - s->ivLen : len;
    if (ivPart > 0) {
        memcpy(s->iv + s->ivLen, in, ivPart);
        s->ivLen += ivPart;
        in += ivPart;
        len -= ivPart;
        int aadOut;
        if (s->ivLen == IV_LEN && (EVP_DecryptInit_ex(s->ctx, NULL, NULL, NULL, s->iv) != 1
            || (s->aadLen > 0 && EVP_DecryptUpdate(s->ctx, NULL, &aadOut, s->aad, s->aadLen) != 1))) return -1;
    }
    int count = s->heldLen + len - TAG_LEN;
    count = count < 0 ? 0 : count < outLen ? count : outLen;
    int fromHeld = count < s->heldLen ? count : s->heldLen;
    int fromIn = count - fromHeld;
    int consumed = count + TAG_LEN - s->heldLen < len ? count + TAG_LEN - s->heldLen : len;
    int outA = 0, outB = 0;
    if ((fromHeld > 0 && EVP_DecryptUpdate(s->ctx, out, &outA, s->held, fromHeld) != 1)
        || (fromIn > 0 && EVP_DecryptUpdate(s->ctx, out + outA, &outB, in, fromIn) != 1)) return -1;
    memmove(s->held, s->held + fromHeld, s->heldLen - fromHeld);
    s->heldLen -= fromHeld;
    memcpy(s->held + s->heldLen, in + fromIn, consumed - fromIn);
    s->heldLen += consumed - fromIn;
    s->lastRead = ivPart + consumed;
    return outA + outB;
}

static jint cryptArrays(JNIEnv *env, jlong ptr, jbyteArray in, jint inOff, jint inLen,
                        jbyteArray out, jint outOff, jint outLen, int encrypting) {
    State *s = (State *) (intptr_t) ptr;
    if (!s) return -1;
    s->lastRead = 0;
    unsigned char *inBytes = in ? (*env)->GetPrimitiveArrayCritical(env, in, NULL) : NULL;
    unsigned char *outBytes = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    int result = -1;
    if ((!in || inBytes) && outBytes) {
        const unsigned char *src = inBytes ? inBytes + inOff : NULL;
        result = encrypting ? encryptChunk(s, src, inLen, outBytes + outOff, outLen)
                            : decryptChunk(s, src, inLen, outBytes + outOff, outLen);
    }
    if (outBytes) (*env)->ReleasePrimitiveArrayCritical(env, out, outBytes, 0);
    if (inBytes) (*env)->ReleasePrimitiveArrayCritical(env, in, inBytes, JNI_ABORT);
    return result;
}

/* The exports both streams share: CLASS names the Kotlin class, ENCRYPTING its direction. */
#define SHARED_EXPORTS(CLASS, ENCRYPTING) \
JNIEXPORT jlong JNICALL Java_io_gallero_cryptio_##CLASS##_init( \
        JNIEnv *env, jclass cls, jbyteArray key, jbyteArray aad) { \
    return newState(env, key, aad, ENCRYPTING); \
} \
JNIEXPORT void JNICALL Java_io_gallero_cryptio_##CLASS##_destroy(JNIEnv *env, jclass cls, jlong ptr) { \
    freeState((State *) (intptr_t) ptr); \
} \
JNIEXPORT jint JNICALL Java_io_gallero_cryptio_##CLASS##_crypt( \
        JNIEnv *env, jclass cls, jlong ptr, jbyteArray in, jint inOff, jint inLen, \
        jbyteArray out, jint outOff, jint outLen) { \
    return cryptArrays(env, ptr, in, inOff, inLen, out, outOff, outLen, ENCRYPTING); \
} \
JNIEXPORT jint JNICALL Java_io_gallero_cryptio_##CLASS##_getLastBytesRead(JNIEnv *env, jclass cls, jlong ptr) { \
    return ptr ? ((State *) (intptr_t) ptr)->lastRead : 0; \
}

SHARED_EXPORTS(AesGcmEncryptingOutputStream, 1)
SHARED_EXPORTS(AesGcmDecryptingInputStream, 0)

/* Finishes GCM and queues the tag after whatever is still pending. */
JNIEXPORT jboolean JNICALL Java_io_gallero_cryptio_AesGcmEncryptingOutputStream_cryptFinal(
        JNIEnv *env, jclass cls, jlong ptr) {
    State *s = (State *) (intptr_t) ptr;
    int outLen;
    unsigned char none[16];
    if (!s || EVP_EncryptFinal_ex(s->ctx, none, &outLen) != 1) return JNI_FALSE;
    memmove(s->pending, s->pending + s->pendingPos, s->pendingLen - s->pendingPos);
    s->pendingLen -= s->pendingPos;
    s->pendingPos = 0;
    if (EVP_CIPHER_CTX_ctrl(s->ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, s->pending + s->pendingLen) != 1) return JNI_FALSE;
    s->pendingLen += TAG_LEN;
    return JNI_TRUE;
}

/* Checks the held-back bytes as the tag. */
JNIEXPORT jboolean JNICALL Java_io_gallero_cryptio_AesGcmDecryptingInputStream_cryptFinal(
        JNIEnv *env, jclass cls, jlong ptr) {
    State *s = (State *) (intptr_t) ptr;
    int outLen;
    unsigned char none[16];
    return s && s->ivLen == IV_LEN && s->heldLen == TAG_LEN
           && EVP_CIPHER_CTX_ctrl(s->ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, s->held) == 1
           && EVP_DecryptFinal_ex(s->ctx, none, &outLen) == 1;
}

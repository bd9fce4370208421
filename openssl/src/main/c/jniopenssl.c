/*
 * libjniopenssl64.so: the natives of ru.bravanor.cryptoservice.openssl.OpenSSL on OpenSSL 3 and its
 * GOST engine (loaded and initialised here, no configuration file).
 *
 * Key material: a PKCS#12 whose key bag (GOST R 34.10-2001, CryptoPro-XchA) is password-protected and
 * whose certificate bag, once imported, is not encrypted (ExportX509 reads it without a password).
 * Every error is thrown as ru.bravanor.cryptoservice.JNIException(code, message, OpenSSL's error queue).
 */
#define OPENSSL_SUPPRESS_DEPRECATED /* the GOST engine is an ENGINE */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/engine.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/objects.h>
#include <openssl/pkcs12.h>
#include <openssl/cms.h>
#include <openssl/rand.h>
#include <openssl/ts.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>
#include <openssl/crypto.h>

#define FN(name) JNICALL Java_ru_bravanor_cryptoservice_openssl_OpenSSL_##name
#define PKG "ru/bravanor/cryptoservice/"
#define CIPHER_PARAMS "1.2.643.2.2.31.1" /* GOST 28147-89 CryptoPro-A */

/* Error codes of the JNIException. */
enum { E_ENGINE = 1, E_ARG, E_PASSWORD, E_KEY, E_X509, E_SIGN, E_HASH, E_CIPHER, E_STORE, E_TS, E_CMS, E_MEM };

static ENGINE *gost;
static pthread_once_t once = PTHREAD_ONCE_INIT;
static pthread_mutex_t ts_lock = PTHREAD_MUTEX_INITIALIZER;
static char *ts_def_policy;
static char **ts_policies;
static int ts_policy_count;

static void load_engine(void)
{
    ENGINE *e;
    OPENSSL_init_crypto(OPENSSL_INIT_NO_LOAD_CONFIG | OPENSSL_INIT_ENGINE_DYNAMIC, NULL);
    if ((e = ENGINE_by_id("gost")) == NULL)
        return;
    if (!ENGINE_init(e)) {
        ENGINE_free(e);
        return;
    }
    if (!ENGINE_set_default(e, ENGINE_METHOD_ALL)) {
        ENGINE_finish(e);
        ENGINE_free(e);
        return;
    }
    gost = e;
}

/* Throws a JNIException with OpenSSL's error queue (emptied here); returns 0 for "return 0" chains. */
static int throwx(JNIEnv *env, int code, const char *msg)
{
    jclass cls = (*env)->FindClass(env, PKG "JNIException");
    jclass mcls = (*env)->FindClass(env, PKG "JNIException$NativeMessage");
    jmethodID mctor, ctor;
    jobjectArray arr;
    unsigned long errs[32];
    char texts[32][400];
    int n = 0, i;
    const char *data;
    int flags;
    unsigned long e;
    jobject x;

    if (cls == NULL || mcls == NULL)
        return 0;
    while ((e = ERR_get_error_all(NULL, NULL, NULL, &data, &flags)) != 0) {
        if (n == 32)
            continue;
        ERR_error_string_n(e, texts[n], 300);
        if ((flags & ERR_TXT_STRING) && data != NULL && *data) {
            strcat(texts[n], ": ");
            strncat(texts[n], data, sizeof(texts[n]) - strlen(texts[n]) - 1);
        }
        errs[n++] = e;
    }
    mctor = (*env)->GetMethodID(env, mcls, "<init>", "(Ljava/lang/String;J)V");
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;[L" PKG "JNIException$NativeMessage;)V");
    arr = n ? (*env)->NewObjectArray(env, n, mcls, NULL) : NULL;
    for (i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, texts[i]);
        jobject m = (*env)->NewObject(env, mcls, mctor, s, (jlong) errs[i]);
        (*env)->SetObjectArrayElement(env, arr, i, m);
        (*env)->DeleteLocalRef(env, m);
        (*env)->DeleteLocalRef(env, s);
    }
    x = (*env)->NewObject(env, cls, ctor, (jint) code, (*env)->NewStringUTF(env, msg), arr);
    if (x != NULL)
        (*env)->Throw(env, (jthrowable) x);
    return 0;
}

static int ready(JNIEnv *env)
{
    pthread_once(&once, load_engine);
    ERR_clear_error();
    return gost != NULL ? 1 : throwx(env, E_ENGINE, "the GOST engine of OpenSSL could not be loaded");
}

/* ---------- byte arrays, strings, fields ---------- */

static unsigned char *get_bytes(JNIEnv *env, jbyteArray a, int *len)
{
    unsigned char *p;
    *len = a ? (*env)->GetArrayLength(env, a) : 0;
    if (a == NULL || (p = OPENSSL_malloc(*len + 1)) == NULL)
        return NULL;
    (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) p);
    return p;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *p, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) p);
    return a;
}

/* DER output of an i2d call made with a NULL buffer: copied to Java, then freed. */
static jbyteArray der_bytes(JNIEnv *env, int len, unsigned char *der, int code, const char *what)
{
    jbyteArray a = NULL;
    if (len > 0 && der != NULL)
        a = new_bytes(env, der, len);
    else
        throwx(env, code, what);
    OPENSSL_free(der);
    return a;
}
#define DER(fn, obj, code, what) ({ unsigned char *der_ = NULL; int n_ = fn(obj, &der_); der_bytes(env, n_, der_, code, what); })

/* Parses a DER array with the given d2i function; throws when it does not parse. */
#define D2I(type, arr, code, what) ({ int l_; unsigned char *b_ = get_bytes(env, arr, &l_); \
    const unsigned char *p_ = b_; __typeof__(d2i_##type(NULL, NULL, 0)) o_ = b_ ? d2i_##type(NULL, &p_, l_) : NULL; \
    OPENSSL_free(b_); if (o_ == NULL) throwx(env, code, what); o_; })

static char *get_string(JNIEnv *env, jstring s)
{
    const char *u;
    char *r;
    if (s == NULL)
        return OPENSSL_strdup("");
    u = (*env)->GetStringUTFChars(env, s, NULL);
    r = OPENSSL_strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

static void free_secret(char *s)
{
    if (s != NULL)
        OPENSSL_clear_free(s, strlen(s));
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, o);
    return (*env)->GetFieldID(env, c, name, sig);
}

static const EVP_MD *gost94(void)
{
    return EVP_get_digestbyname("md_gost94");
}

/* ---------- key material (PKCS#12) ---------- */

/* The private key and certificate (or NULL) of a key material, opened with the password. */
static int open_p12(JNIEnv *env, jbyteArray material, jstring jpass, EVP_PKEY **pkey, X509 **cert)
{
    PKCS12 *p12;
    char *pass;
    int ok;

    *pkey = NULL;
    if (cert)
        *cert = NULL;
    if (material == NULL)
        return throwx(env, E_ARG, "the key has no key material");
    if ((p12 = D2I(PKCS12, material, E_KEY, "the key material is not a PKCS#12")) == NULL)
        return 0;
    pass = get_string(env, jpass);
    ok = PKCS12_verify_mac(p12, pass, -1);
    if (!ok)
        throwx(env, E_PASSWORD, "wrong password of the key (PKCS#12 MAC check failed)");
    else if (!(ok = PKCS12_parse(p12, pass, pkey, cert, NULL)) || *pkey == NULL)
        ok = throwx(env, E_KEY, "the key material does not open");
    else
        ERR_clear_error(); /* the providers' decoders leave errors before the engine decodes the key */
    free_secret(pass);
    PKCS12_free(p12);
    return ok;
}

static jbyteArray key_material(JNIEnv *env, jobject key)
{
    jfieldID f = field(env, key, "keyMaterial", "[B");
    return f ? (jbyteArray) (*env)->GetObjectField(env, key, f) : NULL;
}

static int open_key(JNIEnv *env, jobject key, jstring pass, EVP_PKEY **pkey, X509 **cert)
{
    if (key == NULL)
        return throwx(env, E_ARG, "no key");
    return open_p12(env, key_material(env, key), pass, pkey, cert);
}

/* A new key material: key bag encrypted with the password, certificate bag (if any) not encrypted. */
static jbyteArray make_p12(JNIEnv *env, EVP_PKEY *pkey, X509 *cert, jstring jpass)
{
    char *pass = get_string(env, jpass);
    PKCS12 *p12 = PKCS12_create(pass, NULL, pkey, cert, NULL, 0, -1, 0, 0, 0);
    free_secret(pass);
    if (p12 == NULL) {
        throwx(env, E_KEY, cert ? "the PKCS#12 was not made (does the certificate match the key?)" : "the PKCS#12 was not made");
        return NULL;
    }
    jbyteArray r = DER(i2d_PKCS12, p12, E_KEY, "the PKCS#12 was not encoded");
    PKCS12_free(p12);
    return r;
}

static void set_material(JNIEnv *env, jobject key, jbyteArray material)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, key), "setKeyMaterial", "([B)V");
    if (m != NULL)
        (*env)->CallVoidMethod(env, key, m, material);
}

JNIEXPORT jobject FN(NewKey)(JNIEnv *env, jobject self, jstring pass)
{
    EVP_PKEY_CTX *ctx;
    EVP_PKEY *pkey = NULL;
    jobject key = NULL;
    jbyteArray material;
    jclass cls;

    if (!ready(env))
        return NULL;
    ctx = EVP_PKEY_CTX_new_id(NID_id_GostR3410_2001, NULL);
    if (ctx == NULL || EVP_PKEY_keygen_init(ctx) <= 0 || EVP_PKEY_CTX_ctrl_str(ctx, "paramset", "XA") <= 0
        || EVP_PKEY_keygen(ctx, &pkey) <= 0) {
        throwx(env, E_KEY, "a GOST R 34.10-2001 key pair was not generated");
    } else if ((material = make_p12(env, pkey, NULL, pass)) != NULL
               && (cls = (*env)->FindClass(env, PKG "openssl/OpenSSLKey")) != NULL
               && (key = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"))) != NULL) {
        set_material(env, key, material);
    }
    EVP_PKEY_free(pkey);
    EVP_PKEY_CTX_free(ctx);
    return key;
}

JNIEXPORT void FN(ChangePassword)(JNIEnv *env, jobject self, jobject key, jstring pass, jstring newPass)
{
    EVP_PKEY *pkey;
    X509 *cert;
    jbyteArray material;
    if (!ready(env) || !open_key(env, key, pass, &pkey, &cert))
        return;
    if ((material = make_p12(env, pkey, cert, newPass)) != NULL)
        set_material(env, key, material);
    EVP_PKEY_free(pkey);
    X509_free(cert);
}

JNIEXPORT void FN(ImportX509)(JNIEnv *env, jobject self, jobject key, jstring pass, jbyteArray der)
{
    EVP_PKEY *pkey;
    X509 *old, *cert;
    jbyteArray material;
    if (!ready(env) || !open_key(env, key, pass, &pkey, &old))
        return;
    X509_free(old);
    if ((cert = D2I(X509, der, E_X509, "the certificate does not parse")) != NULL) {
        if (!X509_check_private_key(cert, pkey))
            throwx(env, E_X509, "the certificate does not belong to the key");
        else if ((material = make_p12(env, pkey, cert, pass)) != NULL)
            set_material(env, key, material);
        X509_free(cert);
    }
    EVP_PKEY_free(pkey);
}

/* The certificate of a key material, read from its unencrypted bags without a password; NULL if none. */
JNIEXPORT jbyteArray FN(ExportX509)(JNIEnv *env, jobject self, jobject key)
{
    PKCS12 *p12;
    STACK_OF(PKCS7) *safes;
    X509 *cert = NULL;
    jbyteArray r = NULL;
    int i, j;

    if (!ready(env))
        return NULL;
    if (key == NULL || key_material(env, key) == NULL) {
        throwx(env, E_ARG, "the key has no key material");
        return NULL;
    }
    if ((p12 = D2I(PKCS12, key_material(env, key), E_KEY, "the key material is not a PKCS#12")) == NULL)
        return NULL;
    if ((safes = PKCS12_unpack_authsafes(p12)) == NULL) {
        throwx(env, E_KEY, "the PKCS#12 does not unpack");
    } else {
        for (i = 0; cert == NULL && i < sk_PKCS7_num(safes); i++) {
            PKCS7 *p7 = sk_PKCS7_value(safes, i);
            STACK_OF(PKCS12_SAFEBAG) *bags;
            if (OBJ_obj2nid(p7->type) != NID_pkcs7_data || (bags = PKCS12_unpack_p7data(p7)) == NULL)
                continue;
            for (j = 0; cert == NULL && j < sk_PKCS12_SAFEBAG_num(bags); j++) {
                PKCS12_SAFEBAG *bag = sk_PKCS12_SAFEBAG_value(bags, j);
                if (PKCS12_SAFEBAG_get_nid(bag) == NID_certBag && PKCS12_SAFEBAG_get_bag_nid(bag) == NID_x509Certificate)
                    cert = PKCS12_SAFEBAG_get1_cert(bag);
            }
            sk_PKCS12_SAFEBAG_pop_free(bags, PKCS12_SAFEBAG_free);
        }
        sk_PKCS7_pop_free(safes, PKCS7_free);
        if (cert != NULL)
            r = DER(i2d_X509, cert, E_X509, "the certificate was not encoded");
        ERR_clear_error();
    }
    X509_free(cert);
    PKCS12_free(p12);
    return r;
}

JNIEXPORT jbyteArray FN(ExportPubKey)(JNIEnv *env, jobject self, jobject key, jstring pass)
{
    EVP_PKEY *pkey;
    jbyteArray r;
    if (!ready(env) || !open_key(env, key, pass, &pkey, NULL))
        return NULL;
    r = DER(i2d_PUBKEY, pkey, E_KEY, "the public key was not encoded");
    EVP_PKEY_free(pkey);
    return r;
}

JNIEXPORT jbyteArray FN(ExportPubKeyFromX509)(JNIEnv *env, jobject self, jbyteArray der)
{
    X509 *cert;
    jbyteArray r;
    if (!ready(env) || (cert = D2I(X509, der, E_X509, "the certificate does not parse")) == NULL)
        return NULL;
    r = DER(i2d_X509_PUBKEY, X509_get_X509_PUBKEY(cert), E_X509, "the public key was not encoded");
    X509_free(cert);
    return r;
}

/* ---------- hash, sign, verify ---------- */

JNIEXPORT jlong FN(InitHash)(JNIEnv *env, jobject self)
{
    EVP_MD_CTX *ctx;
    if (!ready(env))
        return 0;
    if ((ctx = EVP_MD_CTX_new()) == NULL || gost94() == NULL || !EVP_DigestInit_ex(ctx, gost94(), NULL)) {
        EVP_MD_CTX_free(ctx);
        throwx(env, E_HASH, "GOST R 34.11-94 hash was not initialised");
        return 0;
    }
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void FN(ReleaseHash)(JNIEnv *env, jobject self, jlong handle)
{
    EVP_MD_CTX_free((EVP_MD_CTX *) (intptr_t) handle);
}

/* Hashes a block (data may be null); the last call gives the digest and frees the context. */
JNIEXPORT jbyteArray FN(Hash)(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jboolean isLast)
{
    EVP_MD_CTX *ctx = (EVP_MD_CTX *) (intptr_t) handle;
    unsigned char md[EVP_MAX_MD_SIZE], *p;
    unsigned int mdlen = 0;
    int len, ok;
    jbyteArray r = NULL;

    if (!ready(env))
        return NULL;
    if (ctx == NULL) {
        throwx(env, E_ARG, "no hash handle");
        return NULL;
    }
    if (data != NULL) {
        p = get_bytes(env, data, &len);
        ok = p != NULL && EVP_DigestUpdate(ctx, p, len);
        OPENSSL_free(p);
        if (!ok) {
            throwx(env, E_HASH, "hashing failed");
            return NULL;
        }
    }
    if (isLast) {
        if (EVP_DigestFinal_ex(ctx, md, &mdlen))
            r = new_bytes(env, md, mdlen);
        else
            throwx(env, E_HASH, "hashing failed");
        EVP_MD_CTX_free(ctx);
    }
    return r;
}

/* The GOST R 34.10-2001 signature of a 32-byte hash: s||r, big-endian, as the engine gives it. */
JNIEXPORT jbyteArray FN(Sign)(JNIEnv *env, jobject self, jobject key, jstring pass, jbyteArray hash)
{
    EVP_PKEY *pkey;
    EVP_PKEY_CTX *ctx;
    unsigned char sig[128], *h;
    size_t siglen = sizeof(sig);
    int hlen;
    jbyteArray r = NULL;

    if (!ready(env) || !open_key(env, key, pass, &pkey, NULL))
        return NULL;
    h = get_bytes(env, hash, &hlen);
    ctx = EVP_PKEY_CTX_new(pkey, NULL);
    if (h == NULL || hlen != 32)
        throwx(env, E_ARG, "the hash must have 32 bytes");
    else if (ctx == NULL || EVP_PKEY_sign_init(ctx) <= 0 || EVP_PKEY_sign(ctx, sig, &siglen, h, hlen) <= 0)
        throwx(env, E_SIGN, "signing failed");
    else
        r = new_bytes(env, sig, (int) siglen);
    OPENSSL_free(h);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    return r;
}

/* Checks s||r (big-endian) over a hash with a DER SubjectPublicKeyInfo; false when it does not match. */
JNIEXPORT jboolean FN(Verify)(JNIEnv *env, jobject self, jbyteArray spki, jbyteArray hash, jbyteArray signature)
{
    EVP_PKEY *pub;
    EVP_PKEY_CTX *ctx;
    unsigned char *h, *s;
    int hlen, slen, rc = -1;

    if (!ready(env) || (pub = D2I(PUBKEY, spki, E_KEY, "the public key does not parse")) == NULL)
        return JNI_FALSE;
    h = get_bytes(env, hash, &hlen);
    s = get_bytes(env, signature, &slen);
    ctx = EVP_PKEY_CTX_new(pub, NULL);
    if (h == NULL || s == NULL)
        throwx(env, E_ARG, "no hash or no signature");
    else if (ctx == NULL || EVP_PKEY_verify_init(ctx) <= 0)
        throwx(env, E_SIGN, "verification was not initialised");
    else if (slen != 64 || (rc = EVP_PKEY_verify(ctx, s, slen, h, hlen)) == 0)
        rc = 0, ERR_clear_error();
    else if (rc < 0)
        throwx(env, E_SIGN, "verification failed");
    OPENSSL_free(h);
    OPENSSL_free(s);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pub);
    return rc == 1 ? JNI_TRUE : JNI_FALSE;
}

/* ---------- encryption: GOST 28147-89 CFB (CryptoPro-A), CEK by GOST R 34.10-2001 key transport ---------- */

static EVP_CIPHER_CTX *cipher_init(const unsigned char *cek, const unsigned char *iv, int enc)
{
    const EVP_CIPHER *c = EVP_get_cipherbyname("gost89");
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    /* The engine's default S-box is TC26 Z: the first init sets it, the control turns it to CryptoPro-A. */
    if (c == NULL || ctx == NULL || !EVP_CipherInit_ex(ctx, c, NULL, NULL, NULL, enc)
        || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_SET_SBOX, 0, (void *) CIPHER_PARAMS) <= 0
        || !EVP_CipherInit_ex(ctx, NULL, NULL, cek, iv, enc)) {
        EVP_CIPHER_CTX_free(ctx);
        return NULL;
    }
    return ctx;
}

JNIEXPORT jobject FN(InitEncrypt)(JNIEnv *env, jobject self, jobjectArray recipients, jint algId)
{
    unsigned char cek[32], iv[8], out[512];
    int i, count;
    jclass hcls, skcls;
    jobject handler = NULL;
    jobjectArray keys;
    EVP_CIPHER_CTX *cctx;

    if (!ready(env))
        return NULL;
    count = recipients ? (*env)->GetArrayLength(env, recipients) : 0;
    if (count == 0) {
        throwx(env, E_ARG, "no recipients");
        return NULL;
    }
    hcls = (*env)->FindClass(env, PKG "openssl/OpenSSLEncryptHandler");
    skcls = (*env)->FindClass(env, PKG "SessionKey");
    if (hcls == NULL || skcls == NULL)
        return NULL;
    if (RAND_bytes(cek, sizeof(cek)) <= 0 || RAND_bytes(iv, sizeof(iv)) <= 0) {
        throwx(env, E_CIPHER, "no random bytes");
        return NULL;
    }
    if ((cctx = cipher_init(cek, iv, 1)) == NULL) {
        throwx(env, E_CIPHER, "GOST 28147-89 CFB was not initialised");
        return NULL;
    }
    handler = (*env)->NewObject(env, hcls, (*env)->GetMethodID(env, hcls, "<init>", "(IJ)V"), count, (jlong) (intptr_t) cctx);
    keys = handler ? (*env)->GetObjectField(env, handler, field(env, handler, "sessionKeys", "[L" PKG "SessionKey;")) : NULL;
    for (i = 0; keys != NULL && i < count; i++) {
        jobject spki = (*env)->GetObjectArrayElement(env, recipients, i);
        EVP_PKEY *pub = NULL;
        if (!(*env)->IsInstanceOf(env, spki, (*env)->FindClass(env, "[B")))
            throwx(env, E_ARG, "a recipient is not a DER SubjectPublicKeyInfo (byte[])");
        else
            pub = D2I(PUBKEY, (jbyteArray) spki, E_KEY, "a recipient's public key does not parse");
        EVP_PKEY_CTX *pctx = pub ? EVP_PKEY_CTX_new(pub, NULL) : NULL;
        size_t outlen = sizeof(out);
        int ok = pctx != NULL && EVP_PKEY_encrypt_init(pctx) > 0 && EVP_PKEY_encrypt(pctx, out, &outlen, cek, sizeof(cek)) > 0;
        if (ok) {
            jobject sk = (*env)->NewObject(env, skcls, (*env)->GetMethodID(env, skcls, "<init>", "([B)V"), new_bytes(env, out, (int) outlen));
            (*env)->SetObjectArrayElement(env, keys, i, sk);
        } else if (pub != NULL) {
            throwx(env, E_CIPHER, "the session key was not wrapped for a recipient");
        }
        EVP_PKEY_CTX_free(pctx);
        EVP_PKEY_free(pub);
        if (!ok)
            keys = NULL;
    }
    OPENSSL_cleanse(cek, sizeof(cek));
    if (keys == NULL) {
        EVP_CIPHER_CTX_free(cctx);
        return NULL;
    }
    (*env)->SetObjectField(env, handler, field(env, handler, "iv", "[B"), new_bytes(env, iv, sizeof(iv)));
    return handler;
}

JNIEXPORT jlong FN(InitDecrypt)(JNIEnv *env, jobject self, jbyteArray material, jstring pass, jbyteArray jiv, jbyteArray transport)
{
    EVP_PKEY *pkey;
    EVP_PKEY_CTX *pctx;
    EVP_CIPHER_CTX *cctx = NULL;
    unsigned char cek[64], *iv, *kt;
    size_t ceklen = sizeof(cek);
    int ivlen, ktlen;

    if (!ready(env) || !open_p12(env, material, pass, &pkey, NULL))
        return 0;
    iv = get_bytes(env, jiv, &ivlen);
    kt = get_bytes(env, transport, &ktlen);
    pctx = EVP_PKEY_CTX_new(pkey, NULL);
    if (iv == NULL || ivlen != 8 || kt == NULL)
        throwx(env, E_ARG, "an 8-byte IV and a session key are needed");
    else if (pctx == NULL || EVP_PKEY_decrypt_init(pctx) <= 0 || EVP_PKEY_decrypt(pctx, cek, &ceklen, kt, ktlen) <= 0 || ceklen != 32)
        throwx(env, E_CIPHER, "the session key was not unwrapped (not made for this key?)");
    else if ((cctx = cipher_init(cek, iv, 0)) == NULL)
        throwx(env, E_CIPHER, "GOST 28147-89 CFB was not initialised");
    OPENSSL_cleanse(cek, sizeof(cek));
    OPENSSL_free(iv);
    OPENSSL_free(kt);
    EVP_PKEY_CTX_free(pctx);
    EVP_PKEY_free(pkey);
    return (jlong) (intptr_t) cctx;
}

/* One block through the handler's context; the last call finishes, frees the context and zeroes ctx. */
static jbyteArray crypt_block(JNIEnv *env, jobject handler, jbyteArray block, jboolean isLast)
{
    jfieldID f;
    EVP_CIPHER_CTX *ctx;
    unsigned char *in = NULL, *out;
    int len = 0, outlen = 0, fin = 0, ok = 1;
    jbyteArray r = NULL;

    if (!ready(env))
        return NULL;
    if (handler == NULL || (f = field(env, handler, "ctx", "J")) == NULL) {
        throwx(env, E_ARG, "no handler");
        return NULL;
    }
    if ((ctx = (EVP_CIPHER_CTX *) (intptr_t) (*env)->GetLongField(env, handler, f)) == NULL) {
        throwx(env, E_ARG, "the handler is closed");
        return NULL;
    }
    if (block != NULL)
        in = get_bytes(env, block, &len);
    if ((out = OPENSSL_malloc(len + 16)) == NULL)
        ok = 0;
    else if (len > 0 && !EVP_CipherUpdate(ctx, out, &outlen, in, len))
        ok = 0;
    else if (isLast && !EVP_CipherFinal_ex(ctx, out + outlen, &fin))
        ok = 0;
    if (ok)
        r = new_bytes(env, out, outlen + fin);
    else
        throwx(env, E_CIPHER, "GOST 28147-89 CFB failed");
    if (isLast || !ok) {
        EVP_CIPHER_CTX_free(ctx);
        (*env)->SetLongField(env, handler, f, 0);
    }
    OPENSSL_free(in);
    OPENSSL_free(out);
    return r;
}

JNIEXPORT jbyteArray FN(Encrypt)(JNIEnv *env, jobject self, jobject handler, jbyteArray block, jboolean isLast)
{
    return crypt_block(env, handler, block, isLast);
}

JNIEXPORT jbyteArray FN(Decrypt)(JNIEnv *env, jobject self, jobject handler, jbyteArray block, jboolean isLast)
{
    return crypt_block(env, handler, block, isLast);
}

/* ---------- versions ---------- */

JNIEXPORT jint FN(GetVersion)(JNIEnv *env, jobject self)
{
    return (jint) OpenSSL_version_num();
}

JNIEXPORT jstring FN(GetCSPName)(JNIEnv *env, jobject self)
{
    return ready(env) ? (*env)->NewStringUTF(env, ENGINE_get_name(gost)) : NULL;
}

JNIEXPORT jstring FN(GetKernelVersion)(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, OpenSSL_version(OPENSSL_VERSION));
}

/* ---------- X.509 ---------- */

JNIEXPORT jlong FN(CreateX509Store)(JNIEnv *env, jobject self)
{
    X509_STORE *s;
    if (!ready(env))
        return 0;
    if ((s = X509_STORE_new()) == NULL)
        throwx(env, E_MEM, "no X.509 store");
    return (jlong) (intptr_t) s;
}

JNIEXPORT void FN(ReleaseX509Store)(JNIEnv *env, jobject self, jlong store)
{
    X509_STORE_free((X509_STORE *) (intptr_t) store);
}

JNIEXPORT void FN(AddX509)(JNIEnv *env, jobject self, jlong store, jbyteArray der)
{
    X509 *c;
    if (!ready(env) || (c = D2I(X509, der, E_X509, "the certificate does not parse")) == NULL)
        return;
    if (!X509_STORE_add_cert((X509_STORE *) (intptr_t) store, c))
        throwx(env, E_STORE, "the certificate was not added to the store");
    X509_free(c);
}

JNIEXPORT void FN(AddCRL)(JNIEnv *env, jobject self, jlong store, jbyteArray der)
{
    X509_CRL *c;
    if (!ready(env) || (c = D2I(X509_CRL, der, E_X509, "the CRL does not parse")) == NULL)
        return;
    if (!X509_STORE_add_crl((X509_STORE *) (intptr_t) store, c))
        throwx(env, E_STORE, "the CRL was not added to the store");
    X509_CRL_free(c);
}

/* OpenSSL's verification error of a certificate, 0 when it is valid. */
JNIEXPORT jint FN(VerifyX509)(JNIEnv *env, jobject self, jlong store, jbyteArray der, jboolean mandatoryCRL, jobjectArray untrusted)
{
    X509 *cert = NULL;
    STACK_OF(X509) *chain = sk_X509_new_null();
    X509_STORE_CTX *ctx = X509_STORE_CTX_new();
    int i, n = untrusted ? (*env)->GetArrayLength(env, untrusted) : 0, rc = -1;

    if (!ready(env) || (cert = D2I(X509, der, E_X509, "the certificate does not parse")) == NULL)
        goto end;
    for (i = 0; i < n; i++) {
        X509 *u = D2I(X509, (jbyteArray) (*env)->GetObjectArrayElement(env, untrusted, i), E_X509, "an untrusted certificate does not parse");
        if (u == NULL)
            goto end;
        sk_X509_push(chain, u);
    }
    if (ctx == NULL || chain == NULL || !X509_STORE_CTX_init(ctx, (X509_STORE *) (intptr_t) store, cert, chain)) {
        throwx(env, E_STORE, "the verification was not initialised");
        goto end;
    }
    if (mandatoryCRL)
        X509_STORE_CTX_set_flags(ctx, X509_V_FLAG_CRL_CHECK | X509_V_FLAG_CRL_CHECK_ALL);
    rc = X509_verify_cert(ctx);
    if (rc < 0)
        throwx(env, E_STORE, "the certificate was not verified");
    else if ((rc = X509_STORE_CTX_get_error(ctx)) == X509_V_ERR_INVALID_CA)
        rc = 24; /* OpenSSL 3 numbers "invalid CA" 79; X509ValidErrors numbers it as before, 24 */
    ERR_clear_error();
end:
    X509_free(cert);
    sk_X509_pop_free(chain, X509_free);
    X509_STORE_CTX_free(ctx);
    return rc;
}

/* The URIs among general names, appended to a Java String[] being built in uris. */
static void add_uri(JNIEnv *env, GENERAL_NAME *gn, char **uris, int *n, int max)
{
    if (gn->type == GEN_URI && *n < max)
        uris[(*n)++] = (char *) ASN1_STRING_get0_data(gn->d.uniformResourceIdentifier);
}

static jobjectArray uri_array(JNIEnv *env, char **uris, int n)
{
    int i;
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; a != NULL && i < n; i++)
        (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, uris[i]));
    return a;
}

JNIEXPORT jobjectArray FN(ObtainCrlDistributionPoints)(JNIEnv *env, jobject self, jbyteArray der)
{
    X509 *cert;
    STACK_OF(DIST_POINT) *dps;
    char *uris[64];
    int i, j, n = 0;
    jobjectArray r;

    if (!ready(env) || (cert = D2I(X509, der, E_X509, "the certificate does not parse")) == NULL)
        return NULL;
    dps = X509_get_ext_d2i(cert, NID_crl_distribution_points, NULL, NULL);
    for (i = 0; i < sk_DIST_POINT_num(dps); i++) {
        DIST_POINT *dp = sk_DIST_POINT_value(dps, i);
        if (dp->distpoint != NULL && dp->distpoint->type == 0)
            for (j = 0; j < sk_GENERAL_NAME_num(dp->distpoint->name.fullname); j++)
                add_uri(env, sk_GENERAL_NAME_value(dp->distpoint->name.fullname, j), uris, &n, 64);
    }
    r = uri_array(env, uris, n);
    sk_DIST_POINT_pop_free(dps, DIST_POINT_free);
    X509_free(cert);
    return r;
}

JNIEXPORT jobjectArray FN(ObtainAuthorityInfoAccess)(JNIEnv *env, jobject self, jbyteArray der)
{
    X509 *cert;
    AUTHORITY_INFO_ACCESS *aia;
    char *uris[64];
    int i, n = 0;
    jobjectArray r;

    if (!ready(env) || (cert = D2I(X509, der, E_X509, "the certificate does not parse")) == NULL)
        return NULL;
    aia = X509_get_ext_d2i(cert, NID_info_access, NULL, NULL);
    for (i = 0; i < sk_ACCESS_DESCRIPTION_num(aia); i++)
        add_uri(env, sk_ACCESS_DESCRIPTION_value(aia, i)->location, uris, &n, 64);
    r = uri_array(env, uris, n);
    AUTHORITY_INFO_ACCESS_free(aia);
    X509_free(cert);
    return r;
}

/* ---------- time stamps (RFC 3161) ---------- */

JNIEXPORT void FN(SetDefPolicy)(JNIEnv *env, jobject self, jstring policy)
{
    char *p = policy ? get_string(env, policy) : NULL;
    ASN1_OBJECT *o = p ? OBJ_txt2obj(p, 1) : NULL;
    if (p != NULL && o == NULL) {
        OPENSSL_free(p);
        throwx(env, E_ARG, "the default policy is not an OID");
        return;
    }
    ASN1_OBJECT_free(o);
    pthread_mutex_lock(&ts_lock);
    OPENSSL_free(ts_def_policy);
    ts_def_policy = p;
    pthread_mutex_unlock(&ts_lock);
}

JNIEXPORT void FN(SetPolicies)(JNIEnv *env, jobject self, jobjectArray policies)
{
    int i, n = policies ? (*env)->GetArrayLength(env, policies) : 0;
    char **list = OPENSSL_zalloc(sizeof(char *) * (n + 1));
    for (i = 0; list != NULL && i < n; i++) {
        ASN1_OBJECT *o;
        list[i] = get_string(env, (jstring) (*env)->GetObjectArrayElement(env, policies, i));
        if ((o = OBJ_txt2obj(list[i], 1)) == NULL) {
            while (i >= 0)
                OPENSSL_free(list[i--]);
            OPENSSL_free(list);
            throwx(env, E_ARG, "a policy is not an OID");
            return;
        }
        ASN1_OBJECT_free(o);
    }
    pthread_mutex_lock(&ts_lock);
    for (i = 0; i < ts_policy_count; i++)
        OPENSSL_free(ts_policies[i]);
    OPENSSL_free(ts_policies);
    ts_policies = list;
    ts_policy_count = n;
    pthread_mutex_unlock(&ts_lock);
}

JNIEXPORT jbyteArray FN(CreateTimestampRequest)(JNIEnv *env, jobject self, jbyteArray hash, jstring policy)
{
    TS_REQ *req = TS_REQ_new();
    TS_MSG_IMPRINT *mi = TS_MSG_IMPRINT_new();
    X509_ALGOR *alg = X509_ALGOR_new();
    ASN1_OBJECT *pol = NULL;
    unsigned char *h = NULL;
    char *p = NULL;
    int hlen, ok;
    jbyteArray r = NULL;

    if (!ready(env))
        goto end;
    h = get_bytes(env, hash, &hlen);
    if (policy != NULL && (pol = OBJ_txt2obj(p = get_string(env, policy), 1)) == NULL) {
        throwx(env, E_ARG, "the policy is not an OID");
        goto end;
    }
    ok = req && mi && alg && h && TS_REQ_set_version(req, 1)
        && X509_ALGOR_set0(alg, OBJ_nid2obj(NID_id_GostR3411_94), V_ASN1_NULL, NULL)
        && TS_MSG_IMPRINT_set_algo(mi, alg) && TS_MSG_IMPRINT_set_msg(mi, h, hlen)
        && TS_REQ_set_msg_imprint(req, mi) && (pol == NULL || TS_REQ_set_policy_id(req, pol))
        && TS_REQ_set_cert_req(req, 1);
    if (ok)
        r = DER(i2d_TS_REQ, req, E_TS, "the time-stamp request was not encoded");
    else
        throwx(env, E_TS, "the time-stamp request was not made");
end:
    OPENSSL_free(h);
    OPENSSL_free(p);
    ASN1_OBJECT_free(pol);
    X509_ALGOR_free(alg);
    TS_MSG_IMPRINT_free(mi);
    TS_REQ_free(req);
    return r;
}

JNIEXPORT jbyteArray FN(ExtractThumbprint)(JNIEnv *env, jobject self, jbyteArray der)
{
    TS_REQ *req;
    ASN1_OCTET_STRING *m;
    jbyteArray r;
    if (!ready(env) || (req = D2I(TS_REQ, der, E_TS, "the time-stamp request does not parse")) == NULL)
        return NULL;
    m = TS_MSG_IMPRINT_get_msg(TS_REQ_get_msg_imprint(req));
    r = new_bytes(env, ASN1_STRING_get0_data(m), ASN1_STRING_length(m));
    TS_REQ_free(req);
    return r;
}

static ASN1_INTEGER *serial_cb(TS_RESP_CTX *ctx, void *data)
{
    ASN1_INTEGER *i = ASN1_INTEGER_new();
    if (i != NULL && !ASN1_INTEGER_set_int64(i, *(jlong *) data)) {
        ASN1_INTEGER_free(i);
        i = NULL;
    }
    return i;
}

JNIEXPORT jbyteArray FN(CreateTimestampResponse)(JNIEnv *env, jobject self, jobject key, jstring pass, jbyteArray req, jlong serial)
{
    EVP_PKEY *pkey = NULL;
    X509 *cert = NULL;
    TS_RESP_CTX *ctx = NULL;
    TS_RESP *resp = NULL;
    BIO *in = NULL;
    ASN1_OBJECT *o;
    unsigned char *b = NULL;
    int i, len, ok;
    jbyteArray r = NULL;

    if (!ready(env) || !open_key(env, key, pass, &pkey, &cert))
        return NULL;
    if (cert == NULL) {
        throwx(env, E_TS, "the key has no certificate");
        goto end;
    }
    if ((b = get_bytes(env, req, &len)) == NULL) {
        throwx(env, E_ARG, "no time-stamp request");
        goto end;
    }
    ctx = TS_RESP_CTX_new();
    if (ctx == NULL || !TS_RESP_CTX_set_signer_cert(ctx, cert) || !TS_RESP_CTX_set_signer_key(ctx, pkey)
        || !TS_RESP_CTX_set_signer_digest(ctx, gost94()) || !TS_RESP_CTX_add_md(ctx, gost94())) {
        throwx(env, E_TS, "the TSA was not set up (its certificate needs the critical extended key usage timeStamping)");
        goto end;
    }
    pthread_mutex_lock(&ts_lock);
    ok = ts_def_policy != NULL && (o = OBJ_txt2obj(ts_def_policy, 1)) != NULL;
    if (ok) {
        ok = TS_RESP_CTX_set_def_policy(ctx, o);
        ASN1_OBJECT_free(o);
    }
    for (i = 0; ok && i < ts_policy_count; i++) {
        ok = (o = OBJ_txt2obj(ts_policies[i], 1)) != NULL && TS_RESP_CTX_add_policy(ctx, o);
        ASN1_OBJECT_free(o);
    }
    pthread_mutex_unlock(&ts_lock);
    if (!ok) {
        throwx(env, E_TS, "no default TSA policy (SetDefPolicy) or a bad policy");
        goto end;
    }
    TS_RESP_CTX_set_serial_cb(ctx, serial_cb, &serial);
    if ((in = BIO_new_mem_buf(b, len)) == NULL || (resp = TS_RESP_create_response(ctx, in)) == NULL)
        throwx(env, E_TS, "the time-stamp response was not made");
    else
        r = DER(i2d_TS_RESP, resp, E_TS, "the time-stamp response was not encoded");
end:
    BIO_free(in);
    OPENSSL_free(b);
    TS_RESP_free(resp);
    TS_RESP_CTX_free(ctx);
    X509_free(cert);
    EVP_PKEY_free(pkey);
    return r;
}

JNIEXPORT jlong FN(ExtractStatus)(JNIEnv *env, jobject self, jbyteArray der)
{
    TS_RESP *resp;
    jlong s;
    if (!ready(env) || (resp = D2I(TS_RESP, der, E_TS, "the time-stamp response does not parse")) == NULL)
        return -1;
    s = ASN1_INTEGER_get(TS_STATUS_INFO_get0_status(TS_RESP_get_status_info(resp)));
    TS_RESP_free(resp);
    return s;
}

JNIEXPORT jbyteArray FN(ExtractTimestampToken)(JNIEnv *env, jobject self, jbyteArray der)
{
    TS_RESP *resp;
    jbyteArray r = NULL;
    if (!ready(env) || (resp = D2I(TS_RESP, der, E_TS, "the time-stamp response does not parse")) == NULL)
        return NULL;
    if (TS_RESP_get_token(resp) == NULL)
        throwx(env, E_TS, "the time-stamp response has no token (it was rejected)");
    else
        r = DER(i2d_PKCS7, TS_RESP_get_token(resp), E_TS, "the token was not encoded");
    TS_RESP_free(resp);
    return r;
}

static TS_TST_INFO *tst_info(JNIEnv *env, jbyteArray token)
{
    PKCS7 *p7 = D2I(PKCS7, token, E_TS, "the time-stamp token does not parse");
    TS_TST_INFO *info = p7 ? PKCS7_to_TS_TST_INFO(p7) : NULL;
    if (p7 != NULL && info == NULL)
        throwx(env, E_TS, "the token holds no TSTInfo");
    PKCS7_free(p7);
    return info;
}

JNIEXPORT jlong FN(ExtractSerialNumber)(JNIEnv *env, jobject self, jbyteArray token)
{
    TS_TST_INFO *info;
    int64_t v = -1;
    if (!ready(env) || (info = tst_info(env, token)) == NULL)
        return -1;
    if (!ASN1_INTEGER_get_int64(&v, TS_TST_INFO_get_serial(info)))
        throwx(env, E_TS, "the serial number does not fit a long");
    TS_TST_INFO_free(info);
    return v;
}

/* The time of the token in whole seconds, UTC, such as 20250101120000Z (fractions of a second dropped). */
JNIEXPORT jbyteArray FN(ExtractTimestamp)(JNIEnv *env, jobject self, jbyteArray token)
{
    TS_TST_INFO *info;
    struct tm tm;
    char s[16];
    jbyteArray r = NULL;
    if (!ready(env) || (info = tst_info(env, token)) == NULL)
        return NULL;
    if (!ASN1_TIME_to_tm(TS_TST_INFO_get_time(info), &tm))
        throwx(env, E_TS, "the time of the token does not parse");
    else
        r = new_bytes(env, (unsigned char *)s, (int)strftime(s, sizeof s, "%Y%m%d%H%M%SZ", &tm));
    TS_TST_INFO_free(info);
    return r;
}

/* Adds a time-stamp token to the first signer of a CMS signature as the unsigned attribute 1.2.840.113549.1.9.16.2.14. */
JNIEXPORT jbyteArray FN(AddTimestampToSignature)(JNIEnv *env, jobject self, jbyteArray p7der, jbyteArray tsder)
{
    CMS_ContentInfo *cms;
    PKCS7 *token;
    STACK_OF(CMS_SignerInfo) *sis;
    unsigned char *t;
    int tlen;
    jbyteArray r = NULL;

    if (!ready(env) || (cms = D2I(CMS_ContentInfo, p7der, E_CMS, "the signature does not parse")) == NULL)
        return NULL;
    if ((token = D2I(PKCS7, tsder, E_TS, "the time-stamp token does not parse")) != NULL) {
        t = get_bytes(env, tsder, &tlen);
        sis = CMS_get0_SignerInfos(cms);
        if (sk_CMS_SignerInfo_num(sis) < 1)
            throwx(env, E_CMS, "the signature has no signer");
        else if (tlen <= 0 || !CMS_unsigned_add1_attr_by_NID(sk_CMS_SignerInfo_value(sis, 0), NID_id_smime_aa_timeStampToken, V_ASN1_SEQUENCE, t, tlen))
            throwx(env, E_CMS, "the time-stamp token was not added");
        else
            r = DER(i2d_CMS_ContentInfo, cms, E_CMS, "the signature was not encoded");
        OPENSSL_free(t);
        PKCS7_free(token);
    }
    CMS_ContentInfo_free(cms);
    return r;
}

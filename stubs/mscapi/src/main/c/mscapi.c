/*
 * Stand-in for the MS CAPI JNI library mscapi64.dll and the CryptoAPI GOST provider behind it: the natives
 * that ru.bravanor.cryptoservice.mscapi.MSCapi calls, doing real GOST through OpenSSL's GOST engine
 * (stubs/gost/gost.c). Key containers (name, password, key pair, certificate), a private certificate
 * store and the provider list live in memory until the process ends. Public keys travel as PUBLICKEYBLOBs,
 * session keys as SIMPLEBLOBs (CryptoPro key wrap), signatures as the reverse of s||r.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include "gost.h"

#define FN(name) JNICALL Java_ru_bravanor_cryptoservice_mscapi_MSCapi_##name
#define NTE_BAD_UID 0x80090001
#define NTE_BAD_HASH 0x80090002
#define NTE_BAD_DATA 0x80090005
#define NTE_BAD_ALGID 0x80090008
#define NTE_EXISTS 0x8009000F
#define NTE_BAD_PUBLIC_KEY 0x80090015
#define NTE_BAD_KEYSET 0x80090016
#define NTE_KEYSET_NOT_DEF 0x80090019
#define NTE_FAIL 0x80090020
#define CRYPT_E_NOT_FOUND 0x80092004
#define SCARD_W_WRONG_CHV 0x8010006B
#define SCARD_E_NO_SUCH_CERTIFICATE 0x8010002C
#define CALG_GR3411 32798
#define CALG_PRO_EXPORT 26143
#define PARAM_OID "1.2.643.2.2.31.1"
#define GOST_OID "1.2.643.2.2.19"
#define PROV 1 /* the one provider context handle */

/* PUBLICKEYBLOB up to the raw key: type, version, CALG_GR3410EL, "MAG1", 512 bits, SEQ {XchA, 34.11 CryptoPro}. */
static const unsigned char PKB[36] = { 6, 0x20, 0, 0, 0x23, 0x2e, 0, 0, 'M', 'A', 'G', '1', 0, 2, 0, 0, 0x30, 0x12,
    6, 7, 0x2a, 0x85, 3, 2, 2, 0x24, 0, 6, 7, 0x2a, 0x85, 3, 2, 2, 0x1e, 1 };
/* SIMPLEBLOB head (type, version, CALG_G28147, G28147_MAGIC, CALG_G28147) and tail SEQ {1.2.643.2.2.31.1}. */
static const unsigned char SBH[16] = { 1, 0x20, 0, 0, 0x1e, 0x66, 0, 0, 0xfd, 0x51, 0x4a, 0x37, 0x1e, 0x66, 0, 0 };
static const unsigned char SBT[11] = { 0x30, 9, 6, 7, 0x2a, 0x85, 3, 2, 2, 0x1f, 1 };
#define SBLEN (16 + 8 + 36 + 11)

typedef struct cont { char *name; unsigned char *pass; int plen; EVP_PKEY *key; unsigned char *cert; int clen; struct cont *next; } cont;
typedef struct scert { unsigned char *der; int len; cont *c; struct scert *next; } scert;
static cont *conts;
static scert *store;
/* The provider list: one GOST provider, which keeps all the containers. */
static const struct { int type; const char *name; } provs[] = { { 75, "GOST R 34.10-2001 CSP (stand-in on the OpenSSL GOST engine)" } };
static int cur;

static void *fail(JNIEnv *env, int code, const char *msg)
{
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass c = (*env)->FindClass(env, "ru/bravanor/cryptoservice/JNIException");
    jobject x = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V"), code, (*env)->NewStringUTF(env, msg));
    if (x) (*env)->Throw(env, x);
    return NULL;
}

static jbyteArray bytes(JNIEnv *env, const void *p, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, n, p);
    return a;
}

/* A malloc'ed copy of a Java byte array (null gives an empty one). */
static unsigned char *get(JNIEnv *env, jbyteArray a, int *n)
{
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    unsigned char *p = malloc(*n + 1);
    if (a) (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *)p);
    return p;
}

static jobject box(JNIEnv *env, const char *cls, const char *sig, jlong v)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", sig);
    return sig[1] == 'J' ? (*env)->CallStaticObjectMethod(env, c, m, v) : (*env)->CallStaticObjectMethod(env, c, m, (jint)v);
}

static jobjectArray array(JNIEnv *env, const char *cls, int n)
{
    return (*env)->NewObjectArray(env, n, (*env)->FindClass(env, cls), NULL);
}

static cont *find(JNIEnv *env, jstring js)
{
    char msg[300];
    cont *c;
    if (!js) return fail(env, NTE_BAD_KEYSET, "no key container name");
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    for (c = conts; c && strcmp(c->name, s); c = c->next);
    if (!c) snprintf(msg, sizeof msg, "no key container %.200s", s);
    (*env)->ReleaseStringUTFChars(env, js, s);
    return c ? c : fail(env, NTE_BAD_KEYSET, msg);
}

static int passok(JNIEnv *env, cont *c, jbyteArray pass)
{
    int n;
    unsigned char *p = get(env, pass, &n);
    int ok = n == c->plen && !CRYPTO_memcmp(p, c->pass, n);
    OPENSSL_clear_free(p, n + 1);
    if (!ok) fail(env, SCARD_W_WRONG_CHV, "wrong password");
    return ok;
}

static int alg(JNIEnv *env, jint id)
{
    if (id != CALG_GR3411) fail(env, NTE_BAD_ALGID, "unknown hash algorithm id");
    return id == CALG_GR3411;
}

static int hashof(JNIEnv *env, jbyteArray data, unsigned char h[32])
{
    int n;
    unsigned char *p = get(env, data, &n);
    int ok = gost_hash(p, n, h);
    free(p);
    if (!ok) fail(env, NTE_FAIL, "hashing failed");
    return ok;
}

static jbyteArray pubblob(JNIEnv *env, EVP_PKEY *k)
{
    unsigned char b[100];
    memcpy(b, PKB, 36);
    return gost_pub_raw(k, b + 36) ? bytes(env, b, 100) : fail(env, NTE_FAIL, "no public key");
}

static EVP_PKEY *blobpub(JNIEnv *env, jbyteArray blob)
{
    int n;
    unsigned char *b = get(env, blob, &n);
    EVP_PKEY *k = n == 100 && !memcmp(b, PKB, 36) ? gost_pub_from_raw(b + 36) : NULL;
    free(b);
    return k ? k : fail(env, NTE_BAD_PUBLIC_KEY, "not a GOST R 34.10-2001 XchA public key blob");
}

/* The raw public key of a DER certificate. */
static int certkey(JNIEnv *env, const unsigned char *der, int len, unsigned char raw[64])
{
    X509 *x = d2i_X509(NULL, &der, len);
    const ASN1_BIT_STRING *b = x ? X509_get0_pubkey_bitstr(x) : NULL;
    int ok = b && ASN1_STRING_length(b) >= 64;
    if (ok) memcpy(raw, ASN1_STRING_get0_data(b) + ASN1_STRING_length(b) - 64, 64);
    X509_free(x);
    if (!ok) fail(env, NTE_BAD_DATA, "not a GOST certificate");
    return ok;
}

static int haskey(cont *c, const unsigned char raw[64])
{
    unsigned char k[64];
    return gost_pub_raw(c->key, k) && !memcmp(k, raw, 64);
}

/* The certificate's DER (malloc'ed) when its key is the container's. */
static unsigned char *certfor(JNIEnv *env, cont *c, jbyteArray x509, int *n)
{
    unsigned char raw[64], *der = get(env, x509, n);
    if (certkey(env, der, *n, raw) && haskey(c, raw)) return der;
    free(der);
    return fail(env, NTE_BAD_PUBLIC_KEY, "the certificate is not of the container's key");
}

static jbyteArray sign(JNIEnv *env, cont *c, jbyteArray pass, const unsigned char h[32])
{
    unsigned char s[64], r[64];
    if (!c || !passok(env, c, pass)) return NULL;
    if (!gost_sign(c->key, h, s)) return fail(env, NTE_FAIL, "signing failed");
    for (int i = 0; i < 64; i++) r[i] = s[63 - i];
    return bytes(env, r, 64);
}

static jboolean verify(JNIEnv *env, jbyteArray blob, const unsigned char h[32], jbyteArray sig)
{
    int n, ok = 0;
    unsigned char r[64], *s = get(env, sig, &n);
    EVP_PKEY *k = blobpub(env, blob);
    if (k && n == 64) {
        for (int i = 0; i < 64; i++) r[i] = s[63 - i];
        ok = gost_verify(k, h, r);
    }
    EVP_PKEY_free(k);
    free(s);
    return ok;
}

static int hasharg(JNIEnv *env, jbyteArray hash, unsigned char h[32])
{
    if (!hash || (*env)->GetArrayLength(env, hash) != 32) { fail(env, NTE_BAD_HASH, "a GOST R 34.11-94 hash has 32 bytes"); return 0; }
    (*env)->GetByteArrayRegion(env, hash, 0, 32, (jbyte *)h);
    return 1;
}

static jobjectArray provrow(JNIEnv *env, int i)
{
    char t[16];
    jobjectArray r = array(env, "java/lang/Object", 2);
    snprintf(t, sizeof t, "%d", provs[i].type);
    (*env)->SetObjectArrayElement(env, r, 0, (*env)->NewStringUTF(env, t));
    (*env)->SetObjectArrayElement(env, r, 1, (*env)->NewStringUTF(env, provs[i].name));
    return r;
}

JNIEXPORT jobjectArray FN(Initialize)(JNIEnv *env, jclass cls, jboolean multiplyCSP, jint algId)
{
    if (!gost_init()) return fail(env, NTE_KEYSET_NOT_DEF, "the OpenSSL GOST engine cannot be loaded");
    cur = 0;
    return provrow(env, cur);
}

JNIEXPORT jint FN(GetVersion)(JNIEnv *env, jclass cls)
{
    return (jint)OpenSSL_version_num();
}

JNIEXPORT jobjectArray FN(GetProviders)(JNIEnv *env, jclass cls)
{
    int n = sizeof provs / sizeof *provs;
    jobjectArray r = array(env, "java/lang/Object", n);
    for (int i = 0; r && i < n; i++) (*env)->SetObjectArrayElement(env, r, i, provrow(env, i));
    return r;
}

JNIEXPORT void FN(SetProvider)(JNIEnv *env, jclass cls, jstring type, jstring name)
{
    const char *t = type ? (*env)->GetStringUTFChars(env, type, NULL) : NULL, *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    int i, n = sizeof provs / sizeof *provs;
    for (i = 0; t && s && i < n && (atoi(t) != provs[i].type || strcmp(s, provs[i].name)); i++);
    if (t) (*env)->ReleaseStringUTFChars(env, type, t);
    if (s) (*env)->ReleaseStringUTFChars(env, name, s);
    if (t && s && i < n) cur = i; else fail(env, NTE_KEYSET_NOT_DEF, "no such provider");
}

JNIEXPORT jstring FN(GetCSPName)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, provs[cur].name);
}

JNIEXPORT jint FN(GetCSPType)(JNIEnv *env, jclass cls)
{
    return provs[cur].type;
}

JNIEXPORT jstring FN(GetCSPVersion)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, OpenSSL_version(OPENSSL_VERSION_STRING));
}

JNIEXPORT jbyteArray FN(CreateKey)(JNIEnv *env, jclass cls, jstring name, jbyteArray pass)
{
    const char *s;
    cont *c;
    if (!name) return fail(env, NTE_BAD_KEYSET, "no key container name");
    s = (*env)->GetStringUTFChars(env, name, NULL);
    for (c = conts; c && strcmp(c->name, s); c = c->next);
    if (c) { (*env)->ReleaseStringUTFChars(env, name, s); return fail(env, NTE_EXISTS, "the key container exists"); }
    c = calloc(1, sizeof *c);
    c->name = strdup(s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    c->pass = get(env, pass, &c->plen);
    if (!(c->key = gost_keygen())) { free(c->name); free(c->pass); free(c); return fail(env, NTE_FAIL, "key generation failed"); }
    c->next = conts;
    conts = c;
    return pubblob(env, c->key);
}

JNIEXPORT jbyteArray FN(ExportPubKey)(JNIEnv *env, jclass cls, jstring name)
{
    cont *c = find(env, name);
    return c ? pubblob(env, c->key) : NULL;
}

JNIEXPORT jbyteArray FN(ExportCert)(JNIEnv *env, jclass cls, jstring name)
{
    cont *c = find(env, name);
    if (c && !c->cert) return fail(env, SCARD_E_NO_SUCH_CERTIFICATE, "no certificate in the key container");
    return c ? bytes(env, c->cert, c->clen) : NULL;
}

JNIEXPORT void FN(ImportCert__Ljava_lang_String_2_3B_3B)(JNIEnv *env, jclass cls, jstring name, jbyteArray x509, jbyteArray pass)
{
    int n;
    cont *c = find(env, name);
    unsigned char *der = c && passok(env, c, pass) ? certfor(env, c, x509, &n) : NULL;
    if (!der) return;
    free(c->cert);
    c->cert = der;
    c->clen = n;
}

JNIEXPORT jobjectArray FN(GetKeyContainers)(JNIEnv *env, jclass cls)
{
    int n = 0;
    for (cont *c = conts; c; c = c->next) n++;
    jobjectArray r = array(env, "java/lang/Object", n);
    n = 0;
    for (cont *c = conts; r && c; c = c->next) (*env)->SetObjectArrayElement(env, r, n++, (*env)->NewStringUTF(env, c->name));
    return r;
}

JNIEXPORT jobjectArray FN(GetCertsFromPrivateStore)(JNIEnv *env, jclass cls)
{
    int n = 0;
    for (scert *s = store; s; s = s->next) n++;
    jobjectArray r = array(env, "java/lang/Object", n);
    n = 0;
    for (scert *s = store; r && s; s = s->next) (*env)->SetObjectArrayElement(env, r, n++, bytes(env, s->der, s->len));
    return r;
}

static scert *stored(const unsigned char *der, int n)
{
    scert *s;
    for (s = store; s && (s->len != n || memcmp(s->der, der, n)); s = s->next);
    return s;
}

JNIEXPORT void FN(SetCertToPrivateStore)(JNIEnv *env, jclass cls, jstring name, jbyteArray x509)
{
    int n;
    cont *c = find(env, name);
    unsigned char *der = c ? certfor(env, c, x509, &n) : NULL;
    scert *s = der ? stored(der, n) : NULL;
    if (!der) return;
    if (s) { free(der); s->c = c; return; }
    s = malloc(sizeof *s);
    *s = (scert){ der, n, c, store };
    store = s;
}

JNIEXPORT jobjectArray FN(GetProvInfoFromCert)(JNIEnv *env, jclass cls, jbyteArray x509)
{
    int n;
    unsigned char *der = get(env, x509, &n);
    scert *s = stored(der, n);
    free(der);
    if (!s) return fail(env, CRYPT_E_NOT_FOUND, "the certificate is not in the private store");
    jobjectArray r = array(env, "java/lang/Object", 3);
    (*env)->SetObjectArrayElement(env, r, 0, (*env)->NewStringUTF(env, s->c->name));
    (*env)->SetObjectArrayElement(env, r, 1, (*env)->NewStringUTF(env, provs[0].name));
    (*env)->SetObjectArrayElement(env, r, 2, box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", provs[0].type));
    return r;
}

JNIEXPORT jlong FN(GetProviderContext)(JNIEnv *env, jclass cls, jstring name, jint flags)
{
    const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    int ok = !s || !strcmp(s, provs[cur].name);
    if (s) (*env)->ReleaseStringUTFChars(env, name, s);
    if (!ok) fail(env, NTE_KEYSET_NOT_DEF, "no such provider");
    return ok ? PROV : 0;
}

JNIEXPORT void FN(ReleaseProviderContext)(JNIEnv *env, jclass cls, jlong h)
{
    if (h != PROV) fail(env, NTE_BAD_UID, "not a provider context");
}

JNIEXPORT jlong FN(GetHash3411Context__J)(JNIEnv *env, jclass cls, jlong hProv)
{
    EVP_MD_CTX *x;
    if (hProv != PROV) return (jlong)(intptr_t)fail(env, NTE_BAD_UID, "not a provider context");
    if ((x = EVP_MD_CTX_new()) && EVP_DigestInit_ex(x, EVP_get_digestbynid(NID_id_GostR3411_94), NULL)) return (jlong)(intptr_t)x;
    EVP_MD_CTX_free(x);
    return (jlong)(intptr_t)fail(env, NTE_FAIL, "no GOST R 34.11-94 digest");
}

JNIEXPORT jlong FN(GetHash3411Context__JI)(JNIEnv *env, jclass cls, jlong hProv, jint algId)
{
    return alg(env, algId) ? Java_ru_bravanor_cryptoservice_mscapi_MSCapi_GetHash3411Context__J(env, cls, hProv) : 0;
}

JNIEXPORT void FN(ReleaseHashContext)(JNIEnv *env, jclass cls, jlong h)
{
    EVP_MD_CTX_free((EVP_MD_CTX *)(intptr_t)h);
}

JNIEXPORT jbyteArray FN(Hash3411__J_3BZ)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jboolean isLast)
{
    int n;
    unsigned char md[32], *p;
    EVP_MD_CTX *x = (EVP_MD_CTX *)(intptr_t)h;
    if (!x) return fail(env, NTE_BAD_UID, "not a hash context");
    p = get(env, data, &n);
    int ok = EVP_DigestUpdate(x, p, n) && (!isLast || EVP_DigestFinal_ex(x, md, NULL));
    free(p);
    if (!ok) return fail(env, NTE_FAIL, "hashing failed");
    return isLast ? bytes(env, md, 32) : NULL;
}

JNIEXPORT jbyteArray FN(Hash3411___3B)(JNIEnv *env, jclass cls, jbyteArray data)
{
    unsigned char h[32];
    return hashof(env, data, h) ? bytes(env, h, 32) : NULL;
}

JNIEXPORT jbyteArray FN(Hash3411___3BI)(JNIEnv *env, jclass cls, jbyteArray data, jint algId)
{
    return alg(env, algId) ? Java_ru_bravanor_cryptoservice_mscapi_MSCapi_Hash3411___3B(env, cls, data) : NULL;
}

JNIEXPORT jbyteArray FN(SignData__Ljava_lang_String_2_3B_3B)(JNIEnv *env, jclass cls, jstring name, jbyteArray data, jbyteArray pass)
{
    unsigned char h[32];
    cont *c = find(env, name);
    return c && hashof(env, data, h) ? sign(env, c, pass, h) : NULL;
}

JNIEXPORT jbyteArray FN(SignData___3B_3B_3BI)(JNIEnv *env, jclass cls, jbyteArray x509, jbyteArray data, jbyteArray pass, jint algId)
{
    int n;
    unsigned char h[32], raw[64], *der = get(env, x509, &n);
    cont *c = NULL;
    if (alg(env, algId) && certkey(env, der, n, raw))
        for (c = conts; c && !haskey(c, raw); c = c->next);
    free(der);
    if (!c) return fail(env, CRYPT_E_NOT_FOUND, "no key container for the certificate");
    return hashof(env, data, h) ? sign(env, c, pass, h) : NULL;
}

JNIEXPORT jbyteArray FN(SignHash__Ljava_lang_String_2_3B_3B)(JNIEnv *env, jclass cls, jstring name, jbyteArray pass, jbyteArray hash)
{
    unsigned char h[32];
    cont *c = find(env, name);
    return c && hasharg(env, hash, h) ? sign(env, c, pass, h) : NULL;
}

JNIEXPORT jbyteArray FN(SignHash__Ljava_lang_String_2_3B_3BI)(JNIEnv *env, jclass cls, jstring name, jbyteArray pass, jbyteArray hash, jint algId)
{
    return alg(env, algId) ? Java_ru_bravanor_cryptoservice_mscapi_MSCapi_SignHash__Ljava_lang_String_2_3B_3B(env, cls, name, pass, hash) : NULL;
}

JNIEXPORT jboolean FN(VerifySign___3B_3B_3B)(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray sig, jbyteArray blob)
{
    unsigned char h[32];
    return hashof(env, data, h) && verify(env, blob, h, sig);
}

JNIEXPORT jboolean FN(VerifySign___3B_3B_3BI)(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray sig, jbyteArray blob, jint algId)
{
    return alg(env, algId) && Java_ru_bravanor_cryptoservice_mscapi_MSCapi_VerifySign___3B_3B_3B(env, cls, data, sig, blob);
}

JNIEXPORT jboolean FN(VerifyHash___3B_3B_3B)(JNIEnv *env, jclass cls, jbyteArray blob, jbyteArray hash, jbyteArray sig)
{
    unsigned char h[32];
    return hasharg(env, hash, h) && verify(env, blob, h, sig);
}

JNIEXPORT jboolean FN(VerifyHash___3B_3B_3BI)(JNIEnv *env, jclass cls, jbyteArray blob, jbyteArray hash, jbyteArray sig, jint algId)
{
    return alg(env, algId) && Java_ru_bravanor_cryptoservice_mscapi_MSCapi_VerifyHash___3B_3B_3B(env, cls, blob, hash, sig);
}

/* The export algorithm and cipher parameters this provider does: CryptoPro key wrap, CryptoPro-A. */
static int params(JNIEnv *env, jint exportAlg, jstring oid)
{
    const char *s = oid ? (*env)->GetStringUTFChars(env, oid, NULL) : NULL;
    int ok = !s || !strcmp(s, PARAM_OID);
    if (s) (*env)->ReleaseStringUTFChars(env, oid, s);
    if (exportAlg != CALG_PRO_EXPORT) fail(env, NTE_BAD_ALGID, "unknown key export algorithm id");
    else if (!ok) fail(env, NTE_BAD_ALGID, "unsupported cipher parameters");
    return ok && exportAlg == CALG_PRO_EXPORT;
}

/* Object[6] {PublicKey[], IV, SIMPLEBLOB[], output, provider handle, key handle: a GOST 28147 CFB context}. */
static jobjectArray handler(JNIEnv *env, jobjectArray pubs, const unsigned char iv[8], jobjectArray sbs, const unsigned char cek[32], int enc)
{
    jobjectArray h = array(env, "java/lang/Object", 6);
    EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
    if (!x || !EVP_CipherInit_ex(x, EVP_get_cipherbyname("gost89"), NULL, cek, iv, enc)
        || EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_SET_SBOX, 0, PARAM_OID) <= 0 || EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_KEY_MESH, 1, NULL) <= 0) {
        EVP_CIPHER_CTX_free(x);
        return fail(env, NTE_FAIL, "no GOST 28147-89 cipher");
    }
    (*env)->SetObjectArrayElement(env, h, 0, pubs);
    (*env)->SetObjectArrayElement(env, h, 1, bytes(env, iv, 8));
    (*env)->SetObjectArrayElement(env, h, 2, sbs);
    (*env)->SetObjectArrayElement(env, h, 4, box(env, "java/lang/Long", "(J)Ljava/lang/Long;", PROV));
    (*env)->SetObjectArrayElement(env, h, 5, box(env, "java/lang/Long", "(J)Ljava/lang/Long;", (jlong)(intptr_t)x));
    return h;
}

static jobject pubkey(JNIEnv *env, jbyteArray blob)
{
    jclass c = (*env)->FindClass(env, "ru/bravanor/cryptoservice/PublicKey");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V"), blob, (*env)->NewStringUTF(env, GOST_OID));
}

JNIEXPORT jobjectArray FN(AcquireEncryptHandler)(JNIEnv *env, jclass cls, jstring alias, jobjectArray recips, jint exportAlg, jstring oid)
{
    unsigned char cek[32], iv[8], sb[SBLEN], kek[32];
    cont *c = alias ? find(env, alias) : NULL;
    if ((alias && !c) || !params(env, exportAlg, oid)) return NULL;
    if (!recips || !(*env)->GetArrayLength(env, recips)) return fail(env, NTE_BAD_DATA, "no recipients");
    int n = (*env)->GetArrayLength(env, recips);
    EVP_PKEY *snd = c ? c->key : gost_keygen();
    jbyteArray blob = snd ? pubblob(env, snd) : fail(env, NTE_FAIL, "key generation failed");
    jobjectArray pubs = array(env, "ru/bravanor/cryptoservice/PublicKey", n), sbs = array(env, "[B", n), h = NULL;
    RAND_bytes(cek, 32);
    RAND_bytes(iv, 8);
    memcpy(sb, SBH, 16);
    memcpy(sb + 60, SBT, 11);
    for (int i = 0; blob && i < n; i++) {
        EVP_PKEY *peer = blobpub(env, (*env)->GetObjectArrayElement(env, recips, i));
        int ok = peer && RAND_bytes(sb + 16, 8) > 0 && gost_vko(snd, peer, sb + 16, kek);
        EVP_PKEY_free(peer);
        if (!ok) { fail(env, NTE_BAD_PUBLIC_KEY, "key agreement failed"); break; }
        g28147_wrap(kek, sb + 16, cek, sb + 24);
        (*env)->SetObjectArrayElement(env, pubs, i, pubkey(env, blob));
        (*env)->SetObjectArrayElement(env, sbs, i, bytes(env, sb, SBLEN));
    }
    if (!(*env)->ExceptionCheck(env)) h = handler(env, pubs, iv, sbs, cek, 1);
    if (!c) EVP_PKEY_free(snd);
    OPENSSL_cleanse(cek, 32);
    OPENSSL_cleanse(kek, 32);
    return h;
}

JNIEXPORT jobjectArray FN(AcquireDecryptHandler__Ljava_lang_String_2_3B_3B_3BILjava_lang_String_2)(JNIEnv *env, jclass cls,
    jstring alias, jbyteArray pubBlob, jbyteArray iv, jbyteArray skb, jint exportAlg, jstring oid)
{
    int n;
    unsigned char kek[32], cek[32], v[8], *sb;
    cont *c = find(env, alias);
    EVP_PKEY *peer = c && params(env, exportAlg, oid) ? blobpub(env, pubBlob) : NULL;
    jobjectArray h = NULL;
    if (!peer) return NULL;
    sb = get(env, skb, &n);
    if (n != SBLEN || memcmp(sb, SBH, 16) || memcmp(sb + 60, SBT, 11) || !iv || (*env)->GetArrayLength(env, iv) != 8)
        fail(env, NTE_BAD_DATA, "not a GOST 28147-89 SIMPLEBLOB and IV");
    else if (!gost_vko(c->key, peer, sb + 16, kek) || !g28147_unwrap(kek, sb + 16, sb + 24, cek))
        fail(env, NTE_BAD_DATA, "the session key is not for this key");
    else {
        jobjectArray pubs = array(env, "ru/bravanor/cryptoservice/PublicKey", 1), sbs = array(env, "[B", 1);
        (*env)->SetObjectArrayElement(env, pubs, 0, pubkey(env, pubBlob));
        (*env)->SetObjectArrayElement(env, sbs, 0, skb);
        (*env)->GetByteArrayRegion(env, iv, 0, 8, (jbyte *)v);
        h = handler(env, pubs, v, sbs, cek, 0);
    }
    EVP_PKEY_free(peer);
    free(sb);
    OPENSSL_cleanse(cek, 32);
    OPENSSL_cleanse(kek, 32);
    return h;
}

static EVP_CIPHER_CTX *cipherof(JNIEnv *env, jobjectArray h)
{
    jobject k = h ? (*env)->GetObjectArrayElement(env, h, 5) : NULL;
    jlong x = k ? (*env)->CallLongMethod(env, k, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, k), "longValue", "()J")) : 0;
    return x ? (EVP_CIPHER_CTX *)(intptr_t)x : fail(env, NTE_BAD_UID, "not a live encrypt or decrypt handler");
}

JNIEXPORT void FN(EncryptData)(JNIEnv *env, jclass cls, jobjectArray h, jboolean isLast, jbyteArray data)
{
    int n, m = 0, f = 0;
    EVP_CIPHER_CTX *x = cipherof(env, h);
    if (!x) return;
    unsigned char *in = get(env, data, &n), *out = malloc(n + 16);
    if (EVP_CipherUpdate(x, out, &m, in, n) && (!isLast || EVP_CipherFinal_ex(x, out + m, &f)))
        (*env)->SetObjectArrayElement(env, h, 3, bytes(env, out, m + f));
    else
        fail(env, NTE_FAIL, "GOST 28147-89 failed");
    OPENSSL_clear_free(in, n + 1);
    OPENSSL_clear_free(out, n + 16);
}

JNIEXPORT void FN(DecryptData)(JNIEnv *env, jclass cls, jobjectArray h, jboolean isLast, jbyteArray data)
{
    Java_ru_bravanor_cryptoservice_mscapi_MSCapi_EncryptData(env, cls, h, isLast, data);
}

JNIEXPORT void FN(ReleaseHandler)(JNIEnv *env, jclass cls, jobjectArray h)
{
    EVP_CIPHER_CTX *x = cipherof(env, h);
    if (!x) return;
    EVP_CIPHER_CTX_free(x);
    (*env)->SetObjectArrayElement(env, h, 5, box(env, "java/lang/Long", "(J)Ljava/lang/Long;", 0));
}

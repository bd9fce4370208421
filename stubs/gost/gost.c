/*
 * Shared GOST helper of the two C stand-ins in stubs/ (stand-in for the GOST algorithms of the MS CAPI
 * GOST provider and of a PKCS#11 GOST token): the curve, the hash and VKO come from OpenSSL's GOST
 * engine; GOST 28147-89 (ECB, MAC with an IV, CryptoPro key diversification and wrap, RFC 4357)
 * is written here on the CryptoPro-A S-box (1.2.643.2.2.31.1).
 */
#include <string.h>
#include <openssl/engine.h>
#include <openssl/err.h>
#include <openssl/x509.h>
#include "gost.h"

static ENGINE *eng;

int gost_init(void)
{
    if (eng) return 1;
    ENGINE_load_builtin_engines();
    ENGINE *e = ENGINE_by_id("gost");
    if (!e) return 0;
    if (!ENGINE_init(e) || !ENGINE_set_default(e, ENGINE_METHOD_ALL)) { ENGINE_free(e); return 0; }
    eng = e;
    return 1;
}

EVP_PKEY *gost_keygen(void)
{
    EVP_PKEY *key = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_id(NID_id_GostR3410_2001, eng);
    if (ctx && EVP_PKEY_keygen_init(ctx) > 0 && EVP_PKEY_CTX_ctrl_str(ctx, "paramset", "XA") > 0)
        EVP_PKEY_keygen(ctx, &key);
    EVP_PKEY_CTX_free(ctx);
    return key;
}

/* DER of a SubjectPublicKeyInfo and of a PrivateKeyInfo of an XchA key, up to the raw key bytes. */
static const unsigned char SPKI[] = { 0x30, 0x63, 0x30, 0x1c, 0x06, 0x06, 0x2a, 0x85, 0x03, 0x02, 0x02, 0x13,
    0x30, 0x12, 0x06, 0x07, 0x2a, 0x85, 0x03, 0x02, 0x02, 0x24, 0x00, 0x06, 0x07, 0x2a, 0x85, 0x03, 0x02, 0x02,
    0x1e, 0x01, 0x03, 0x43, 0x00, 0x04, 0x40 };
static const unsigned char P8[] = { 0x30, 0x43, 0x02, 0x01, 0x00, 0x30, 0x1c, 0x06, 0x06, 0x2a, 0x85, 0x03,
    0x02, 0x02, 0x13, 0x30, 0x12, 0x06, 0x07, 0x2a, 0x85, 0x03, 0x02, 0x02, 0x24, 0x00, 0x06, 0x07, 0x2a, 0x85,
    0x03, 0x02, 0x02, 0x1e, 0x01, 0x04, 0x20 };

/* The last n bytes of a DER encoding: the raw key at its end. */
static int der_tail(unsigned char *der, int len, unsigned char *raw, int n)
{
    int ok = len >= n;
    if (ok) memcpy(raw, der + len - n, n);
    OPENSSL_free(der);
    return ok;
}

int gost_pub_raw(EVP_PKEY *key, unsigned char raw[64])
{
    unsigned char *der = NULL;
    int len = i2d_PUBKEY(key, &der);
    return len > 0 && der_tail(der, len, raw, 64);
}

EVP_PKEY *gost_pub_from_raw(const unsigned char raw[64])
{
    unsigned char der[sizeof(SPKI) + 64];
    const unsigned char *p = der;
    memcpy(der, SPKI, sizeof(SPKI));
    memcpy(der + sizeof(SPKI), raw, 64);
    return d2i_PUBKEY(NULL, &p, sizeof(der));
}

int gost_priv_raw(EVP_PKEY *key, unsigned char raw[32])
{
    PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(key);
    unsigned char *der = NULL;
    int len = p8 ? i2d_PKCS8_PRIV_KEY_INFO(p8, &der) : 0;
    PKCS8_PRIV_KEY_INFO_free(p8);
    return len > 0 && der_tail(der, len, raw, 32);
}

EVP_PKEY *gost_priv_from_raw(const unsigned char raw[32])
{
    unsigned char der[sizeof(P8) + 32];
    const unsigned char *p = der;
    memcpy(der, P8, sizeof(P8));
    memcpy(der + sizeof(P8), raw, 32);
    PKCS8_PRIV_KEY_INFO *p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, sizeof(der));
    EVP_PKEY *key = p8 ? EVP_PKCS82PKEY(p8) : NULL;
    PKCS8_PRIV_KEY_INFO_free(p8);
    if (key) ERR_clear_error(); /* the decoders' miss before the engine's legacy decoding */
    return key;
}

int gost_hash(const unsigned char *data, size_t len, unsigned char out[32])
{
    unsigned int n = 32;
    return EVP_Digest(data, len, out, &n, EVP_get_digestbynid(NID_id_GostR3411_94), NULL);
}

int gost_sign(EVP_PKEY *key, const unsigned char hash[32], unsigned char sig[64])
{
    size_t n = 64;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
    int ok = ctx && EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_sign(ctx, sig, &n, hash, 32) > 0 && n == 64;
    EVP_PKEY_CTX_free(ctx);
    return ok;
}

int gost_verify(EVP_PKEY *pub, const unsigned char hash[32], const unsigned char sig[64])
{
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(pub, NULL);
    int ok = ctx && EVP_PKEY_verify_init(ctx) > 0 && EVP_PKEY_verify(ctx, sig, 64, hash, 32) == 1;
    EVP_PKEY_CTX_free(ctx);
    if (!ok) ERR_clear_error(); /* a mismatch is an answer, not an error */
    return ok;
}

int gost_vko(EVP_PKEY *priv, EVP_PKEY *peer, const unsigned char ukm[8], unsigned char kek[32])
{
    size_t n = 32;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(priv, NULL);
    int ok = ctx && EVP_PKEY_derive_init(ctx) > 0
        && EVP_PKEY_CTX_ctrl(ctx, -1, -1, EVP_PKEY_CTRL_SET_IV, 8, (void *)ukm) > 0
        && EVP_PKEY_derive_set_peer(ctx, peer) > 0 && EVP_PKEY_derive(ctx, kek, &n) > 0 && n == 32;
    EVP_PKEY_CTX_free(ctx);
    return ok;
}

/* GOST 28147-89 proper. S-box rows for nibbles 7 down to 0 (K8..K1), CryptoPro-A. */
static const unsigned char SBOX[8][16] = {
    {11, 10, 15, 5, 0, 12, 14, 8, 6, 2, 3, 9, 1, 7, 13, 4}, {1, 13, 2, 9, 7, 10, 6, 0, 8, 12, 4, 5, 15, 3, 11, 14},
    {3, 10, 13, 12, 1, 2, 0, 11, 7, 5, 9, 4, 8, 15, 14, 6}, {11, 5, 1, 9, 8, 13, 15, 0, 14, 4, 2, 3, 12, 7, 10, 6},
    {14, 7, 10, 12, 13, 1, 3, 9, 0, 2, 11, 4, 15, 8, 5, 6}, {14, 4, 6, 2, 11, 3, 13, 8, 12, 15, 5, 10, 0, 7, 1, 9},
    {3, 7, 14, 9, 8, 10, 15, 0, 5, 2, 6, 12, 11, 4, 13, 1}, {9, 6, 3, 2, 8, 11, 1, 7, 10, 4, 14, 15, 12, 0, 13, 5} };
static uint32_t ld(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static void st(unsigned char *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

static uint32_t f(uint32_t x)
{
    uint32_t y = 0;
    for (int i = 0; i < 8; i++) y |= (uint32_t)SBOX[7 - i][x >> 4 * i & 15] << 4 * i;
    return y << 11 | y >> 21;
}

/* One block with 32 rounds (k0..7 x3, k7..0; reversed to decrypt) or the 16 MAC rounds. */
static void block(const unsigned char key[32], const unsigned char in[8], unsigned char out[8], int mode)
{
    static const unsigned char ENC[32] = { 0,1,2,3,4,5,6,7, 0,1,2,3,4,5,6,7, 0,1,2,3,4,5,6,7, 7,6,5,4,3,2,1,0 };
    uint32_t n1 = ld(in), n2 = ld(in + 4), t;
    int rounds = mode == 2 ? 16 : 32;
    for (int i = 0; i < rounds; i++) {
        t = n2 ^ f(n1 + ld(key + 4 * ENC[mode == 0 ? 31 - i : i]));
        n2 = n1; n1 = t;
    }
    if (mode == 2) { st(out, n1); st(out + 4, n2); } else { st(out, n2); st(out + 4, n1); }
}

void g28147_ecb(const unsigned char key[32], const unsigned char *in, unsigned char *out, size_t len, int enc)
{
    for (size_t i = 0; i + 8 <= len; i += 8) block(key, in + i, out + i, enc);
}

void g28147_mac(const unsigned char key[32], const unsigned char iv[8], const unsigned char *in, size_t len, unsigned char mac[4])
{
    unsigned char b[8], s[8];
    memcpy(s, iv, 8);
    for (size_t i = 0; i < len || i == 8; i += 8) { /* a last short block zero-padded; one block takes a zero block */
        memset(b, 0, 8);
        if (i < len) memcpy(b, in + i, len - i < 8 ? len - i : 8);
        for (int j = 0; j < 8; j++) s[j] ^= b[j];
        block(key, s, s, 2);
    }
    memcpy(mac, s, 4);
}

void g28147_diversify(const unsigned char kek[32], const unsigned char ukm[8], unsigned char out[32])
{
    unsigned char s[8], k[32];
    memcpy(out, kek, 32);
    for (int i = 0; i < 8; i++) {
        uint32_t s1 = 0, s2 = 0;
        for (int j = 0; j < 8; j++)
            if (ukm[i] >> j & 1) s1 += ld(out + 4 * j); else s2 += ld(out + 4 * j);
        st(s, s1); st(s + 4, s2);
        memcpy(k, out, 32);
        for (int j = 0; j < 32; j += 8) { /* CFB over the key itself, keyed by it */
            unsigned char g[8];
            block(k, s, g, 1);
            for (int m = 0; m < 8; m++) s[m] = out[j + m] ^= g[m];
        }
    }
}

void g28147_wrap(const unsigned char kek[32], const unsigned char ukm[8], const unsigned char cek[32], unsigned char out[36])
{
    unsigned char k[32];
    g28147_diversify(kek, ukm, k);
    g28147_ecb(k, cek, out, 32, 1);
    g28147_mac(k, ukm, cek, 32, out + 32);
    OPENSSL_cleanse(k, 32);
}

int g28147_unwrap(const unsigned char kek[32], const unsigned char ukm[8], const unsigned char in[36], unsigned char cek[32])
{
    unsigned char k[32], mac[4];
    g28147_diversify(kek, ukm, k);
    g28147_ecb(k, in, cek, 32, 0);
    g28147_mac(k, ukm, cek, 32, mac);
    OPENSSL_cleanse(k, 32);
    return CRYPTO_memcmp(mac, in + 32, 4) == 0;
}

/*
 * Shared GOST helper of the two C stand-ins in stubs/ (MS CAPI library and PKCS#11 token).
 * The GOST engine of OpenSSL does the curve, the hash and VKO; what it does not export, GOST 28147-89
 * ECB, its MAC with an IV and the CryptoPro key wrap (RFC 4357), is written here, on the
 * CryptoPro-A S-box (1.2.643.2.2.31.1).
 */
#ifndef STUBS_GOST_H
#define STUBS_GOST_H

#include <stddef.h>
#include <openssl/evp.h>

/* Loads and initialises OpenSSL's GOST engine once; 0 on failure. */
int gost_init(void);

/* A new GOST R 34.10-2001 key pair, parameter set CryptoPro-XchA (1.2.643.2.2.36.0). */
EVP_PKEY *gost_keygen(void);

/* The raw public key: 64 bytes, x then y, little-endian, as inside a certificate's OCTET STRING. */
int gost_pub_raw(EVP_PKEY *key, unsigned char raw[64]);

/* A public key from its 64 raw bytes (XchA parameters). */
EVP_PKEY *gost_pub_from_raw(const unsigned char raw[64]);

/* The 32-byte private key, little-endian, and a key pair from it (XchA parameters). */
int gost_priv_raw(EVP_PKEY *key, unsigned char raw[32]);
EVP_PKEY *gost_priv_from_raw(const unsigned char raw[32]);

/* GOST R 34.11-94 with CryptoPro parameters. */
int gost_hash(const unsigned char *data, size_t len, unsigned char out[32]);

/* Signature of a 32-byte hash, s||r big-endian (64 bytes); verify gives 1 when it matches. */
int gost_sign(EVP_PKEY *key, const unsigned char hash[32], unsigned char sig[64]);
int gost_verify(EVP_PKEY *pub, const unsigned char hash[32], const unsigned char sig[64]);

/* VKO GOST R 34.10-2001: the 32-byte KEK of a private key, a peer's public key and an 8-byte UKM. */
int gost_vko(EVP_PKEY *priv, EVP_PKEY *peer, const unsigned char ukm[8], unsigned char kek[32]);

/* GOST 28147-89 ECB over len bytes (a multiple of 8); enc 1 encrypts, 0 decrypts. */
void g28147_ecb(const unsigned char key[32], const unsigned char *in, unsigned char *out, size_t len, int enc);

/* GOST 28147-89 MAC (imitovstavka) of len bytes with an 8-byte IV, 4 bytes out. */
void g28147_mac(const unsigned char key[32], const unsigned char iv[8], const unsigned char *in, size_t len, unsigned char mac[4]);

/* CryptoPro key diversification of a KEK by an 8-byte UKM (RFC 4357, 6.5). */
void g28147_diversify(const unsigned char kek[32], const unsigned char ukm[8], unsigned char out[32]);

/* CryptoPro key wrap (RFC 4357, 6.3): out = ECB(KEK', cek) || MAC(KEK', ukm, cek), KEK' diversified. */
void g28147_wrap(const unsigned char kek[32], const unsigned char ukm[8], const unsigned char cek[32], unsigned char out[36]);

/* The inverse of g28147_wrap; 0 when the MAC does not match. */
int g28147_unwrap(const unsigned char kek[32], const unsigned char ukm[8], const unsigned char in[36], unsigned char cek[32]);

#endif

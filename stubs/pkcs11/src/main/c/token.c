/*
 * Stand-in for a GOST hardware token's PKCS#11 module, for the PKCS#11 back end (pkcs11) where no
 * token is at hand: one slot with one token, objects in memory for the process, the user PIN from the
 * environment variable GOST_TOKEN_PIN (read at the first C_Initialize, default 12345678), a wrong-PIN
 * counter (3 tries), a token-wide login kept until C_Logout or C_Finalize, and the functions and GOST
 * mechanisms that PKCS11Shell and the JDK's wrapper use; the GOST work is done by OpenSSL's GOST engine
 * through stubs/gost. Every other function of the list returns CKR_FUNCTION_NOT_SUPPORTED.
 */
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/rand.h>
#include <p11-kit/pkcs11.h>
#include "gost.h"

#define SLOT 1UL
#define TRIES 3
#define MIN_PIN 4
#define MAX_PIN 32
#define VERSION {1, 2}

/* The struct that pkcs11ex builds for CKM_GOSTR3410_DERIVE. */
typedef struct {
	CK_ULONG kdf;
	CK_BYTE_PTR pPublicData;
	CK_ULONG ulPublicDataLen;
	CK_BYTE_PTR pUKM;
	CK_ULONG ulUKMLen;
} CK_GOSTR3410_DERIVE_PARAMS;

typedef struct obj {
	CK_OBJECT_HANDLE h;
	CK_SESSION_HANDLE owner; /* 0 for a token object */
	CK_ATTRIBUTE *a;
	CK_ULONG n;
	struct obj *next;
} obj;

/* One operation of a session: its mechanism (0 when none), key, IV, ECB's pending bytes, digest input,
 * the engine's CFB context. */
typedef struct {
	CK_MECHANISM_TYPE m;
	unsigned char key[64], iv[8], pend[8], *buf;
	CK_ULONG np, nb;
	EVP_CIPHER_CTX *ctx;
} op;

enum { ENC, DEC, DIG, SIG, VER, OPS };

typedef struct {
	int open;
	CK_FLAGS flags;
	op o[OPS];
	CK_OBJECT_HANDLE *found;
	CK_ULONG nf, pos;
} sess;

/* DER of 1.2.643.2.2.30.1, the only hash parameters (CryptoPro) */
static const unsigned char HASH_PARAMS[] = {6, 7, 42, 133, 3, 2, 2, 30, 1};

static int init, logged, tries = TRIES;
static unsigned char pin[MAX_PIN];
static CK_ULONG pinlen, nss, nopen;
static obj *objs;
static CK_OBJECT_HANDLE last;
static sess *ss;

static sess *ses(CK_SESSION_HANDLE h) {
	return init && h && h <= nss && ss[h - 1].open ? &ss[h - 1] : NULL;
}

#define SESSION sess *s = ses(h); if (!s) return init ? CKR_SESSION_HANDLE_INVALID : CKR_CRYPTOKI_NOT_INITIALIZED
#define OP(k) SESSION; op *o = &s->o[k]; if (!o->m) return CKR_OPERATION_NOT_INITIALIZED

static void pad(unsigned char *d, const char *s, size_t n) {
	memset(d, ' ', n);
	memcpy(d, s, strlen(s));
}

static CK_ATTRIBUTE *attr(obj *o, CK_ATTRIBUTE_TYPE t) {
	for (CK_ULONG i = 0; i < o->n; i++)
		if (o->a[i].type == t)
			return &o->a[i];
	return NULL;
}

static CK_ULONG num(obj *o, CK_ATTRIBUTE_TYPE t) {
	CK_ATTRIBUTE *a = attr(o, t);
	return a && a->ulValueLen == sizeof(CK_ULONG) ? *(CK_ULONG *) a->pValue : CK_UNAVAILABLE_INFORMATION;
}

static int flag(obj *o, CK_ATTRIBUTE_TYPE t) {
	CK_ATTRIBUTE *a = attr(o, t);
	return a && a->ulValueLen == 1 && *(CK_BBOOL *) a->pValue;
}

static CK_RV set(obj *o, CK_ATTRIBUTE_TYPE t, const void *v, CK_ULONG len) {
	CK_ATTRIBUTE *a = attr(o, t);
	void *p = malloc(len + 1);
	if (!p || (len && !v)) {
		free(p);
		return p ? CKR_ATTRIBUTE_VALUE_INVALID : CKR_HOST_MEMORY;
	}
	if (!a) {
		if (!(a = realloc(o->a, (o->n + 1) * sizeof *a))) {
			free(p);
			return CKR_HOST_MEMORY;
		}
		o->a = a;
		a = &o->a[o->n++];
		a->type = t;
	} else
		free(a->pValue);
	if (len)
		memcpy(p, v, len);
	a->pValue = p;
	a->ulValueLen = len;
	return CKR_OK;
}

static CK_RV setall(obj *o, CK_ATTRIBUTE_PTR t, CK_ULONG n) {
	CK_RV rv = t || !n ? CKR_OK : CKR_ARGUMENTS_BAD;
	for (CK_ULONG i = 0; i < n && !rv; i++)
		rv = set(o, t[i].type, t[i].pValue, t[i].ulValueLen);
	return rv;
}

static void drop(obj *o) {
	for (CK_ULONG i = 0; i < o->n; i++)
		free(o->a[i].pValue);
	free(o->a);
	free(o);
}

/* Removes the object h, or with h 0 the objects of session s. */
static void purge(CK_OBJECT_HANDLE h, CK_SESSION_HANDLE s) {
	for (obj **p = &objs, *o; (o = *p);)
		if (h ? o->h == h : o->owner == s) {
			*p = o->next;
			drop(o);
		} else
			p = &o->next;
}

/* A new object from a template and the attributes the token sets; a session object unless CKA_TOKEN. */
static CK_RV make(CK_SESSION_HANDLE s, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_ATTRIBUTE_PTR x, CK_ULONG xn, CK_OBJECT_HANDLE_PTR ph) {
	CK_BBOOL no = CK_FALSE, priv;
	obj *o = calloc(1, sizeof *o);
	CK_RV rv = !ph ? CKR_ARGUMENTS_BAD : o ? setall(o, t, n) : CKR_HOST_MEMORY;
	if (!rv)
		rv = setall(o, x, xn);
	if (!rv && !attr(o, CKA_TOKEN))
		rv = set(o, CKA_TOKEN, &no, 1);
	priv = o && num(o, CKA_CLASS) == CKO_PRIVATE_KEY;
	if (!rv && !attr(o, CKA_PRIVATE))
		rv = set(o, CKA_PRIVATE, &priv, 1);
	if (!rv && num(o, CKA_CLASS) == CK_UNAVAILABLE_INFORMATION)
		rv = CKR_TEMPLATE_INCOMPLETE;
	if (!rv && flag(o, CKA_PRIVATE) && !logged)
		rv = CKR_USER_NOT_LOGGED_IN;
	if (rv) {
		if (o)
			drop(o);
		return rv;
	}
	o->h = *ph = ++last;
	o->owner = flag(o, CKA_TOKEN) ? 0 : s;
	o->next = objs;
	objs = o;
	return CKR_OK;
}

/* An object that the session may see: private ones only after login. */
static obj *get(CK_OBJECT_HANDLE h) {
	for (obj *o = objs; o; o = o->next)
		if (o->h == h && (logged || !flag(o, CKA_PRIVATE)))
			return o;
	return NULL;
}

/* The CKA_VALUE of a key of type kt and length len, NULL when h is no such key. */
static unsigned char *keyval(CK_OBJECT_HANDLE h, CK_KEY_TYPE kt, CK_ULONG len) {
	obj *o = get(h);
	CK_ATTRIBUTE *a = o ? attr(o, CKA_VALUE) : NULL;
	return a && num(o, CKA_KEY_TYPE) == kt && a->ulValueLen == len ? a->pValue : NULL;
}

static CK_RV mech(CK_MECHANISM_PTR m, CK_MECHANISM_TYPE t, CK_ULONG plen) {
	return !m || m->mechanism != t ? CKR_MECHANISM_INVALID
		: m->ulParameterLen != plen || (plen && !m->pParameter) ? CKR_MECHANISM_PARAM_INVALID : CKR_OK;
}

static void stop(op *o) {
	free(o->buf);
	EVP_CIPHER_CTX_free(o->ctx);
	memset(o, 0, sizeof *o);
}

static void end(CK_SESSION_HANDLE h) {
	sess *s = &ss[h - 1];
	for (int k = 0; k < OPS; k++)
		stop(&s->o[k]);
	free(s->found);
	s->found = NULL;
	s->open = 0;
	nopen--;
	purge(0, h);
}

/* Checks the user PIN and counts a wrong one; a right one resets the counter. */
static CK_RV check(CK_UTF8CHAR_PTR p, CK_ULONG n) {
	if (!tries)
		return CKR_PIN_LOCKED;
	if (n != pinlen || !p || memcmp(p, pin, n)) {
		tries--;
		return CKR_PIN_INCORRECT;
	}
	tries = TRIES;
	return CKR_OK;
}

CK_RV C_Initialize(CK_VOID_PTR args) {
	const char *e = getenv("GOST_TOKEN_PIN");
	if (init)
		return CKR_CRYPTOKI_ALREADY_INITIALIZED;
	if (!gost_init())
		return CKR_GENERAL_ERROR;
	if (!pinlen) {
		e = e && *e ? e : "12345678";
		pinlen = strlen(e) < MAX_PIN ? strlen(e) : MAX_PIN;
		memcpy(pin, e, pinlen);
	}
	init = 1;
	return CKR_OK;
}

CK_RV C_Finalize(CK_VOID_PTR r) {
	if (!init)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	for (CK_ULONG h = 1; h <= nss; h++)
		if (ss[h - 1].open)
			end(h);
	free(ss);
	ss = NULL;
	nss = 0;
	init = logged = 0;
	return CKR_OK;
}

CK_RV C_GetSlotList(CK_BBOOL present, CK_SLOT_ID_PTR list, CK_ULONG_PTR n) {
	if (!init)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (!n)
		return CKR_ARGUMENTS_BAD;
	if (list && *n < 1) {
		*n = 1;
		return CKR_BUFFER_TOO_SMALL;
	}
	if (list)
		list[0] = SLOT;
	*n = 1;
	return CKR_OK;
}

CK_RV C_GetSlotInfo(CK_SLOT_ID id, CK_SLOT_INFO_PTR i) {
	CK_VERSION v = VERSION;
	if (!init)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (id != SLOT)
		return CKR_SLOT_ID_INVALID;
	if (!i)
		return CKR_ARGUMENTS_BAD;
	pad(i->slotDescription, "GOST token stand-in slot", sizeof i->slotDescription);
	pad(i->manufacturerID, "Bravanor test stand-in", sizeof i->manufacturerID);
	i->flags = CKF_TOKEN_PRESENT;
	i->hardwareVersion = i->firmwareVersion = v;
	return CKR_OK;
}

CK_RV C_GetTokenInfo(CK_SLOT_ID id, CK_TOKEN_INFO_PTR t) {
	CK_VERSION v = VERSION;
	if (!init)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (id != SLOT)
		return CKR_SLOT_ID_INVALID;
	if (!t)
		return CKR_ARGUMENTS_BAD;
	pad(t->label, "GOST token stand-in", sizeof t->label);
	pad(t->manufacturerID, "Bravanor test stand-in", sizeof t->manufacturerID);
	pad(t->model, "stub-pkcs11", sizeof t->model);
	pad(t->serialNumber, "0000000000000001", sizeof t->serialNumber);
	pad(t->utcTime, "", sizeof t->utcTime);
	t->flags = CKF_RNG | CKF_LOGIN_REQUIRED | CKF_USER_PIN_INITIALIZED | CKF_TOKEN_INITIALIZED
		| (tries < TRIES ? CKF_USER_PIN_COUNT_LOW : 0) | (tries == 1 ? CKF_USER_PIN_FINAL_TRY : 0) | (!tries ? CKF_USER_PIN_LOCKED : 0);
	t->ulMaxSessionCount = t->ulMaxRwSessionCount = CK_EFFECTIVELY_INFINITE;
	t->ulSessionCount = t->ulRwSessionCount = nopen;
	t->ulMaxPinLen = MAX_PIN;
	t->ulMinPinLen = MIN_PIN;
	t->ulTotalPublicMemory = t->ulFreePublicMemory = t->ulTotalPrivateMemory = t->ulFreePrivateMemory = CK_UNAVAILABLE_INFORMATION;
	t->hardwareVersion = t->firmwareVersion = v;
	return CKR_OK;
}

CK_RV C_OpenSession(CK_SLOT_ID id, CK_FLAGS f, CK_VOID_PTR app, CK_NOTIFY notify, CK_SESSION_HANDLE_PTR ph) {
	sess *p;
	if (!init)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (id != SLOT)
		return CKR_SLOT_ID_INVALID;
	if (!(f & CKF_SERIAL_SESSION))
		return CKR_SESSION_PARALLEL_NOT_SUPPORTED;
	if (!ph)
		return CKR_ARGUMENTS_BAD;
	if (!(p = realloc(ss, (nss + 1) * sizeof *ss)))
		return CKR_HOST_MEMORY;
	ss = p;
	memset(&ss[nss], 0, sizeof *ss);
	ss[nss].open = 1;
	ss[nss].flags = f;
	nopen++;
	*ph = ++nss;
	return CKR_OK;
}

CK_RV C_CloseSession(CK_SESSION_HANDLE h) {
	SESSION;
	end(h);
	return CKR_OK;
}

CK_RV C_GetSessionInfo(CK_SESSION_HANDLE h, CK_SESSION_INFO_PTR i) {
	SESSION;
	if (!i)
		return CKR_ARGUMENTS_BAD;
	i->slotID = SLOT;
	/* a login moves it one up, to CKS_RO_USER_FUNCTIONS or CKS_RW_USER_FUNCTIONS */
	i->state = (s->flags & CKF_RW_SESSION ? CKS_RW_PUBLIC_SESSION : CKS_RO_PUBLIC_SESSION) + logged;
	i->flags = s->flags;
	i->ulDeviceError = 0;
	return CKR_OK;
}

CK_RV C_Login(CK_SESSION_HANDLE h, CK_USER_TYPE type, CK_UTF8CHAR_PTR p, CK_ULONG n) {
	CK_RV rv;
	SESSION;
	if (type != CKU_USER)
		return CKR_USER_TYPE_INVALID;
	if (logged)
		return CKR_USER_ALREADY_LOGGED_IN;
	if (!(rv = check(p, n)))
		logged = 1;
	return rv;
}

CK_RV C_Logout(CK_SESSION_HANDLE h) {
	SESSION;
	if (!logged)
		return CKR_USER_NOT_LOGGED_IN;
	logged = 0;
	return CKR_OK;
}

CK_RV C_SetPIN(CK_SESSION_HANDLE h, CK_UTF8CHAR_PTR old, CK_ULONG ol, CK_UTF8CHAR_PTR p, CK_ULONG n) {
	CK_RV rv;
	SESSION;
	if (!(s->flags & CKF_RW_SESSION))
		return CKR_SESSION_READ_ONLY;
	if ((rv = check(old, ol)))
		return rv;
	if (n < MIN_PIN || n > MAX_PIN || !p)
		return CKR_PIN_LEN_RANGE;
	memcpy(pin, p, pinlen = n);
	return CKR_OK;
}

CK_RV C_CreateObject(CK_SESSION_HANDLE h, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR ph) {
	SESSION;
	return make(h, t, n, NULL, 0, ph);
}

CK_RV C_DestroyObject(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE oh) {
	SESSION;
	if (!get(oh))
		return CKR_OBJECT_HANDLE_INVALID;
	purge(oh, 0);
	return CKR_OK;
}

CK_RV C_GetAttributeValue(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE oh, CK_ATTRIBUTE_PTR t, CK_ULONG n) {
	CK_RV rv = CKR_OK;
	obj *o = get(oh);
	SESSION;
	if (!o)
		return CKR_OBJECT_HANDLE_INVALID;
	if (!t && n)
		return CKR_ARGUMENTS_BAD;
	for (CK_ULONG i = 0; i < n; i++) {
		CK_ATTRIBUTE *a = attr(o, t[i].type);
		if (!a || (t[i].pValue && t[i].ulValueLen < a->ulValueLen)) {
			rv = a ? CKR_BUFFER_TOO_SMALL : CKR_ATTRIBUTE_TYPE_INVALID;
			t[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
			continue;
		}
		if (t[i].pValue && a->ulValueLen)
			memcpy(t[i].pValue, a->pValue, a->ulValueLen);
		t[i].ulValueLen = a->ulValueLen;
	}
	return rv;
}

CK_RV C_SetAttributeValue(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE oh, CK_ATTRIBUTE_PTR t, CK_ULONG n) {
	obj *o = get(oh);
	SESSION;
	return o ? setall(o, t, n) : CKR_OBJECT_HANDLE_INVALID;
}

CK_RV C_FindObjectsInit(CK_SESSION_HANDLE h, CK_ATTRIBUTE_PTR t, CK_ULONG n) {
	CK_ULONG c = 1, i;
	obj *o;
	SESSION;
	if (!t && n)
		return CKR_ARGUMENTS_BAD;
	for (o = objs; o; o = o->next)
		c++;
	free(s->found);
	if (!(s->found = malloc(c * sizeof *s->found)))
		return CKR_HOST_MEMORY;
	s->nf = s->pos = 0;
	for (o = objs; o; o = o->next) {
		for (i = 0; i < n; i++) {
			CK_ATTRIBUTE *a = attr(o, t[i].type);
			if (!a || a->ulValueLen != t[i].ulValueLen || (a->ulValueLen && memcmp(a->pValue, t[i].pValue, a->ulValueLen)))
				break;
		}
		if (i == n && get(o->h))
			s->found[s->nf++] = o->h;
	}
	return CKR_OK;
}

CK_RV C_FindObjects(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE_PTR out, CK_ULONG max, CK_ULONG_PTR n) {
	SESSION;
	if (!s->found)
		return CKR_OPERATION_NOT_INITIALIZED;
	if (!out || !n)
		return CKR_ARGUMENTS_BAD;
	for (*n = 0; *n < max && s->pos < s->nf; s->pos++)
		out[(*n)++] = s->found[s->pos];
	return CKR_OK;
}

CK_RV C_FindObjectsFinal(CK_SESSION_HANDLE h) {
	SESSION;
	if (!s->found)
		return CKR_OPERATION_NOT_INITIALIZED;
	free(s->found);
	s->found = NULL;
	return CKR_OK;
}

/* Starts operation k: GOST 28147 ECB or CFB (IV parameter), its MAC (IV parameter), GOST R 34.10
 * sign and verify of a hash, GOST R 34.11 digest (CryptoPro parameters). */
static CK_RV start(CK_SESSION_HANDLE h, int k, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE key) {
	CK_MECHANISM_TYPE t = m ? m->mechanism : CK_UNAVAILABLE_INFORMATION;
	int ivp = t == CKM_GOST28147 || t == CKM_GOST28147_MAC, gost = t == CKM_GOSTR3410;
	CK_ULONG klen = gost && k == VER ? 64 : 32;
	unsigned char *v;
	SESSION;
	op *o = &s->o[k];
	if (o->m)
		return CKR_OPERATION_ACTIVE;
	if (!(k <= DEC ? t == CKM_GOST28147_ECB || t == CKM_GOST28147 : k == SIG ? gost || t == CKM_GOST28147_MAC : k == VER ? gost : t == CKM_GOSTR3411))
		return CKR_MECHANISM_INVALID;
	if (t == CKM_GOSTR3411 ? m->ulParameterLen && (m->ulParameterLen != sizeof HASH_PARAMS || !m->pParameter || memcmp(m->pParameter, HASH_PARAMS, sizeof HASH_PARAMS))
			: mech(m, t, ivp ? 8 : 0))
		return CKR_MECHANISM_PARAM_INVALID;
	if (k != DIG) {
		if (!(v = keyval(key, gost ? CKK_GOSTR3410 : CKK_GOST28147, klen)))
			return get(key) ? CKR_KEY_TYPE_INCONSISTENT : CKR_KEY_HANDLE_INVALID;
		memcpy(o->key, v, klen);
	}
	if (ivp)
		memcpy(o->iv, m->pParameter, 8);
	o->m = t;
	/* CFB is the engine's gost89 (CryptoPro key meshing kept across parts), on the CryptoPro-A S-box */
	if (t == CKM_GOST28147 && (!(o->ctx = EVP_CIPHER_CTX_new()) || !EVP_CipherInit_ex(o->ctx, EVP_get_cipherbyname("gost89"), NULL, NULL, NULL, k == ENC)
			|| EVP_CIPHER_CTX_ctrl(o->ctx, EVP_CTRL_SET_SBOX, 0, "1.2.643.2.2.31.1") <= 0 || !EVP_CipherInit_ex(o->ctx, NULL, NULL, o->key, o->iv, k == ENC))) {
		stop(o);
		return CKR_FUNCTION_FAILED;
	}
	return CKR_OK;
}

/* GOST 28147 of operation k: mode 0 an update, 1 the final part, 2 a single part. ECB keeps a tail
 * shorter than a block for the next part. */
static CK_RV crypt(CK_SESSION_HANDLE h, int k, CK_BYTE_PTR in, CK_ULONG len, CK_BYTE_PTR out, CK_ULONG_PTR outlen, int mode) {
	unsigned char *b;
	int l;
	OP(k);
	CK_ULONG t = o->np + len, n = o->ctx ? t : t & ~7UL;
	if (!outlen || (len && !in))
		return CKR_ARGUMENTS_BAD;
	if (mode && t != n) {
		stop(o);
		return k == ENC ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE;
	}
	if (!out || *outlen < n) {
		*outlen = n;
		return out ? CKR_BUFFER_TOO_SMALL : CKR_OK;
	}
	if (o->ctx) {
		if (len && !EVP_CipherUpdate(o->ctx, out, &l, in, (int) len))
			return CKR_FUNCTION_FAILED;
	} else {
		if (!(b = malloc(t + 1)))
			return CKR_HOST_MEMORY;
		memcpy(b, o->pend, o->np);
		if (len)
			memcpy(b + o->np, in, len);
		g28147_ecb(o->key, b, out, n, k == ENC);
		memcpy(o->pend, b + n, o->np = t - n);
		free(b);
	}
	*outlen = n;
	if (mode)
		stop(o);
	return CKR_OK;
}

CK_RV C_EncryptInit(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE key) {
	return start(h, ENC, m, key);
}

CK_RV C_Encrypt(CK_SESSION_HANDLE h, CK_BYTE_PTR in, CK_ULONG len, CK_BYTE_PTR out, CK_ULONG_PTR outlen) {
	return crypt(h, ENC, in, len, out, outlen, 2);
}

CK_RV C_EncryptUpdate(CK_SESSION_HANDLE h, CK_BYTE_PTR in, CK_ULONG len, CK_BYTE_PTR out, CK_ULONG_PTR outlen) {
	return crypt(h, ENC, in, len, out, outlen, 0);
}

CK_RV C_EncryptFinal(CK_SESSION_HANDLE h, CK_BYTE_PTR out, CK_ULONG_PTR outlen) {
	return crypt(h, ENC, NULL, 0, out, outlen, 1);
}

CK_RV C_DecryptInit(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE key) {
	return start(h, DEC, m, key);
}

CK_RV C_Decrypt(CK_SESSION_HANDLE h, CK_BYTE_PTR in, CK_ULONG len, CK_BYTE_PTR out, CK_ULONG_PTR outlen) {
	return crypt(h, DEC, in, len, out, outlen, 2);
}

CK_RV C_DecryptUpdate(CK_SESSION_HANDLE h, CK_BYTE_PTR in, CK_ULONG len, CK_BYTE_PTR out, CK_ULONG_PTR outlen) {
	return crypt(h, DEC, in, len, out, outlen, 0);
}

CK_RV C_DecryptFinal(CK_SESSION_HANDLE h, CK_BYTE_PTR out, CK_ULONG_PTR outlen) {
	return crypt(h, DEC, NULL, 0, out, outlen, 1);
}

CK_RV C_DigestInit(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m) {
	return start(h, DIG, m, 0);
}

CK_RV C_DigestUpdate(CK_SESSION_HANDLE h, CK_BYTE_PTR in, CK_ULONG len) {
	unsigned char *b;
	OP(DIG);
	if (len && !in)
		return CKR_ARGUMENTS_BAD;
	if (!(b = realloc(o->buf, o->nb + len + 1)))
		return CKR_HOST_MEMORY;
	if (len)
		memcpy(b + o->nb, in, len);
	o->buf = b;
	o->nb += len;
	return CKR_OK;
}

CK_RV C_DigestFinal(CK_SESSION_HANDLE h, CK_BYTE_PTR out, CK_ULONG_PTR outlen) {
	CK_RV rv;
	OP(DIG);
	if (!outlen)
		return CKR_ARGUMENTS_BAD;
	if (!out || *outlen < 32) {
		*outlen = 32;
		return out ? CKR_BUFFER_TOO_SMALL : CKR_OK;
	}
	rv = gost_hash(o->buf ? o->buf : (unsigned char *) "", o->nb, out) ? CKR_OK : CKR_FUNCTION_FAILED;
	*outlen = 32;
	stop(o);
	return rv;
}

CK_RV C_SignInit(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE key) {
	return start(h, SIG, m, key);
}

CK_RV C_Sign(CK_SESSION_HANDLE h, CK_BYTE_PTR in, CK_ULONG len, CK_BYTE_PTR sig, CK_ULONG_PTR siglen) {
	CK_RV rv = CKR_OK;
	EVP_PKEY *key;
	OP(SIG);
	CK_ULONG n = o->m == CKM_GOSTR3410 ? 64 : 4;
	if (!siglen || (len && !in))
		return CKR_ARGUMENTS_BAD;
	if (!sig || *siglen < n) {
		*siglen = n;
		return sig ? CKR_BUFFER_TOO_SMALL : CKR_OK;
	}
	if (o->m == CKM_GOST28147_MAC)
		g28147_mac(o->key, o->iv, in, len, sig);
	else if (len != 32)
		rv = CKR_DATA_LEN_RANGE;
	else {
		key = gost_priv_from_raw(o->key);
		rv = key && gost_sign(key, in, sig) ? CKR_OK : CKR_FUNCTION_FAILED;
		EVP_PKEY_free(key);
	}
	*siglen = n;
	stop(o);
	return rv;
}

CK_RV C_VerifyInit(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE key) {
	return start(h, VER, m, key);
}

CK_RV C_Verify(CK_SESSION_HANDLE h, CK_BYTE_PTR in, CK_ULONG len, CK_BYTE_PTR sig, CK_ULONG siglen) {
	CK_RV rv;
	EVP_PKEY *key;
	OP(VER);
	key = gost_pub_from_raw(o->key);
	rv = len != 32 || !in ? CKR_DATA_LEN_RANGE : siglen != 64 || !sig ? CKR_SIGNATURE_LEN_RANGE
		: !key ? CKR_FUNCTION_FAILED : gost_verify(key, in, sig) == 1 ? CKR_OK : CKR_SIGNATURE_INVALID;
	EVP_PKEY_free(key);
	stop(o);
	return rv;
}

CK_RV C_GenerateKeyPair(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_ATTRIBUTE_PTR pt, CK_ULONG pn,
		CK_ATTRIBUTE_PTR vt, CK_ULONG vn, CK_OBJECT_HANDLE_PTR hpub, CK_OBJECT_HANDLE_PTR hprv) {
	CK_OBJECT_CLASS cpub = CKO_PUBLIC_KEY, cprv = CKO_PRIVATE_KEY;
	CK_KEY_TYPE kt = CKK_GOSTR3410;
	CK_ATTRIBUTE_TYPE params[] = {CKA_GOSTR3410_PARAMS, CKA_GOSTR3411_PARAMS, CKA_GOST28147_PARAMS};
	unsigned char pub[64], prv[32];
	EVP_PKEY *k;
	CK_RV rv;
	SESSION;
	if ((rv = mech(m, CKM_GOSTR3410_KEY_PAIR_GEN, 0)))
		return rv;
	if (!logged)
		return CKR_USER_NOT_LOGGED_IN;
	k = gost_keygen();
	rv = k && gost_pub_raw(k, pub) && gost_priv_raw(k, prv) ? CKR_OK : CKR_FUNCTION_FAILED;
	EVP_PKEY_free(k);
	if (!rv)
		rv = make(h, pt, pn, (CK_ATTRIBUTE[]) {{CKA_CLASS, &cpub, sizeof cpub}, {CKA_KEY_TYPE, &kt, sizeof kt}, {CKA_VALUE, pub, 64}}, 3, hpub);
	if (!rv && (rv = make(h, vt, vn, (CK_ATTRIBUTE[]) {{CKA_CLASS, &cprv, sizeof cprv}, {CKA_KEY_TYPE, &kt, sizeof kt}, {CKA_VALUE, prv, 32}}, 3, hprv)))
		purge(*hpub, 0);
	for (int i = 0; i < 3 && !rv; i++) { /* the private key takes the parameters of the public one */
		obj *v = get(*hprv);
		CK_ATTRIBUTE *a = attr(get(*hpub), params[i]);
		if (a && !attr(v, params[i]))
			rv = set(v, a->type, a->pValue, a->ulValueLen);
	}
	OPENSSL_cleanse(prv, sizeof prv);
	return rv;
}

CK_RV C_WrapKey(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE wk, CK_OBJECT_HANDLE key, CK_BYTE_PTR out, CK_ULONG_PTR outlen) {
	unsigned char *kek = keyval(wk, CKK_GOST28147, 32), *cek = keyval(key, CKK_GOST28147, 32);
	CK_RV rv;
	SESSION;
	if ((rv = mech(m, CKM_GOST28147_KEY_WRAP, 8)))
		return rv;
	if (!kek || !cek)
		return kek ? CKR_KEY_HANDLE_INVALID : CKR_WRAPPING_KEY_HANDLE_INVALID;
	if (!outlen)
		return CKR_ARGUMENTS_BAD;
	if (!out || *outlen < 36) {
		*outlen = 36;
		return out ? CKR_BUFFER_TOO_SMALL : CKR_OK;
	}
	/* RFC 4357 key wrap without diversification: the KEK comes diversified from CKM_GOSTR3410_DERIVE */
	g28147_ecb(kek, cek, out, 32, 1);
	g28147_mac(kek, m->pParameter, cek, 32, out + 32);
	*outlen = 36;
	return CKR_OK;
}

CK_RV C_UnwrapKey(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE uk, CK_BYTE_PTR in, CK_ULONG len,
		CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR ph) {
	unsigned char *kek = keyval(uk, CKK_GOST28147, 32), cek[32], mac[4];
	CK_RV rv;
	SESSION;
	if ((rv = mech(m, CKM_GOST28147_KEY_WRAP, 8)))
		return rv;
	if (!kek)
		return CKR_UNWRAPPING_KEY_HANDLE_INVALID;
	if (len != 36 || !in)
		return CKR_WRAPPED_KEY_LEN_RANGE;
	g28147_ecb(kek, in, cek, 32, 0);
	g28147_mac(kek, m->pParameter, cek, 32, mac);
	rv = memcmp(mac, in + 32, 4) ? CKR_WRAPPED_KEY_INVALID : make(h, t, n, &(CK_ATTRIBUTE) {CKA_VALUE, cek, 32}, 1, ph);
	OPENSSL_cleanse(cek, sizeof cek);
	return rv;
}

CK_RV C_DeriveKey(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE base, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR ph) {
	unsigned char *v = keyval(base, CKK_GOSTR3410, 32), kek[32], out[32];
	CK_GOSTR3410_DERIVE_PARAMS *p;
	EVP_PKEY *a, *b;
	CK_RV rv;
	SESSION;
	if ((rv = mech(m, CKM_GOSTR3410_DERIVE, sizeof *p)))
		return rv;
	p = m->pParameter;
	if (p->ulPublicDataLen != 64 || !p->pPublicData || p->ulUKMLen != 8 || !p->pUKM)
		return CKR_MECHANISM_PARAM_INVALID;
	if (!v)
		return CKR_KEY_HANDLE_INVALID;
	a = gost_priv_from_raw(v);
	b = gost_pub_from_raw(p->pPublicData);
	rv = a && b && gost_vko(a, b, p->pUKM, kek) ? CKR_OK : CKR_FUNCTION_FAILED;
	EVP_PKEY_free(a);
	EVP_PKEY_free(b);
	if (!rv && p->kdf == CKD_CPDIVERSIFY_KDF) {
		g28147_diversify(kek, p->pUKM, out);
		memcpy(kek, out, 32);
	}
	if (!rv)
		rv = make(h, t, n, &(CK_ATTRIBUTE) {CKA_VALUE, kek, 32}, 1, ph);
	OPENSSL_cleanse(kek, sizeof kek);
	OPENSSL_cleanse(out, sizeof out);
	return rv;
}

CK_RV C_GenerateRandom(CK_SESSION_HANDLE h, CK_BYTE_PTR out, CK_ULONG len) {
	SESSION;
	return !out && len ? CKR_ARGUMENTS_BAD : RAND_bytes(out, (int) len) == 1 ? CKR_OK : CKR_FUNCTION_FAILED;
}

static CK_RV not_supported() {
	return CKR_FUNCTION_NOT_SUPPORTED;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR pp) {
	static CK_FUNCTION_LIST f = {{CRYPTOKI_VERSION_MAJOR, CRYPTOKI_VERSION_MINOR},
		.C_Initialize = C_Initialize, .C_Finalize = C_Finalize, .C_GetFunctionList = C_GetFunctionList,
		.C_GetSlotList = C_GetSlotList, .C_GetSlotInfo = C_GetSlotInfo, .C_GetTokenInfo = C_GetTokenInfo,
		.C_SetPIN = C_SetPIN, .C_OpenSession = C_OpenSession, .C_CloseSession = C_CloseSession,
		.C_GetSessionInfo = C_GetSessionInfo, .C_Login = C_Login, .C_Logout = C_Logout,
		.C_CreateObject = C_CreateObject, .C_DestroyObject = C_DestroyObject,
		.C_GetAttributeValue = C_GetAttributeValue, .C_SetAttributeValue = C_SetAttributeValue,
		.C_FindObjectsInit = C_FindObjectsInit, .C_FindObjects = C_FindObjects, .C_FindObjectsFinal = C_FindObjectsFinal,
		.C_EncryptInit = C_EncryptInit, .C_Encrypt = C_Encrypt, .C_EncryptUpdate = C_EncryptUpdate, .C_EncryptFinal = C_EncryptFinal,
		.C_DecryptInit = C_DecryptInit, .C_Decrypt = C_Decrypt, .C_DecryptUpdate = C_DecryptUpdate, .C_DecryptFinal = C_DecryptFinal,
		.C_DigestInit = C_DigestInit, .C_DigestUpdate = C_DigestUpdate, .C_DigestFinal = C_DigestFinal,
		.C_SignInit = C_SignInit, .C_Sign = C_Sign, .C_VerifyInit = C_VerifyInit, .C_Verify = C_Verify,
		.C_GenerateKeyPair = C_GenerateKeyPair, .C_WrapKey = C_WrapKey, .C_UnwrapKey = C_UnwrapKey,
		.C_DeriveKey = C_DeriveKey, .C_GenerateRandom = C_GenerateRandom};
	CK_RV (**fn)() = (CK_RV (**)()) &f.C_Initialize;
	if (!pp)
		return CKR_ARGUMENTS_BAD;
	for (size_t i = 0; i < (sizeof f - offsetof(CK_FUNCTION_LIST, C_Initialize)) / sizeof *fn; i++)
		if (!fn[i])
			fn[i] = not_supported;
	*pp = &f;
	return CKR_OK;
}

/*
 * pkcs11ex: the JNI helper of PKCS11Shell. It gives the PKCS#11 GOST parameter structs as raw bytes
 * for CK_MECHANISM (their pointers point at malloc'ed copies that the Release_ natives free) and calls
 * the module's own C_SetPIN through the native data of the JDK's PKCS#11 wrapper.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <p11-kit/pkcs11.h>

typedef struct {
	CK_ULONG kdf;
	CK_BYTE_PTR pPublicData;
	CK_ULONG ulPublicDataLen;
	CK_BYTE_PTR pUKM;
	CK_ULONG ulUKMLen;
} CK_GOSTR3410_DERIVE_PARAMS;

typedef struct {
	CK_BYTE_PTR pWrapOID;
	CK_ULONG ulWrapOIDLen;
	CK_BYTE_PTR pUKM;
	CK_ULONG ulUKMLen;
	CK_OBJECT_HANDLE hKey;
} CK_GOSTR3410_KEY_WRAP_PARAMS;

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

/* A malloc'ed copy of the byte[] field, NULL when the field is null. */
static CK_BYTE_PTR copy(JNIEnv *env, jobject o, const char *name, CK_ULONG *len) {
	jbyteArray a = (*env)->GetObjectField(env, o, field(env, o, name, "[B"));
	CK_BYTE_PTR p = NULL;
	*len = a ? (*env)->GetArrayLength(env, a) : 0;
	if (a && (p = malloc(*len + 1)))
		(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) p);
	return p;
}

static jbyteArray bytes(JNIEnv *env, const void *p, jsize len) {
	jbyteArray a = (*env)->NewByteArray(env, len);
	if (a)
		(*env)->SetByteArrayRegion(env, a, 0, len, p);
	return a;
}

/* The struct held in a byte[] made by a Get_ native; 0 when the array is not such a struct. */
static int load(JNIEnv *env, jobject o, void *s, jsize size) {
	if (!o || !(*env)->IsInstanceOf(env, o, (*env)->FindClass(env, "[B")) || (*env)->GetArrayLength(env, o) != size)
		return 0;
	(*env)->GetByteArrayRegion(env, o, 0, size, s);
	return 1;
}

JNIEXPORT jbyteArray JNICALL Java_ru_bravanor_cryptoservice_pkcs11_CK_1MECHANISM_Get_1CK_1GOSTR3410_1DERIVE_1PARAMS(JNIEnv *env, jclass c, jobject o) {
	CK_GOSTR3410_DERIVE_PARAMS p;
	p.kdf = (*env)->GetLongField(env, o, field(env, o, "kdf", "J"));
	p.pPublicData = copy(env, o, "publicData", &p.ulPublicDataLen);
	p.pUKM = copy(env, o, "ukm", &p.ulUKMLen);
	return bytes(env, &p, sizeof p);
}

JNIEXPORT jbyteArray JNICALL Java_ru_bravanor_cryptoservice_pkcs11_CK_1MECHANISM_Get_1CK_1GOSTR3410_1KEY_1WRAP(JNIEnv *env, jclass c, jobject o) {
	CK_GOSTR3410_KEY_WRAP_PARAMS p;
	p.pWrapOID = copy(env, o, "wrapOID", &p.ulWrapOIDLen);
	p.pUKM = copy(env, o, "ukm", &p.ulUKMLen);
	p.hKey = (*env)->GetLongField(env, o, field(env, o, "key", "J"));
	return bytes(env, &p, sizeof p);
}

JNIEXPORT void JNICALL Java_ru_bravanor_cryptoservice_pkcs11_CK_1MECHANISM_Release_1CK_1GOSTR3410_1DERIVE_1PARAMS(JNIEnv *env, jclass c, jobject o) {
	CK_GOSTR3410_DERIVE_PARAMS p;
	if (load(env, o, &p, sizeof p)) {
		free(p.pPublicData);
		free(p.pUKM);
	}
}

JNIEXPORT void JNICALL Java_ru_bravanor_cryptoservice_pkcs11_CK_1MECHANISM_Release_1CK_1GOSTR3410_1KEY_1WRAP(JNIEnv *env, jclass c, jobject o) {
	CK_GOSTR3410_KEY_WRAP_PARAMS p;
	if (load(env, o, &p, sizeof p)) {
		free(p.pWrapOID);
		free(p.pUKM);
	}
}

/* A PIN as the JDK wrapper hands it to C_Login: one byte per char. */
static CK_UTF8CHAR_PTR pin(JNIEnv *env, jcharArray a, CK_ULONG *len) {
	jchar *c;
	CK_UTF8CHAR_PTR p;
	*len = a ? (*env)->GetArrayLength(env, a) : 0;
	if (!(p = malloc(*len + 1)) || !a)
		return p;
	c = (*env)->GetCharArrayElements(env, a, NULL);
	for (CK_ULONG i = 0; i < *len; i++)
		p[i] = (CK_UTF8CHAR) c[i];
	(*env)->ReleaseCharArrayElements(env, a, c, JNI_ABORT);
	return p;
}

JNIEXPORT void JNICALL Java_ru_bravanor_cryptoservice_pkcs11_PKCS11_C_1SetPIN(JNIEnv *env, jobject self, jlong session, jcharArray oldPin, jcharArray newPin) {
	/* getNativeData() is the JDK's ModuleData: {module handle, CK_FUNCTION_LIST_PTR, mutex handler} */
	jlong data = (*env)->CallLongMethod(env, self, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getNativeData", "()J"));
	CK_ULONG ol, nl;
	CK_UTF8CHAR_PTR o, n;
	CK_RV rv;
	if ((*env)->ExceptionCheck(env))
		return;
	o = pin(env, oldPin, &ol);
	n = pin(env, newPin, &nl);
	rv = (o && n) ? ((CK_FUNCTION_LIST_PTR *) (intptr_t) data)[1]->C_SetPIN(session, o, ol, n, nl) : CKR_HOST_MEMORY;
	free(o);
	free(n);
	if (rv != CKR_OK) {
		jclass x = (*env)->FindClass(env, "sun/security/pkcs11/wrapper/PKCS11Exception");
		jobject e = x ? (*env)->NewObject(env, x, (*env)->GetMethodID(env, x, "<init>", "(JLjava/lang/String;)V"), (jlong) rv, NULL) : NULL;
		if (e)
			(*env)->Throw(env, e);
	}
}

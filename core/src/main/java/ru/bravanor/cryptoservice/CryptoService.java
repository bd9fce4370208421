/*
 * Declares the operations of a GOST back end, so that callers such as PKCS7 and PKCS10 work
 * through any implementation. Several groups are handle based. initHash, initEncrypt and
 * initDecrypt each return an opaque Object. The matching hash, encrypt or decrypt call takes that
 * handle chunk by chunk, with isLast marking the final chunk, and the handle then goes to the
 * matching release call. Keys come from createKeyPair, newKeyObj or getKeys and are passed back
 * into sign, exportPubKey and exportX509. The public key blob returned by exportPubKey or
 * exportPubKeyFromX509 is the form that verify and verifyHash take.
 */
package ru.bravanor.cryptoservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * One API over the GOST crypto back ends (MS CAPI, OpenSSL, PKCS#11).
 */
public interface CryptoService {

	String getCryptoServiceName() throws CryptoException;

	String getCSPName() throws CryptoException;

	String getCSPVersion() throws CryptoException;

	int getVersion() throws CryptoException;

	String getKernelVersion() throws CryptoException;

	String getOSVersion();

	int getMajorVersion();

	int getMinorVersion();

	int getBuildVersion();

	int getCpShellDllVersion();

	Provider[] getProviders() throws CryptoException;

	void setProvider(Provider provider) throws CryptoException;

	/**
	 * @return the OID of the GOST R 34.10 public key algorithm used in SubjectPublicKeyInfo.
	 */
	String getGostExportKeys_OID();

	Key newKeyObj(String alias) throws CryptoException;

	Key importKey(String alias, byte[] keyMaterial) throws CryptoException;

	/**
	 * PKCS10 calls this first, then passes the same password to exportPubKey and sign, so the
	 * password set here is the one those later calls must receive.
	 */
	Key createKeyPair(String alias, String password) throws CryptoException;

	void changePassword(Key key, String pass, String newPass) throws CryptoException;

	Key[] getKeys(int mode) throws CryptoException;

	byte[][] getKeyPair(String keyId) throws CryptoException;

	boolean deleteKeyPair(String keyId, String password) throws CryptoException;

	boolean deleteCertificate(String keyId) throws CryptoException;

	/**
	 * PKCS10 turns this blob into a SubjectPublicKeyInfo through Key.getSubjectPublicKeyInfo, so
	 * its layout is whatever the back end's Key subclass can read.
	 */
	byte[] exportPubKey(Key key, String pass) throws CryptoException;

	/**
	 * PKCS7 passes the result straight to verify, so it must be the same blob form that verify
	 * accepts.
	 */
	byte[] exportPubKeyFromX509(byte[] x509Der) throws CryptoException;

	byte[] exportPubKeyFromPKCS10(byte[] p10) throws CryptoException;

	/**
	 * PKCS7.sign treats a null result as a key with no certificate and fails with code 14.
	 */
	byte[] exportX509(Key key) throws CryptoException;

	void importX509(Key key, String pass, byte[] x509Der) throws CryptoException;

	Object initHash() throws CryptoException;

	Object initHash(int algId) throws CryptoException;

	void releaseHash(Object hashHandler) throws CryptoException;

	byte[] hash(Object handle, byte[] data, boolean isLast) throws CryptoException;

	byte[] hash(InputStream is, int blocksize) throws IOException, CryptoException;

	byte[] hash(InputStream is, int blocksize, int algId) throws IOException, CryptoException;

	/**
	 * PKCS7 uses this one-shot form both as the CMS digest and to check a signer's messageDigest
	 * attribute, so both sides of a signature depend on the back end's default hash algorithm.
	 */
	byte[] hash(byte[] data) throws CryptoException;

	byte[] hash(byte[] data, int algId) throws CryptoException;

	/**
	 * Returns the signature in the service's own byte order; PKCS7 and PKCS10 reverse it with
	 * IOUtil.swap before putting it into DER structures.
	 */
	byte[] sign(Key key, String pass, byte[] data) throws CryptoException;

	byte[] sign(byte[] x509der, String pass, byte[] data, int exchangeKeyExportAlgId) throws CryptoException;

	byte[] signHash(Key key, String pass, byte[] hash) throws CryptoException;

	byte[] signHash(Key key, String pass, byte[] hash, int algId) throws CryptoException;

	boolean verifyHash(byte[] pubkeyblob, byte[] hash, byte[] signature) throws CryptoException;

	boolean verifyHash(byte[] pubkeyblob, byte[] hash, byte[] signature, int algId) throws CryptoException;

	/**
	 * PKCS7 passes the signature reversed back from its CMS form, so this takes the same byte
	 * order that sign returns.
	 */
	boolean verify(byte[] pubkeyblob, byte[] data, byte[] signature) throws CryptoException;

	boolean verify(byte[] pubkeyblob, byte[] data, byte[] signature, int algId) throws CryptoException;

	boolean verify(byte[] pubkeyblob, InputStream is, int blocksize, byte[] signature) throws CryptoException, IOException;

	boolean verify(byte[] pubkeyblob, InputStream is, int blocksize, byte[] signature, int algId) throws CryptoException, IOException;

	/**
	 * getSessionKeys and getIv take the handle returned here; read them before releaseEncrypt,
	 * since the decrypting side needs both the IV and a session key.
	 */
	Object initEncrypt(Key key, Object[] pubkeyblobs, int exchangeKeyExportAlgId) throws CryptoException;

	Object initEncrypt(Key key, Object[] pubkeyblobs, int exchangeKeyExportAlgId, String encryptParamOID) throws CryptoException;

	byte[] encrypt(Object handler, byte[] datablock, boolean isLast) throws CryptoException;

	byte[] encrypt(Object handler, byte[] data) throws CryptoException;

	void releaseEncrypt(Object handler) throws CryptoException;

	SessionKey[] getSessionKeys(Object encryptHandler);

	byte[] getIv(Object encryptHandler);

	Object initDecrypt(Key key, String pass, byte[] iv, SessionKey sessionKey) throws CryptoException;

	Object initDecrypt(Key key, String pass, byte[] iv, SessionKey sessionKey, String encryptParamOID) throws CryptoException;

	byte[] decrypt(Object handler, byte[] datablock, boolean isLast) throws CryptoException;

	byte[] decrypt(Object handler, byte[] data) throws CryptoException;

	void releaseDecrypt(Object handler) throws CryptoException;

	byte[] encryptECB(byte[] key, byte[] data) throws CryptoException;

	byte[] encryptCFB(byte[] key, byte[] data) throws CryptoException;

	byte[] decryptCFB(byte[] key, byte[] data) throws CryptoException;

	/**
	 * The int result is a code that getX509Error turns into text.
	 */
	int verifyX509(byte[] x509Der, byte[][] trustedX509Der, byte[] crlDer, boolean isMandatoryCRL, byte[][] untrustedX509Der) throws CryptoException;

	String getX509Error(int errorCode);

	String[] extractDistributionPoints(byte[] x509Der) throws CryptoException;

	String[] extractAuthorityInfoAccess(byte[] x509Der) throws CryptoException;

	void setTSDefPolicy(String defPolicy) throws CryptoException;

	void setTSPolicies(String[] policies) throws CryptoException;

	byte[] createTimestampRequest(byte[] hash3411, String policy) throws CryptoException;

	byte[] extractThumbprint(byte[] ts_req) throws CryptoException;

	byte[] createTimestampResponse(Key key, String password, byte[] ts_req, long serialNum) throws CryptoException;

	long extractStatus(byte[] ts_resp) throws CryptoException;

	byte[] extractTimestampToken(byte[] ts_resp) throws CryptoException;

	Date extractTimestamp(byte[] token) throws CryptoException;

	long extractSerialNumber(byte[] token) throws CryptoException;

	byte[] addTimestampToSignature(byte[] p7Der, byte[] tsDer) throws CryptoException;

	/**
	 * CryptoServiceAbstract throws UnsupportedOperationException here unless the back end
	 * overrides it.
	 */
	void logging(String message);
}

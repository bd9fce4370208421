/*
 * Gives the back ends shared settings and helpers, plus default bodies for the interface calls.
 * Most defaults throw UnsupportedOperationException, an unchecked exception that escapes callers
 * who only catch CryptoException, so a back end overrides each call it supports. The two
 * initEncrypt forms forward to each other, and so do the two initDecrypt forms. This lets a back
 * end implement either form, with the other form filling in or dropping the parameter OID.
 */
package ru.bravanor.cryptoservice;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Base of the back ends: the settings they share and bodies for the calls that not every back end
 * offers. Such a call throws UnsupportedOperationException where the back end has no own body.
 */
public abstract class CryptoServiceAbstract implements CryptoService {

	/**
	 * The GOST 28147-89 CryptoPro-A cipher parameters, used when no parameter OID is given.
	 */
	private static final String DEFAULT_ENCRYPT_PARAM_OID = "1.2.643.2.2.31.1";

	/**
	 * Returned by getGostExportKeys_OID; it is the same OID that PKCS10 and PKCS7 put in their
	 * public key algorithm identifiers.
	 */
	private static final String GOST_R3410_2001_OID = "1.2.643.2.2.19";

	/**
	 * The folder that native libraries are unpacked to.
	 */
	protected String tempDir = System.getProperty("java.io.tmpdir");

	/**
	 * The start algorithm of the back end.
	 */
	protected int algId;

	/**
	 * @return true in a 32-bit JVM.
	 */
	protected boolean isX86() {
		// A JVM that does not set sun.arch.data.model gives null here, so the result is false
		// rather than an error.
		return "32".equals(System.getProperty("sun.arch.data.model"));
	}

	/**
	 * @return the SHA-1 digest of data, a certificate's thumbprint.
	 */
	protected byte[] hashSHA1(byte[] data) throws CryptoException {
		try {
			// SHA-1 is an algorithm every Java platform must provide, so the catch below is not
			// expected to run.
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException x) {
			// With a null message, the text reads "Error 10" followed by the cause's message in
			// parentheses.
			throw new CryptoException(10, x);
		}
	}

	@Override
	public String getGostExportKeys_OID() {
		return GOST_R3410_2001_OID;
	}

	@Override
	public Object initEncrypt(Key key, Object[] pubkeyblobs, int exchangeKeyExportAlgId) throws CryptoException {
		// Supplies the CryptoPro-A parameter OID; a back end that overrides only the four-argument
		// form receives that OID from here.
		return initEncrypt(key, pubkeyblobs, exchangeKeyExportAlgId, DEFAULT_ENCRYPT_PARAM_OID);
	}

	@Override
	public Object initEncrypt(Key key, Object[] pubkeyblobs, int exchangeKeyExportAlgId, String encryptParamOID) throws CryptoException {
		// Drops encryptParamOID and calls the three-argument form; because each form forwards to
		// the other, a back end must override at least one of the two.
		return initEncrypt(key, pubkeyblobs, exchangeKeyExportAlgId);
	}

	@Override
	public Object initDecrypt(Key key, String pass, byte[] iv, SessionKey sessionKey) throws CryptoException {
		// Same pairing as initEncrypt: the default parameter OID is added here.
		return initDecrypt(key, pass, iv, sessionKey, DEFAULT_ENCRYPT_PARAM_OID);
	}

	@Override
	public Object initDecrypt(Key key, String pass, byte[] iv, SessionKey sessionKey, String encryptParamOID) throws CryptoException {
		// The OID is dropped here, so a back end overriding only the four-argument form must not
		// rely on this body.
		return initDecrypt(key, pass, iv, sessionKey);
	}

	@Override
	public String getOSVersion() {
		// The version getters, down to getCpShellDllVersion, all throw by default; only a back end
		// that can report these values overrides them.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMajorVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMinorVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getBuildVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCpShellDllVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Provider[] getProviders() throws CryptoException {
		// Callers that list or choose providers must be ready for UnsupportedOperationException
		// from back ends without provider choice.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setProvider(Provider provider) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Key importKey(String alias, byte[] keyMaterial) throws CryptoException {
		// Key import, key pair lookup and both deletions are optional; these four bodies all
		// throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[][] getKeyPair(String keyId) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean deleteKeyPair(String keyId, String password) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean deleteCertificate(String keyId) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object initHash(int algId) throws CryptoException {
		// Each algId overload in this class throws by default. The forms without algId have no
		// body here, so every concrete back end supplies those, and adds the algId forms only if
		// it can pick an algorithm.
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] hash(InputStream is, int blocksize, int algId) throws IOException, CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] hash(byte[] data, int algId) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] sign(byte[] x509der, String pass, byte[] data, int exchangeKeyExportAlgId) throws CryptoException {
		// Signing by certificate DER with an exchange algorithm is optional as well.
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] signHash(Key key, String pass, byte[] hash, int algId) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean verifyHash(byte[] pubkeyblob, byte[] hash, byte[] signature, int algId) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean verify(byte[] pubkeyblob, byte[] data, byte[] signature, int algId) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean verify(byte[] pubkeyblob, InputStream is, int blocksize, byte[] signature, int algId) throws CryptoException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] encryptECB(byte[] key, byte[] data) throws CryptoException {
		// The raw-key ECB and CFB ciphers also default to throwing.
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] encryptCFB(byte[] key, byte[] data) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] decryptCFB(byte[] key, byte[] data) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTSDefPolicy(String defPolicy) throws CryptoException {
		// Every time-stamp call, from policy setup to addTimestampToSignature, throws unless
		// overridden.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTSPolicies(String[] policies) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] createTimestampRequest(byte[] hash3411, String policy) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] extractThumbprint(byte[] ts_req) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] createTimestampResponse(Key key, String password, byte[] ts_req, long serialNum) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public long extractStatus(byte[] ts_resp) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] extractTimestampToken(byte[] ts_resp) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date extractTimestamp(byte[] token) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public long extractSerialNumber(byte[] token) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] addTimestampToSignature(byte[] p7Der, byte[] tsDer) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void logging(String message) {
		// Even logging throws here, so every logging call fails with an unchecked exception unless
		// the back end overrides it.
		throw new UnsupportedOperationException();
	}
}

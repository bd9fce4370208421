/*
 * CryptoServiceAbstract backed by a native OpenSSL library reached through JNI. The constructor
 * picks the 32- or 64-bit loader class, extracts and loads the library, and caches the kernel
 * version; no native method can be called before that load succeeds. Nearly every public method
 * forwards to one native method and turns a JNIException into a CryptoException through thrown,
 * which appends the native error details. Hashing and cipher work is stateful: a handle from
 * initHash, initEncrypt or initDecrypt is fed blocks flagged with isLast and finished by a final
 * call. Methods taking an algorithm id, plus a few others, throw UnsupportedOperationException.
 */
package ru.bravanor.cryptoservice.openssl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bravanor.cryptoservice.AbstractNativeAPILoader;
import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.CryptoServiceAbstract;
import ru.bravanor.cryptoservice.DecryptHandler;
import ru.bravanor.cryptoservice.EncryptHandler;
import ru.bravanor.cryptoservice.JNIException;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.SessionKey;
import ru.bravanor.cryptoservice.utils.IOUtil;

public class OpenSSL extends CryptoServiceAbstract {
	private final static Logger log = Logger.getLogger(OpenSSL.class.getName());
	
	/**
	 * Fixed name returned by getCryptoServiceName.
	 */
	private static final String CryptoServiceName = "OpenSSL";
	
	/**
	 * Loader classes chosen in initialize by process bitness; each must extend
	 * AbstractNativeAPILoader and have a no-argument constructor.
	 */
	private static final String NATIVE_API32 = "ru.bravanor.cryptoservice.openssl.nativeLib32.NativeAPI";
	private static final String NATIVE_API64 = "ru.bravanor.cryptoservice.openssl.nativeLib64.NativeAPI";
	
	/**
	 * SimpleDateFormat is not thread-safe, so extractTimestamp parses with a copy of this shared instance.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmssZ");
	
	/**
	 * Set once in initialize to the kernel version and returned by getCSPVersion.
	 */
	private String cspVersion;
	
	/**
	 * Returns a ready EncryptHandler, whereas InitDecrypt below returns a raw long context that
	 * initDecrypt wraps in an OpenSSLDecryptHandler.
	 */
	protected final native EncryptHandler InitEncrypt(Object[] pubkeyblobs, int exchangeKeyExportAlgId) throws JNIException; 
	
	protected final native long InitDecrypt(byte[] keyMaterial, String pass, byte[] iv, byte[] sessionKey) throws JNIException;
	
	protected final native Key NewKey(String password) throws JNIException;
	
	protected final native void ChangePassword(Key key, String pass, String newPass) throws JNIException;
		
	protected final native byte[] ExportX509(Key key) throws JNIException;
	
	protected final native void ImportX509(Key key, String pass, byte[] x509Der) throws JNIException;

	protected final native byte[] ExportPubKey(Key key, String pass) throws JNIException;
	
	protected final native byte[] ExportPubKeyFromX509(byte[] x509Der) throws JNIException; 
	
	/**
	 * Returns a long handle that hash(Object, ...) casts back from the boxed Long that initHash
	 * returns.
	 */
	protected final native long InitHash() throws JNIException;

	protected final native void ReleaseHash(long handle) throws JNIException;
	
	protected final native byte[] Hash(long handle, byte[] data, boolean isLast) throws JNIException;
	
	protected final native byte[] Sign(Key key, String pass, byte[] hash) throws JNIException;
	
	protected final native boolean Verify(byte[] pubkeyblob, byte[] hash, byte[] signature) throws JNIException;
	
	protected final native byte[] Encrypt(EncryptHandler handler, byte[] datablock, boolean isLast) throws JNIException;
	
	protected final native byte[] Decrypt(DecryptHandler handler, byte[] datablock, boolean isLast) throws JNIException;	
	
	protected final native int GetVersion() throws JNIException;
	
	protected final native String GetCSPName() throws JNIException;
	
	protected final native String GetKernelVersion() throws JNIException;
	
	protected final native long CreateX509Store() throws JNIException;
	
	protected final native void ReleaseX509Store(long store);
	
	protected final native void AddX509(long store, byte[] x509Der) throws JNIException;
	
	protected final native void AddCRL(long store, byte[] crlDer) throws JNIException;
	
	protected final native String[] ObtainCrlDistributionPoints(byte[] x509Der) throws JNIException;

	protected final native String[] ObtainAuthorityInfoAccess(byte[] x509Der) throws JNIException;
	
	/**
	 * Returns an int result code that getX509Error turns into text.
	 */
	protected final native int VerifyX509(long store, byte[] x509Der, boolean isMandatoryCRL, byte[][] untrustedX509Der) throws JNIException;
	
	protected final native void SetDefPolicy(String defPolicy) throws JNIException;
	
	protected final native void SetPolicies(String[] policies) throws JNIException;
	
	protected final native byte[] CreateTimestampRequest(byte[] hash, String policy) throws JNIException;
	
	protected final native byte[] ExtractThumbprint(byte[] ts_req) throws JNIException;
	
	protected final native byte[] CreateTimestampResponse(Key key, String password, byte[] ts_req, long serialNum) throws JNIException;

	protected final native long ExtractStatus(byte[] ts_resp) throws JNIException;
	
	protected final native byte[] ExtractTimestampToken(byte[] ts_resp) throws JNIException; 
	
	protected final native long ExtractSerialNumber(byte[] token) throws JNIException; 
	
	protected final native byte[] ExtractTimestamp(byte[] token) throws JNIException; 

	protected final native byte[] AddTimestampToSignature(byte[] p7Der, byte[] tsDer) throws JNIException;
	
	public OpenSSL() throws CryptoException {
		initialize();
	}
	
	/**
	 * Loads the 32-bit loader class when isX86() is true, otherwise the 64-bit one; the loader
	 * extracts the library under tempDir and returns its path for System.load. Class-loading,
	 * instantiation, access and link failures are all logged and rethrown as CryptoException with
	 * code 2.
	 */
	private OpenSSL initialize() throws CryptoException {
		final String nativeClass = isX86() ? NATIVE_API32 : NATIVE_API64;
		String libPath = null;
		try {
			Class<AbstractNativeAPILoader> nativeAPI_class = (Class<AbstractNativeAPILoader>) Class.forName(nativeClass);
			AbstractNativeAPILoader loader = nativeAPI_class.newInstance();
			libPath = loader.load(new File(tempDir));
			System.load(libPath);
			// These are the first native calls, so a library that loaded but does not link
			// surfaces here as UnsatisfiedLinkError.
			log.log(Level.INFO, String.format("The OpenSSL Kernel: %s", getKernelVersion()));
			log.log(Level.INFO, String.format("The OpenSSL Library %s version was initialized successfully.", getVersion()));
			// the kernel version is used as the CSP version
			cspVersion = getKernelVersion();
			return this;
		} catch (ClassNotFoundException x) {
			log.log(Level.SEVERE, MessageFormat.format("The class: {0} has not been loaded before.",  nativeClass), x);
			throw new CryptoException(2, x);
		} catch (InstantiationException x) {
			log.log(Level.SEVERE, MessageFormat.format("The class: {0} has not been loaded before.",  nativeClass), x);
			throw new CryptoException(2, x);
		} catch (IllegalAccessException x) {
			log.log(Level.SEVERE, MessageFormat.format("The class: {0} has not been loaded before.",  nativeClass), x);
			throw new CryptoException(2, x);
		} catch (UnsatisfiedLinkError x) {
			log.log(Level.SEVERE, MessageFormat.format("Loading native library {0} fail.", libPath), x);
			throw new CryptoException(2, x);
		}		
	}	
	@Override
	public Key newKeyObj(String alias) {return new OpenSSLKey(alias, null);}
	
	@Override
	public int getVersion() throws CryptoException{
		try {
			return GetVersion();
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public String getKernelVersion() throws CryptoException{
		try {
			return GetKernelVersion();
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public String getCryptoServiceName() {return CryptoServiceName;}
	
	@Override
	public String getCSPName() throws CryptoException {
		try {
			return GetCSPName();
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public String getCSPVersion() throws CryptoException {
		return cspVersion;
	}
	
	@Override
	public Key createKeyPair(String alias, String password) throws CryptoException {
		try {
			// NewKey creates the key under the given password; the alias is only set on the Java
			// object afterwards.
			Key key = NewKey(password);			
			key.setAlias(alias);
			return key;
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	@Override
	public void changePassword(Key key, String pass, String newPass) throws CryptoException {
		try {
			ChangePassword(key, pass, newPass);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public Object initHash() throws CryptoException {
		try {
			return InitHash();
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public Object initHash(int algId) throws CryptoException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void releaseHash(Object hashHandler) throws CryptoException {/*do nothing*/}
	
	@Override
	public byte[] hash(Object handle, byte[] data, boolean isLast) throws CryptoException {
		try {
			// The handle must be the Long from initHash; any other type fails the cast with
			// ClassCastException.
			return Hash((Long) handle, data, isLast);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public byte[] hash(InputStream is, int blocksize) throws IOException, CryptoException {
		try {
		// Full reads are passed as the shared buffer, short reads as an exact-length copy; with
		// reads that fill the buffer, a 10000-byte stream with blocksize 4096 gives 4096, 4096 and
		// a copied 1808, then a final call with null data and isLast true returns the digest.
		byte[] buffer = new byte[blocksize];
		BufferedInputStream bis = new BufferedInputStream(is, blocksize);
		long handler = InitHash();
		int len;
		try {
		while ((len = bis.read(buffer)) > 0) {
			byte[] blockdata;
			if (len == blocksize) {
				blockdata = buffer;
			} else {
				blockdata = Arrays.copyOfRange(buffer, 0, len);
			}
			hash(handler, blockdata, false);
		}
		} catch (IOException | CryptoException x) {
			// On a read or hashing failure the native handle is freed with ReleaseHash before
			// rethrowing; the success path ends with the final hash call instead.
			ReleaseHash(handler);
			throw x;
		}
		return hash(handler, null, true);
		
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override 
	public byte[] hash(InputStream is, int blocksize, int algId) throws IOException, CryptoException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public byte[] hash(byte[] data) throws CryptoException {
		Long hashHandler = null;
		try {
			// The whole array is hashed in one call with isLast true.
			hashHandler = (Long) initHash();
			return Hash(hashHandler, data, true);
		} catch (JNIException x) {
			throw thrown(x);
		} finally {
			if (hashHandler != null) releaseHash(hashHandler);
		}		
	}
	
	@Override
	public byte[] hash(byte[] data, int algId) throws CryptoException {
		throw new UnsupportedOperationException();
	}

	
	@Override
	public byte[] signHash(Key key, String pass, byte[] hash) throws CryptoException {
		try {			
			// The native signature goes through IOUtil.swap, and the verify methods pass
			// signatures back through it before Verify, so both sides use the same form.
			return IOUtil.swap(Sign(key, pass, hash));
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public byte[] sign(Key key, String pass, byte[] data) throws CryptoException {
		try {			
			// Unlike signHash, the data is hashed first with hash(byte[]).
			return IOUtil.swap(Sign(key, pass, hash(data)));
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public byte[] exportPubKey(Key key, String pass) throws CryptoException {
		try {			
			return ExportPubKey(key, pass);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public byte[] exportPubKeyFromX509(byte[] x509) throws CryptoException {
		try {
			return ExportPubKeyFromX509(x509);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}	
	
	@Override
	public byte[] exportPubKeyFromPKCS10(byte[] x509) throws CryptoException {
		throw new UnsupportedOperationException();
	}	
	
	@Override
	public boolean verifyHash(byte[] pubkeyblob, byte[] hash, byte[] signature) throws CryptoException {
		try {
			return Verify(pubkeyblob, hash, IOUtil.swap(signature));
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public boolean verify(byte[] pubkeyblob, byte[] data, byte[] signature) throws CryptoException {
		try {
			// The data is hashed here, then the swapped signature is checked against that hash.
			return Verify(pubkeyblob, hash(data), IOUtil.swap(signature));
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public boolean verify(byte[] pubkeyblob, InputStream is, int blocksize, byte[] signature) throws CryptoException, IOException {
		try {
			return Verify(pubkeyblob, hash(is, blocksize), IOUtil.swap(signature));
		} catch (JNIException x) {
			throw thrown(x);
		}
	}	
	
	@Override
	public Object initEncrypt(Key key, Object[] pubkeyblobs, int exchangeKeyExportAlgId, String encryptParamOID) throws CryptoException {
		try {
			// The key and encryptParamOID arguments are not used; only the public-key blobs and
			// the exchange algorithm id reach the native side.
			return InitEncrypt(pubkeyblobs, exchangeKeyExportAlgId);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public byte[] encrypt(Object handler, byte[] datablock, boolean isLast) throws CryptoException {
		try {
			return Encrypt((EncryptHandler) handler, datablock, isLast);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public byte[] encrypt(Object handler, byte[] data) throws CryptoException {
		try {
			// Encrypts the whole array as one final block.
			return Encrypt((EncryptHandler) handler, data, true);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}	
	
	@Override
	public void releaseEncrypt(Object handler) throws CryptoException {	
		try {			
			// Only a handler with a nonzero ctx gets a last Encrypt call with null data and isLast
			// true; a null handler or zero ctx is skipped.
			if (handler != null && ((OpenSSLEncryptHandler) handler).getCtx() != 0) {
				Encrypt((EncryptHandler) handler, null, true);
			}
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public Object initDecrypt(Key key, String pass, byte[] iv, SessionKey sessionKey, String encryptParamOID) throws CryptoException {
		try {
			// The key must be an OpenSSLKey, and its material, password, IV and session-key bytes
			// go to the native side; encryptParamOID is not used, and a null sessionKey throws
			// NullPointerException.
			return new OpenSSLDecryptHandler(InitDecrypt(((OpenSSLKey) key).getKeyMaterial(), pass, iv, sessionKey.getSessionKey()));
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
		
	@Override
	public byte[] decrypt(Object handler, byte[] datablock, boolean isLast) throws CryptoException {
		try {
			return Decrypt((DecryptHandler) handler, datablock, isLast);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	@Override
	public byte[] decrypt(Object handler, byte[] data) throws CryptoException {
		try {
			return Decrypt((DecryptHandler) handler, data, true);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public void releaseDecrypt(Object handler) throws CryptoException {
		try {
			// Mirrors releaseEncrypt: a final Decrypt call with null data runs only when ctx is
			// nonzero.
			if (handler != null && ((OpenSSLDecryptHandler) handler).getCtx() != 0) {
				Decrypt((DecryptHandler) handler, null, true);
			}
		} catch (JNIException x) {
			throw thrown(x);
		}		
	}

	@Override
	public byte[] exportX509(Key key) throws CryptoException {
		try {
			return ExportX509(key);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}

	@Override
	public void importX509(Key key, String pass, byte[] x509Der) throws CryptoException {
		try {
			ImportX509(key, pass, x509Der);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public Key importKey(String alias, byte[] keyMaterial) {
		// Wraps existing material without calling native code.
		return new OpenSSLKey(alias, keyMaterial);
	}
	
	@Override
	public int verifyX509(byte[] x509Der, byte[][] trustedX509Der, byte[] crlDer, boolean isMandatoryCRL, byte[][] untrustedX509Der) throws CryptoException {
		// Zero marks a store not yet created, so the finally block skips release when
		// CreateX509Store itself fails.
		long x509Store = 0;
		try {			
			x509Store = CreateX509Store();
			// Trusted certificates and the optional CRL go into a temporary store that exists only
			// for this call.
			if (trustedX509Der != null) {
				for (byte[] cert: trustedX509Der) {
					AddX509(x509Store, cert);
				}
			}			
			if (crlDer != null) {
				AddCRL(x509Store, crlDer);
			}
			return VerifyX509(x509Store, x509Der, isMandatoryCRL, untrustedX509Der);
		} catch (JNIException x) {
			throw thrown(x);
		} finally {			
			if (x509Store != 0) ReleaseX509Store(x509Store);
		}
	}
	
	@Override 
	public String getX509Error(int errorCode) {
		// Unknown codes fall back to a fixed message instead of null.
		String errorMsg = X509ValidErrors.getError(errorCode);
		if (errorMsg == null) {
			errorMsg = "Unknown error.";
		}
		return errorMsg;
	}
	
	@Override
	public String[] extractDistributionPoints(byte[] x509Der) throws CryptoException {
		try {
		return ObtainCrlDistributionPoints(x509Der);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}
	
	@Override
	public String[] extractAuthorityInfoAccess(byte[] x509Der) throws CryptoException {
		try {
			return ObtainAuthorityInfoAccess(x509Der);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}

	@Override
	public SessionKey[] getSessionKeys(Object encryptHandler) {
		// Reads the session keys and IV stored in the EncryptHandler that initEncrypt returned.
		return ((EncryptHandler) encryptHandler).getSessionKeys();
	}
	
	@Override
	public byte[] getIv(Object encryptHandler) {
		return ((EncryptHandler) encryptHandler).getIv();
	}

	@Override
	public Key[] getKeys(int mode) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTSDefPolicy(String defPolicy) throws CryptoException {
		try {
			SetDefPolicy(defPolicy);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}

	@Override
	public void setTSPolicies(String[] policies) throws CryptoException {
		try {
			SetPolicies(policies);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}

	@Override
	public byte[] createTimestampRequest(byte[] hash3411, String policy) throws CryptoException {
		try {
			return CreateTimestampRequest(hash3411, policy);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}

	@Override
	public byte[] extractThumbprint(byte[] ts_req) throws CryptoException {
		try {
			return ExtractThumbprint(ts_req);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}

	@Override
	public byte[] createTimestampResponse(Key key, String password, byte[] ts_req, long serialNum) throws CryptoException {
		try {
			return CreateTimestampResponse(key, password, ts_req, serialNum);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}

	@Override
	public long extractStatus(byte[] ts_resp) throws CryptoException {
		try {
			return ExtractStatus(ts_resp);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}

	@Override
	public byte[] extractTimestampToken(byte[] ts_resp) throws CryptoException {
		try {
			return ExtractTimestampToken(ts_resp);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}

	@Override
	public Date extractTimestamp(byte[] token) throws CryptoException {
		try {
			// The native bytes are decoded with the platform charset, and a trailing "Z" becomes
			// "+0000" so the pattern's Z zone field can parse it; a ParseException becomes
			// IllegalArgumentException with its message and its own cause.
			return ((SimpleDateFormat) SDF.clone()).parse(new String(ExtractTimestamp(token)).replaceAll("Z$", "+0000"));
		} catch (JNIException x) {
			throw thrown(x);
		} catch (ParseException x) {
			throw new IllegalArgumentException(x.getMessage(), x.getCause());
		}
	}
	
	@Override
	public long extractSerialNumber(byte[] token) throws CryptoException {
		try {
			return ExtractSerialNumber(token);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}

	@Override
	public byte[] addTimestampToSignature(byte[] p7Der, byte[] tsDer) throws CryptoException {
		try {
			return AddTimestampToSignature(p7Der, tsDer);
		} catch (JNIException x) {
			throw thrown(x);
		}
	}	
	
	/**
	 * Преобразует JNIException в CryptoException. Включает в сообщение CryptoException детали исключения и ошибок Openssl, если детали включены в исключение. 
	 *
	 * @param x JNI-исключение.
	 *
	 * @return CryptoException
	 */	
	private CryptoException thrown(JNIException x) {
		// Uses the "java.line.separator" property, falling back to "\n" when it is unset.
		String EOL = System.getProperty("java.line.separator", "\n");
		// The message starts as "(code) message"; if native messages exist, "Details:" follows,
		// then each one on its own line with its native code, and the JNIException is kept as the
		// cause.
		StringBuilder msg = new StringBuilder("(" + x.getCode() + ") " + x.getMessage());
		if (x.getNativeMessage() != null) {
			msg.append("Details:");
			for (JNIException.NativeMessage nativeMessage : x.getNativeMessage()) {
				msg.append(EOL).append(nativeMessage.message).append(" (nativeCode=").append(nativeMessage.code).append(")");
			}
		}
		return new CryptoException(msg.toString(), x);
	}

	@Override
	public void logging(String message) {
		// Routes caller messages to this class's logger at INFO level.
		log.info(message);
	}
}

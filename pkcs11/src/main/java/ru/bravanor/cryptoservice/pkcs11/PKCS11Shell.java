/*
 * Implements the CryptoService contract over a native PKCS#11 module. It manages GOST R 34.10 key
 * pairs and certificates on tokens, signs and verifies, hashes with GOST R 34.11, and encrypts
 * with GOST 28147 using key transport. getInstance first extracts a helper native library from
 * resources into the temp directory and loads it, then opens the PKCS#11 module through the
 * wrapper. Most operations turn a key alias into a session via getSession, which checks the
 * alias→slot keyCache and otherwise scans every slot that holds a token. Private-key access goes
 * through login, which uses a per-token PinChecker from pinCache or a PIN dialog. The streaming
 * encrypt, decrypt and hash calls return handles that keep a session open until the matching
 * release call.
 */
package ru.bravanor.cryptoservice.pkcs11;

import com.argos.asn1.Asn1Exception;
import com.argos.cipher.asn1ext.X509certificate;
import com.argos.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.argos.cipher.asn1ext.notions.KeyTransport;
import com.argos.cipher.asn1ext.notions.SubjectPublicKeyInfo;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.CryptoService;
import ru.bravanor.cryptoservice.CryptoServiceAbstract;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.Provider;
import ru.bravanor.cryptoservice.SessionKey;
import ru.bravanor.cryptoservice.pkcs11.ui.PinInputDlg;
import ru.bravanor.cryptoservice.utils.IOUtil;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import static ru.bravanor.cryptoservice.pkcs11.PKCS11ConstantsEx.*;

/**
 * Instances come only from getInstance, because the constructor is private. Each instance holds
 * its own wrapper, key cache and PIN cache. The flag recording that the native helper is loaded is
 * static and is shared by all instances.
 */
public class PKCS11Shell extends CryptoServiceAbstract {
	private static final Logger log = Logger.getLogger(PKCS11Shell.class.getName());
	private static final String CryptoServiceName = "PKCS#11";
	
	/**
	 * When this value is passed as the export algorithm id, createExchangeKey selects the
	 * CKD_CPDIVERSIFY_KDF derivation function. initDecrypt always passes it, so only transports
	 * produced with this id can be opened.
	 */
	public static final int CALG_PRO_EXPORT = 26143; // Алгоритм экспорта ключа
	/**
	 * Directory where loadPKCS11Ex writes the extracted helper library before System.load.
	 */
	private static final String TEMP_DIR = System.getProperties().getProperty("java.io.tmpdir");
	private static final String X86 = "x86";
	/**
	 * Chosen only when os.arch is exactly "x86". Any other value, such as "amd64", selects the
	 * 64-bit library below.
	 */
	private static final String PKCS11Ex32_DLL = "pkcs11ex32.dll";
	private static final String PKCS11Ex64_DLL = "pkcs11ex64.dll";
	public static final String EPHEMERAL_KEY_ID = "ephemeral key";
	/**
	 * PUB_KEY and PRV_KEY are indexes into the two-element handle arrays built by the getKeyPair
	 * overloads, and into the byte[][] returned by the public getKeyPair.
	 */
	private static final int PUB_KEY = 0;
	private static final int PRV_KEY = 1;	
	
	// алгоритм шифрования 1.2.643.2.2.19
	public static final String ENCRYPT_GOST_R3410_OID = "1.2.643.2.2.19";
	
	// параметры ключа ГОСТ Р 34.10 1.2.643.2.2.35.1
	private static final byte[] STR_CRYPTO_PRO_A = new byte[]{6, 7, 42, (byte)133, 3, 2, 2, 35, 1};
	
	// ИД Алгоритма hash 1.2.643.2.2.30.1
	private static final String STR_CRYPTO_PRO_HASH1_OID = "1.2.643.2.2.30.1";
	/**
	 * The byte form goes into PKCS#11 templates as CKA_GOSTR3411_PARAMS and into the digest
	 * mechanism in initHash. The string form above is used in the ASN.1 AlgorithmIdentifier built
	 * by initEncrypt.
	 */
	private static final byte[] STR_CRYPTO_PRO_HASH1 = new byte[]{6, 7, 42, (byte)133, 3, 2, 2, 30, 1};
	
	// ИД Алгиритма шифрования 1.2.643.2.2.31.1
	private static final String STR_CRYPTO_PRO_CIPHER_ID_A = "1.2.643.2.2.31.1";
	/**
	 * The byte form is placed in every GOST 28147 key template as CKA_GOST28147_PARAMS. The string
	 * form names the cipher inside the KeyTransport structure.
	 */
	private static final byte[] STR_CRYPTO_PRO_CIPHER_A = new byte[]{6, 7, 42, (byte)133, 3, 2, 2, 31, 1};
	
	// ИД набора параметров оформления согласования ключа 1.2.643.2.2.36.0
	private static final String STR_CRYPTO_PRO_XCHA_PARAM_SET_OID = "1.2.643.2.2.36.0";
	
	// Атрибуты для экспорта производного секретного ключа
	private static final CK_ATTRIBUTE[] DERIVED_TEMPLATE = new CK_ATTRIBUTE[]{
		new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
		new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOST28147),
		new CK_ATTRIBUTE(CKA_TOKEN, false),
		new CK_ATTRIBUTE(CKA_PRIVATE, false),
		new CK_ATTRIBUTE(CKA_ENCRYPT, true),
		new CK_ATTRIBUTE(CKA_DECRYPT, true),
		new CK_ATTRIBUTE(CKA_WRAP, true),
		new CK_ATTRIBUTE(CKA_UNWRAP, true),
		new CK_ATTRIBUTE(CKA_GOST28147_PARAMS, STR_CRYPTO_PRO_CIPHER_A)};
	
	// Атрибуты для создания секретного ключа
	private static final CK_ATTRIBUTE[] SECRET_KEY_TEMPLATE = new CK_ATTRIBUTE[]{
		new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
		new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOST28147),
		new CK_ATTRIBUTE(CKA_TOKEN, false),
		new CK_ATTRIBUTE(CKA_PRIVATE, false),
		new CK_ATTRIBUTE(CKA_ENCRYPT, true),
		new CK_ATTRIBUTE(CKA_DECRYPT, true),
		new CK_ATTRIBUTE(CKA_WRAP, true),
		new CK_ATTRIBUTE(CKA_UNWRAP, true),
		new CK_ATTRIBUTE(CKA_EXTRACTABLE, true),
		new CK_ATTRIBUTE(CKA_GOST28147_PARAMS, STR_CRYPTO_PRO_CIPHER_A)};
	
	/**
	 * Set only after System.load succeeds. Once it is true, later getInstance calls skip both the
	 * copy and the load, even though they still compute a fresh temp path.
	 */
	private static boolean isPkcs11Ex = false;
	/**
	 * Assigned in getInstance right after construction. Every token call goes through it.
	 */
	private PKCS11 wrapper = null;
	/**
	 * Copied onto each key returned by createKeyPair. It has no other effect in this class.
	 */
	private boolean isCryptoARM = false;
	
	/**
	 * Holds per-operation state for streaming encryption and decryption. hSession stays open from
	 * init until releaseEncrypt or releaseDecrypt, and hSecretKey is a session object destroyed by
	 * that release. The iv and sessionKeys fields are filled only by initEncrypt.
	 */
	private class CipherHandler {
		public long hSession;
		public long hSecretKey;
		public byte[] iv;
		public SessionKey[] sessionKeys;
	}
	
	/**
	 * Maps an alias to the slot where its public key was last found. getSession and getKeys(int)
	 * add entries. Entries are removed when the key is no longer found there or when the pair is
	 * deleted.
	 */
	private Map<String, Long> keyCache = new HashMap<String, Long>();
	/**
	 * Keyed by the trimmed token serial number, so a remembered PIN belongs to a token rather than
	 * to a key.
	 */
	private Map<String, PinChecker> pinCache = new HashMap<String, PinChecker>();
	private Frame owner = null;
	
    private PKCS11Shell(){
        super();
    }
	
    /**
     * Reads Implementation-Version from the package manifest and falls back to a fixed string when
     * there is none. The get*Version methods parse this value.
     */
    private String getImplementationVersion() {
    	String version = getClass().getPackage().getImplementationVersion(); 
    	return ((version == null) ? "5.0.1" : version);
    }

	/**
	 * Each call extracts and loads the helper at most once per JVM, but always opens the named
	 * PKCS#11 module anew.
	 */
	public static CryptoService getInstance(String pkcs11_name) throws CryptoException {
		
		///////////////////////////////////////////////////////////////
		//
		//  loading pkcs11ex_dll
		//
		//////////////////////////////////////////////////////////////
		String osArch = System.getProperty("os.arch");
		String lib_name = osArch.equals(X86) ? PKCS11Ex32_DLL : PKCS11Ex64_DLL;
		// A random UUID keeps concurrent or repeated runs from overwriting a library file that
		// another process may hold open. For example, "pkcs11ex64.dll" becomes
		// "pkcs11ex64<uuid>.dll" in the temp directory.
		String lib_path = new File(TEMP_DIR, getLibraryName(lib_name, UUID.randomUUID().toString())).getPath();
		try {
			// The helper is loaded first, so a missing or unloadable helper aborts before the
			// PKCS#11 module is opened.
			loadPKCS11Ex(lib_name, lib_path);
			PKCS11Shell instance = new PKCS11Shell();
			instance.wrapper = PKCS11.getInstance(pkcs11_name, "C_GetFunctionList", new CK_C_INITIALIZE_ARGS(), false);
			log.info("The PKCS#11 library was initialized.");
			log.info("The native PKCS#11 library is [" + pkcs11_name + "].");
			log.info("The extended PKCS#11 wrapper is [" + lib_path + "].");
			return instance;
		} catch (Throwable x) {
			log.log(Level.SEVERE, "An error occuered during initializing a PKCS#11 support.", x);
			throw new CryptoException(2, x);
		}
	}
	
	/**
	 * Joins the base name, the uuid, and "." plus the extension, leaving out the dot when the
	 * extension is null or empty. For example, ("a.dll", "X") gives "aX.dll" and ("a", "X") gives
	 * "aX".
	 */
	private static String getLibraryName(String name, String uuid) {
		String libName = IOUtil.getFileNameWithoutExt(name);
		String libExt = IOUtil.getFileExt(name);
		return libName + uuid + ((libExt == null || libExt.isEmpty()) ? "" : ("." + libExt));
	}
	
    /**
     * Sessions here are opened read/write, so a user login shows up as CKS_RW_USER_FUNCTIONS. Any
     * other state, including public or SO sessions, counts as not logged in.
     */
    public boolean isLogined(long sessionId) throws PKCS11Exception {
    	CK_SESSION_INFO si = wrapper.C_GetSessionInfo(sessionId);
    	return (si.state == CKS_RW_USER_FUNCTIONS);
    }
    
    /**
     * Returns 0 when the wrapper gives no session info. PKCS#11 errors become code 69.
     */
    public long getSlotBySession(long sessionId) throws CryptoException {
    	try {
			long slotId = 0;
			CK_SESSION_INFO si = wrapper.C_GetSessionInfo(sessionId);
			if (si != null) {
				slotId = si.slotID;
			}
			return slotId;
        } catch (PKCS11Exception x) {
			throw new CryptoException(69, x);
		}
    }
    
    /**
     * Probes the slot with C_GetSlotInfo. Any PKCS#11 error, such as a slot that has gone away,
     * reads as false.
     */
    public boolean isSlot(long slotId) {
    	try {
			wrapper.C_GetSlotInfo(slotId);
			return true;
        } catch (PKCS11Exception x) {
        	return false;
		}
    }
    
	/**
	 * Returns an open read/write session on a token that holds the alias, or 0 when no token does.
	 * The caller owns the session and must close it. A null alias yields a session on the first
	 * slot with a token. Aliases are located only through their public key object, so no login
	 * happens here.
	 */
	private long getSession(String keyId) throws CryptoException {
		long sessionId = 0;        	
		if ((keyId != null) && (keyCache.get(keyId) != null)) {
			long slotId = keyCache.get(keyId);
			// The cached slot is tried first. A stale entry, where the key is gone, is dropped,
			// and the method falls through to the full scan below.
			if (isSlot(slotId)) {
				try {
					sessionId = wrapper.C_OpenSession(slotId, CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
					long hKey = getKey(sessionId, keyId, false);
					if (hKey == 0) {
						keyCache.remove(keyId);
						wrapper.C_CloseSession(sessionId);
						sessionId = 0;
					}
				} catch (PKCS11Exception x) {
					throw new CryptoException(70, keyId, x);
				}	
			}			
		}
		// Scans only slots with a token present and stops at the first match. It records that slot
		// in keyCache and closes the sessions opened on non-matching slots.
		if (sessionId == 0) {
			try {
				long[] slots = wrapper.C_GetSlotList(true);
	        	if ((slots != null) && (slots.length > 0)) {
		        	for (int i = 0; i < slots.length && sessionId == 0; i++) {
				        long hSession = wrapper.C_OpenSession(slots[i], CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
    		        	if (keyId == null) {
    		        		sessionId = hSession;
    		        	}
    		        	else {
        					long hKey = getKey(hSession, keyId, false);
        					if (hKey != 0) {
        						sessionId = hSession;
        						keyCache.put(keyId, slots[i]);
        					}
        					else {
        						wrapper.C_CloseSession(hSession);
        					}
    		        	}
		        	}
				}
	        } catch (PKCS11Exception x) {
				throw new CryptoException(70, keyId, x);
			}
		}
		return sessionId;
	}
	
	private long getSlot(String keyId) throws CryptoException {
		long result = 0;
		long sessionId = getSession(keyId);
		if (sessionId != 0) {
			try {
				CK_SESSION_INFO si = wrapper.C_GetSessionInfo(sessionId);
				if (si != null) {
					result = si.slotID;
				}
	        } catch (PKCS11Exception x) {
				throw new CryptoException(68, keyId, x);
			}
			finally {
				try {
					wrapper.C_CloseSession(sessionId);
				} catch (Exception x) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns true only when login succeeds. An explicit PIN wins over a remembered one, and
	 * either is tried once with no dialog on failure. The dialog appears only when no PIN is given
	 * and none is stored. It receives the slot's manufacturer and description, untrimmed, together
	 * with the per-token checker.
	 */
	private boolean getUserPin(long sessionId, char[] pin) throws CryptoException {
		try {
			long slotId = getSlotBySession(sessionId);
	    	CK_SLOT_INFO si = wrapper.C_GetSlotInfo(slotId);		            	
	    	CK_TOKEN_INFO ti = wrapper.C_GetTokenInfo(slotId);
	    	PinChecker checker = getPinChecker(ti.serialNumber);
	    	if ((pin != null) || (checker.isStorePin() && (checker.getPin() != null))) {
	    		 // CKR_OK
	    		 return checker.check(sessionId, ((pin != null) ? pin : checker.getPin())) == 0L;
	    	}
	    	return PinInputDlg.showDialog(null, new String(si.manufacturerID), new String(si.slotDescription), sessionId, checker); 
        } catch (PKCS11Exception x) {
			throw new CryptoException(49, x);		
		}		
	}
	
	/**
	 * CK_TOKEN_INFO serial numbers are blank-padded fixed-width fields, so trimming makes the same
	 * token map to the same cache entry. The first request for a token creates a checker, and
	 * later requests reuse it.
	 */
	private PinChecker getPinChecker(char[] serialNumber) {
		String id = new String(serialNumber).trim();
		PinChecker pinChecker = pinCache.get(id);
		if (pinChecker == null) {
			pinChecker = getDefaultPinChecker();
			pinCache.put(id, pinChecker);
		}
		return pinChecker;
	}
	
	/**
	 * Builds a checker that remembers nothing until isStorePin(true) is called. check then keeps
	 * the last successful PIN, which getUserPin reuses without a dialog.
	 */
	private PinChecker getDefaultPinChecker() {
		return new PinChecker() {
			private boolean isStorePin = false;
			private char[] pin;
			
			@Override
			public boolean isStorePin() {
				return isStorePin;
			}
			@Override
			public void isStorePin(boolean isStorePin) {
				this.isStorePin = isStorePin;				
			}
			@Override
			public char[] getPin() {
				return pin;
			}
			@Override
			public void setPin(char[] pin) {
				this.pin = pin;				
			}
			@Override
			public boolean isFinalAttempt(long hSession) {
		        return isFlag(hSession, CKF_USER_PIN_FINAL_TRY);
			}
			@Override
			public boolean isLocked(long hSession) {
				return isFlag(hSession, CKF_USER_PIN_LOCKED);
			}
			// Reads the token flags through the session's slot. Any failure, including an invalid
			// session, reads as the flag being unset.
			private boolean isFlag(long hSession, long flag) {
	        	try {
		        	CK_SESSION_INFO si = wrapper.C_GetSessionInfo(hSession);		            	
					CK_TOKEN_INFO ti = wrapper.C_GetTokenInfo(si.slotID);
					return ((ti.flags & flag) != 0);
				} catch (Exception x) {
					return false;
				}
			}
			@Override
			public long check(long hSession, char[] pin) {
		        try {
		        	wrapper.C_Login(hSession, CKU_USER, pin);
		        	if (isStorePin()) {
		        		setPin(pin);
		        	}
		        	return 0L;
		        } catch (PKCS11Exception x) {
		        	return x.getErrorCode();
				}
			}			
		};
	}

	/**
	 * Copies the bundled resource to lib_path in 4 KB chunks, then loads it. A copy failure is
	 * remembered but the load is still attempted. If the load then fails, the copy error is thrown
	 * in preference because it is the root cause. A missing resource gives a null stream, and the
	 * resulting exception is reported as code 1.
	 */
	private static void loadPKCS11Ex(String pkcs11ex_dll, String lib_path) throws CryptoException {
		CryptoException thrown = null;
		byte[] buffer = new byte[4096];
		if (!isPkcs11Ex) {
			OutputStream dst_pkcs11ex_dll = null;
			InputStream src_pkcs11ex_dll = null;
	    	try {
	    		dst_pkcs11ex_dll = new FileOutputStream(lib_path);
	    		src_pkcs11ex_dll = PKCS11Shell.class.getResourceAsStream("native_lib/" + pkcs11ex_dll);			    	
		        int len;
		        while ((len = src_pkcs11ex_dll.read(buffer)) > 0) {
		        	dst_pkcs11ex_dll.write(buffer, 0, len);
		        }
	    	}
	    	catch (Throwable x) {
				thrown = new CryptoException(1, lib_path, x);
			}
	    	finally {
	    		if (dst_pkcs11ex_dll != null) {
	    			try {dst_pkcs11ex_dll.close();} catch (Exception x) {}
	    		}
	    		if (src_pkcs11ex_dll != null) {
	    			try {src_pkcs11ex_dll.close();} catch (Exception x) {}
	    		}
	    	}
	    	try {
				System.load(lib_path);
				isPkcs11Ex = true;
				// The temp copy is scheduled for deletion only after a successful load.
				new File(lib_path).deleteOnExit();
			} catch (Throwable x) {
				if (thrown != null) {
					throw thrown;
				}
				throw new CryptoException(1, lib_path, x);
			}
		}
	}
	
	private CK_ATTRIBUTE[] getPrivateTemplate(String keyId) {
		CK_ATTRIBUTE[] prvKeyTemplate = new CK_ATTRIBUTE[]{
			new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
			new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOSTR3410),
			new CK_ATTRIBUTE(CKA_TOKEN, true),
			new CK_ATTRIBUTE(CKA_PRIVATE, true)
		};
		return prvKeyTemplate;
	}
	
	private CK_ATTRIBUTE[] getPublicTemplate(String keyId, byte[] publicKey) {
		CK_ATTRIBUTE[] pubKeyTemplate = new CK_ATTRIBUTE[]{
			new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY),
			new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOSTR3410),
			new CK_ATTRIBUTE(CKA_TOKEN, true),
			new CK_ATTRIBUTE(CKA_PRIVATE, false),
			new CK_ATTRIBUTE(CKA_ID, keyId.toCharArray()),
			new CK_ATTRIBUTE(CKA_LABEL, ("public key " + keyId).toCharArray()),
			new CK_ATTRIBUTE(CKA_GOSTR3410_PARAMS, STR_CRYPTO_PRO_A),
			new CK_ATTRIBUTE(CKA_GOSTR3411_PARAMS, STR_CRYPTO_PRO_HASH1),
			new CK_ATTRIBUTE(CKA_GOST28147_PARAMS, STR_CRYPTO_PRO_CIPHER_A),
			new CK_ATTRIBUTE(CKA_VALUE, publicKey)
		};
		return pubKeyTemplate;
	}
	
	private CK_ATTRIBUTE[] getPublicTemplate2(String keyId) {
		CK_ATTRIBUTE[] pubKeyTemplate = new CK_ATTRIBUTE[]{
			new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY),
			new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOSTR3410),
			new CK_ATTRIBUTE(CKA_TOKEN, true),
			new CK_ATTRIBUTE(CKA_PRIVATE, false),
			new CK_ATTRIBUTE(CKA_LABEL, ("public key " + keyId).toCharArray()),
			new CK_ATTRIBUTE(CKA_GOSTR3410_PARAMS, STR_CRYPTO_PRO_A),
			new CK_ATTRIBUTE(CKA_GOSTR3411_PARAMS, STR_CRYPTO_PRO_HASH1),
			new CK_ATTRIBUTE(CKA_GOST28147_PARAMS, STR_CRYPTO_PRO_CIPHER_A),
		};
		return pubKeyTemplate;
	}
	
	/**
	 * Returns the raw CKA_VALUE bytes. These are DER for certificate objects and the key value for
	 * GOST key objects. The object must allow that attribute to be read.
	 */
	private byte[] getValue(long hSession, long hObject) throws PKCS11Exception {
		CK_ATTRIBUTE[] attrValue = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_VALUE)};
		wrapper.C_GetAttributeValue(hSession, hObject, attrValue);
		return attrValue[0].getByteArray();
	}
	
	private String getId(long hSession, long hObject) throws PKCS11Exception {
		CK_ATTRIBUTE[] attrValue = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_ID)};
		wrapper.C_GetAttributeValue(hSession, hObject, attrValue);
		return new String(attrValue[0].getByteArray());
	}
	
	/**
	 * Finds the first GOST R 34.10 key with the given private flag, returning 0 when none matches.
	 * A null alias matches any such key. CKA_ID is compared with keyId.getBytes(), so the alias
	 * must encode to the same bytes that were stored as the ID.
	 */
	private long getKey(long sessionId, String keyId, String pass, boolean isPrivate) throws CryptoException {
		long[] keys = null;
    	CK_ATTRIBUTE[] keyAttributes;
    	if (keyId != null) {
    		keyAttributes = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOSTR3410), new CK_ATTRIBUTE(CKA_PRIVATE, isPrivate), new CK_ATTRIBUTE(CKA_ID, keyId.getBytes())};
    	}
    	else {
    		keyAttributes = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOSTR3410), new CK_ATTRIBUTE(CKA_PRIVATE, isPrivate)};
    	}
    	// Private objects are visible only to a logged-in session, so login must run before the
    	// search. A null pass lets login use a remembered PIN or the dialog.
    	if (isPrivate) {
    		login(sessionId, ((pass == null) ? null : pass.toCharArray()));
    	}
    	try {
			wrapper.C_FindObjectsInit(sessionId, keyAttributes);
	    	keys = wrapper.C_FindObjects(sessionId, 1);
	    	wrapper.C_FindObjectsFinal(sessionId);		    	
		} catch (PKCS11Exception x) {
			throw new CryptoException(67, keyId, x);
		}
    	return ((keys == null) || (keys.length == 0)) ? 0 : keys[0];
	}
	
	private long getKey(long sessionId, String keyId, boolean isPrivate) throws CryptoException {
		return getKey(sessionId, keyId, null, isPrivate);
	}
	
	private String getCertificateSerialNumber(byte[] cert) {
		String serialNumber = "unknown";
		try {
			return new X509certificate(cert).getCertificateInfo().getSerialNumber().toPrintableString();
		}
		catch (Exception x) {
		}
		return serialNumber;
	}
	
	/**
	 * Returns at most 100 handles because of the C_FindObjects limit. Any further matches are not
	 * returned.
	 */
	private long[] getKeys(long sessionId, String containerId, boolean isPrivate) throws PKCS11Exception {
		CK_ATTRIBUTE[] keyAttributes;
    	if (containerId != null) {
    		keyAttributes = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOSTR3410), new CK_ATTRIBUTE(CKA_PRIVATE, isPrivate), new CK_ATTRIBUTE(CKA_ID, containerId.getBytes())};
    	}
    	else {
    		keyAttributes = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOSTR3410), new CK_ATTRIBUTE(CKA_PRIVATE, isPrivate)};    		
    	}
    	wrapper.C_FindObjectsInit(sessionId, keyAttributes);
    	long[] keys = wrapper.C_FindObjects(sessionId, 100);
    	wrapper.C_FindObjectsFinal(sessionId);
    	return keys;
	}
	
	/**
	 * Looks up the public key first, which needs no login, and then the private key, which logs
	 * in. A missing half is left as 0.
	 */
	private long[] getKeyPair(long sessionId, String keyId) throws CryptoException {
		long[] keys = new long[]{0, 0};
		keys[PUB_KEY] = getKey(sessionId, keyId, false);
		keys[PRV_KEY] = getKey(sessionId, keyId, true);
		return keys;
	}
	
	/**
	 * Returns null when the object has no CKA_ID value. getKeys(int) relies on this to skip or
	 * fail objects without an ID.
	 */
	private String getObjectId(long hSession, long hObject) throws CryptoException {
		try {
			CK_ATTRIBUTE[] objectIdAttr = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_ID)};
			wrapper.C_GetAttributeValue(hSession, hObject, objectIdAttr);
			return ((objectIdAttr[0].pValue != null) && (objectIdAttr[0].getByteArray() != null)) ? new String(objectIdAttr[0].getByteArray()) : null;
		} catch (PKCS11Exception x) {
        	throw new CryptoException(59, x);
		}
	}
	
	private long[][] getKeyPairs(long hSession) throws CryptoException {
		try {
	        long[][] keyPairs = new long[0][];
	    	long[] prvKeys = getKeys(hSession, null, true);
	    	if (prvKeys != null) {
	    		List<long[]> keyPairList = new ArrayList<long[]>();
	    		for (int i = 0; i < prvKeys.length; i++) {
	    			String keyId = getObjectId(hSession, prvKeys[i]);
	    			if (keyId != null) {
				    	long hPubKey = getKey(hSession, keyId, false);
		    			if (hPubKey != 0) {
		    				long[] keyPair = new long[2];
			    			keyPair[PRV_KEY] = prvKeys[i];
			    			keyPair[PUB_KEY] = hPubKey;
		    				keyPairList.add(keyPair);
		    			}
	    			}
	    		}
	    		keyPairs = keyPairList.toArray(new long[0][]);
	    	}
			return keyPairs;
        } catch (PKCS11Exception x) {
			throw new CryptoException(60, "", x);
		}
	}
	
	/**
	 * Picks the sender pair when no alias is given. It walks the public keys and reads each ID,
	 * then looks for a private key with the same ID, stopping at the first hit. For example, with
	 * public keys A and B where only B has a private twin, the result is {B, privB}. If none
	 * match, PRV stays 0 and PUB holds the last key checked.
	 */
	private long[] getKeyPair(long sessionId) throws CryptoException {
		long[] keys = new long[]{0, 0};
		try {
	    	long[] pubKeys = getKeys(sessionId, null, false);
	    	if (pubKeys != null) {
		    	for (int i = 0; (i < pubKeys.length) && (keys[PRV_KEY] == 0); i++) {
		    		keys[PUB_KEY] = pubKeys[i];
		    		CK_ATTRIBUTE[] idAttributes = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_ID)};
		    		wrapper.C_GetAttributeValue(sessionId, keys[PUB_KEY], idAttributes);
		    		String containerId = new String(idAttributes[0].getByteArray());
		    		keys[PRV_KEY] = getKey(sessionId, containerId, true);
		    	}
	    	}			
			return keys;
        } catch (PKCS11Exception x) {
			throw new CryptoException(60, x);
		}
	}
	
	private void login(long sessionId) throws CryptoException {
		login(sessionId, null);
	}
	
	/**
	 * Does nothing when the session is already logged in. Otherwise a rejected or cancelled PIN
	 * and any PKCS#11 error both become code 49.
	 */
	private void login(long sessionId, char[] pin) throws CryptoException {
		try {
			if (!isLogined(sessionId)) {
				if (!getUserPin(sessionId, pin)) {
					throw new CryptoException(49);
				}
			}
       } catch (PKCS11Exception x) {
    	    throw new CryptoException(49, x);		
	   }
	}
	
	/**
	 * Fills 32 random bytes, a 256-bit GOST 28147 key, from the token's generator. They become a
	 * session-only secret key. CKA_EXTRACTABLE lets C_WrapKey export the key for each recipient in
	 * initEncrypt.
	 */
	private long generateSecretKey(long hSession) throws PKCS11Exception {
    	byte[] secretKey = new byte[32];
    	wrapper.C_GenerateRandom(hSession, secretKey);	
    	CK_ATTRIBUTE[] sessionKeyTemplate = new CK_ATTRIBUTE[]{
			new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
			new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOST28147),
			new CK_ATTRIBUTE(CKA_TOKEN, false),
			new CK_ATTRIBUTE(CKA_PRIVATE, false),
			new CK_ATTRIBUTE(CKA_ENCRYPT, true),
			new CK_ATTRIBUTE(CKA_DECRYPT, true),
			new CK_ATTRIBUTE(CKA_WRAP, true),
			new CK_ATTRIBUTE(CKA_UNWRAP, true),
			new CK_ATTRIBUTE(CKA_EXTRACTABLE, true),
			new CK_ATTRIBUTE(CKA_GOST28147_PARAMS, STR_CRYPTO_PRO_CIPHER_A),
			new CK_ATTRIBUTE(CKA_VALUE, secretKey)};
    	return wrapper.C_CreateObject(hSession, sessionKeyTemplate);
	}
	
	public String getCryptoServiceName() {
		return CryptoServiceName;
	}

	/**
	 * Uses the label of the first slot with a token, returned untrimmed with its blank padding. No
	 * token gives code 52, and a PKCS#11 error gives "unknown" instead of an exception.
	 */
	@Override
	public String getCSPName() throws CryptoException {
		try {
			long[] slots = wrapper.C_GetSlotList(true);
        	if (slots == null || slots.length == 0) {
        		throw new CryptoException(52, "\nНе удается получить доступ к ключевому носителю.");
        	}
			return new String(wrapper.C_GetTokenInfo(slots[0]).label);
        } catch (PKCS11Exception x) {
        	return "unknown";
		}
	}

	@Override
	public String getCSPVersion() throws CryptoException {
		return "" + getVersion();
	}
	
	/**
	 * Packs the firmware version of the first token as major << 16 | minor. For example, firmware
	 * 2.5 gives (2 << 16) | 5 = 131077.
	 */
	@Override
	public int getVersion() throws CryptoException {
		try {
			long[] slots = wrapper.C_GetSlotList(true);
        	if (slots == null || slots.length == 0) {
        		throw new CryptoException(53, "\nНе удается получить доступ к ключевому носителю.");
        	}
			byte major = wrapper.C_GetTokenInfo(slots[0]).firmwareVersion.major;
			byte minor = wrapper.C_GetTokenInfo(slots[0]).firmwareVersion.minor;
			return (major << 16) | minor;
        } catch (PKCS11Exception x) {
			throw new CryptoException(53, x);
		}

	}
	
	@Override
	public String getKernelVersion() throws CryptoException {
		try {
			long[] slots = wrapper.C_GetSlotList(true);
        	if (slots == null || slots.length == 0) {
        		throw new CryptoException(53, "\nНе удается получить доступ к ключевому носителю.");
        	}
			return wrapper.C_GetTokenInfo(slots[0]).firmwareVersion.toString();
        } catch (PKCS11Exception x) {
			throw new CryptoException(53, x);
		}
	}

	@Override
	public String getOSVersion() {
		return System.getProperty("os.name", "unknown");
	}

	/**
	 * Parses the text before the first dot, so "5.0.1" gives 5. A string with no dot makes
	 * substring throw, and the result stays 0.
	 */
	@Override
	public int getMajorVersion() {
		int majorVersion = 0;
		String version = getImplementationVersion();
		if (version != null && !version.isEmpty()){
			try { majorVersion = Integer.parseInt(version.substring(0, version.indexOf("."))); } catch (Exception ignored) {}
		}
		return majorVersion;
	}

	/**
	 * Parses the text between the first and second dots, so "5.0.1" gives start 2 and end 3, which
	 * is 0. With only one dot, end is -1, substring throws, and 0 is returned.
	 */
	@Override
	public int getMinorVersion() {
		int minorVersion = 0;
		String version = getImplementationVersion();
		if (version != null && !version.isEmpty()){
			int start = version.indexOf(".") + 1;
			int end = version.indexOf(".", start);
			try { minorVersion = Integer.parseInt(version.substring(start, end)); } catch (Exception ignored) {}
		}
		return minorVersion;
	}

	/**
	 * Parses everything after the second dot, so "5.0.1" gives 1. With "5.2", the second indexOf
	 * gives -1, start becomes 0, and "5.2" fails to parse, which yields 0.
	 */
	@Override
	public int getBuildVersion() {
		int buildVersion = 0;
		String version = getImplementationVersion();
		if (version != null && !version.isEmpty()){
			int start = version.indexOf(".") + 1;
			start = version.indexOf(".", start) + 1;
			int end = version.length();
			try { buildVersion = Integer.parseInt(version.substring(start, end)); } catch (Exception ignored) {}
		}
		return buildVersion;
	}

	/**
	 * Packs the version parts into one int. For "5.0.1", (5 << 24) + (0 << 16) + 1 = 83886081. A
	 * build above 65535 would spill into the minor field's bits.
	 */
	@Override
	public int getCpShellDllVersion() {
		return (getMajorVersion() << 24) + (getMinorVersion() << 16) + getBuildVersion();
	}

	/**
	 * Offers a single provider with id 1, named after the first token's label. This is why
	 * setProvider below has nothing to select.
	 */
	@Override
	public Provider[] getProviders() throws CryptoException {
		return new Provider[]{new Provider(1, getCSPName())};
	}

	@Override
	public void setProvider(Provider provider) throws CryptoException {
	}

	/**
	 * The mode argument is not consulted. Each slot with a token is opened, and every public GOST
	 * key yields a key only if a certificate with the same ID exports. Keys without a certificate
	 * or without an ID end up as a CryptoException from exportCert and are skipped silently. Each
	 * listed alias is cached with its slot so later getSession calls go straight there.
	 */
	@Override
	public Key[] getKeys(int mode) throws CryptoException {
		List<Key> keys = new ArrayList<Key>();
        try {
        	long[] slots = wrapper.C_GetSlotList(true);
        	if (slots == null || slots.length == 0) {
        		throw new CryptoException(61);
        	}
        	for (int i = 0; i < slots.length; i++) {
    			long sessionId = 0;
    			try {
		        	sessionId = wrapper.C_OpenSession(slots[i], CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
		        	long[] pubKeys = getKeys(sessionId, null, false);
		        	for (long hKey : pubKeys) {
			        	try {
		       				String keyId = getObjectId(sessionId, hKey);
			        		byte[] cert = exportCert(sessionId, keyId);
	    	        		byte[] thumbprint = hashSHA1(cert);
			        		keys.add(new PKCS11Key(keyId, cert, thumbprint));
			        		keyCache.put(keyId, slots[i]);
			        	}
			        	catch (CryptoException x) {
			        	}
		        	}
    			}
    			finally {
    				// The per-slot session is closed even when enumeration on that slot fails, so
    				// one bad token doesn't leak sessions.
    				if (sessionId != 0) {
    					try {
    						wrapper.C_CloseSession(sessionId);
    					}
    					catch (Exception x) {
    					}
    				}
    			}
        	}
			return keys.toArray(new Key[keys.size()]);
        } catch (PKCS11Exception x) {
        	throw new CryptoException(32, x);
		}
			
	}	

	@Override
	public Key newKeyObj(String alias) {
		return new PKCS11Key(alias);
	}

	@Override
	public byte[] exportX509(Key key) throws CryptoException {
		long sessionId = getSession(key.getAlias());
        if (sessionId == 0) {
            throw new CryptoException(62, key.getAlias());
        }
        try {
        	return exportCert(sessionId, key.getAlias());
		} catch (Exception x) {
			throw new CryptoException(14, key.getAlias(), x);
		} finally {
        	try {
        		wrapper.C_CloseSession(sessionId);
        	}
            catch (Exception x){
            }
        }
	}
	
	/**
	 * Uses the caller's open session and returns the DER of the first certificate whose CKA_ID
	 * equals the alias bytes. No match is code 55, which the catch below re-wraps as code 14. A
	 * null alias also ends as code 14.
	 */
	public byte[] exportCert(long hSession, String keyId) throws CryptoException {
		try {
            CK_ATTRIBUTE[] certificateTemplate = new CK_ATTRIBUTE[]{
    	    	new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
    			new CK_ATTRIBUTE(CKA_ID, keyId.getBytes())
    	    };

    	    wrapper.C_FindObjectsInit(hSession, certificateTemplate);
    	    long[] certs = wrapper.C_FindObjects(hSession, 1);
    	    wrapper.C_FindObjectsFinal(hSession);
    	    if (certs == null || certs.length == 0) {
        		throw new CryptoException(55, keyId);    	    	
    	    }
        	return getValue(hSession, certs[0]);
		} catch (Exception x) {
			throw new CryptoException(14, keyId, x);
		}
	}

	@Override
	public void importX509(Key key, String pass, byte[] x509Der) throws CryptoException {
		long sessionId = getSession(key.getAlias());
        if (sessionId == 0) {
            throw new CryptoException(62, key.getAlias());
        }
        try {
        	login(sessionId, ((pass == null) ? null : pass.toCharArray()));
        	importCert(sessionId, key.getAlias(), x509Der);
        } finally {
        	try {
        		wrapper.C_CloseSession(sessionId);
        	}
            catch (Exception x){
            }
        }
	}
	
	/**
	 * Parses the DER first, and unparsable input is code 18, which the outer catch turns into code
	 * 15. The certificate is stored as a token object under the alias ID. Then the subject is
	 * copied onto the public and private keys with that ID when they exist. A failure after
	 * C_CreateObject leaves the certificate on the token.
	 */
	private void importCert(long hSession, String keyId, byte[] derCert) throws CryptoException {
		try {
		    X509certificate c = null;
		    try
		    {
		    	c = new X509certificate(derCert);
		    } catch (Exception x) {
	        	throw new CryptoException(18);
		    }
		    CK_ATTRIBUTE[] certificateTemplate = new CK_ATTRIBUTE[]{
		    		new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
		    		new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509),
		    		new CK_ATTRIBUTE(CKA_TOKEN, true),
		    		new CK_ATTRIBUTE(CKA_SUBJECT, c.getCertificateInfo().getSubject().serialize()),
		    		new CK_ATTRIBUTE(CKA_ID, keyId.getBytes()),
		    		new CK_ATTRIBUTE(CKA_LABEL, "Certificate".toCharArray()),
		    		new CK_ATTRIBUTE(CKA_ISSUER, c.getCertificateInfo().getIssuer().serialize()),
		    		new CK_ATTRIBUTE(CKA_SERIAL_NUMBER, c.getCertificateInfo().getSerialNumber().serialize()),
		    		new CK_ATTRIBUTE(CKA_VALUE, derCert)};
		    
		    wrapper.C_CreateObject(hSession, certificateTemplate);
		    
		    CK_ATTRIBUTE[] subject = new CK_ATTRIBUTE[]{
		    		new CK_ATTRIBUTE(CKA_SUBJECT, c.getCertificateInfo().getSubject().serialize())
		    };
		    
		    long hKey = getKey(hSession, keyId, false);
		    if (hKey != 0) {
		    	wrapper.C_SetAttributeValue(hSession, hKey, subject);			    	
		    }
				    
		    hKey = getKey(hSession, keyId, true);
		    if (hKey != 0) {
		    	wrapper.C_SetAttributeValue(hSession, hKey, subject);			    	
		    }
		    
		} catch (Exception x) {
			throw new CryptoException(15, keyId, x);
		}	
	}
	
	@Override
	public Key createKeyPair(String keyId, String password) throws CryptoException {
		long sessionId = getSession(keyId);
		if (sessionId != 0) {
			try {
				wrapper.C_CloseSession(sessionId);
			}
			catch (Exception x) {
			}
        	throw new CryptoException(63, keyId);
		}
		try {
			long[] slots = wrapper.C_GetSlotList(true);
        	if (slots == null || slots.length == 0) {
        		throw new CryptoException(61);
        	}
        	sessionId = wrapper.C_OpenSession(slots[0], CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
        	login(sessionId, ((password == null) ? null : password.toCharArray()));
        	createKeyPair(sessionId, keyId);
        	PKCS11Key key = new PKCS11Key(keyId);
        	key.setCryptoARM(isCryptoARM);
        	return key; 
        } catch (CryptoException x) {
			throw x;
		} catch (Exception x) {
			throw new CryptoException(7, keyId);
		}
		finally {
			try {
				wrapper.C_CloseSession(sessionId);
			}
			catch (Exception x) {}
		}
	}
	
	/**
	 * Both templates carry CKA_ID set to the alias bytes, which is how getKey and getSession later
	 * find the pair. The private key has CKA_DERIVE so createExchangeKey can run key agreement
	 * with it. The public key carries the same parameter sets that verifyHash and the other
	 * templates use.
	 */
	private long[] createKeyPair(long hSession, String keyId) throws CryptoException {
		try {            
			CK_ATTRIBUTE[] publicKeyTemplate = new CK_ATTRIBUTE[]{
		    	new CK_ATTRIBUTE(CKA_TOKEN, true),
		    	new CK_ATTRIBUTE(CKA_PRIVATE, false),
		    	new CK_ATTRIBUTE(CKA_ID, keyId.getBytes()),
		    	new CK_ATTRIBUTE(CKA_LABEL, ("public key " + keyId).toCharArray()),
				new CK_ATTRIBUTE(CKA_GOSTR3410_PARAMS, STR_CRYPTO_PRO_A),
				new CK_ATTRIBUTE(CKA_GOSTR3411_PARAMS, STR_CRYPTO_PRO_HASH1),
				new CK_ATTRIBUTE(CKA_GOST28147_PARAMS, STR_CRYPTO_PRO_CIPHER_A),
		    	new CK_ATTRIBUTE(CKA_VERIFY, true),
		    	new CK_ATTRIBUTE(CKA_VERIFY_RECOVER, true)
		    };
		    CK_ATTRIBUTE[] privateKeyTemplate = new CK_ATTRIBUTE[]{
		    	new CK_ATTRIBUTE(CKA_TOKEN, true),
		    	new CK_ATTRIBUTE(CKA_PRIVATE, true),
		    	new CK_ATTRIBUTE(CKA_DERIVE, true),
		    	new CK_ATTRIBUTE(CKA_ID, keyId.getBytes()),
		    	new CK_ATTRIBUTE(CKA_LABEL, ("private key " + keyId).toCharArray()),
		    	new CK_ATTRIBUTE(CKA_SIGN_RECOVER, true)
		    };
            return wrapper.C_GenerateKeyPair(hSession, new CK_MECHANISM(CKM_GOSTR3410_KEY_PAIR_GEN), publicKeyTemplate, privateKeyTemplate);
        } catch (PKCS11Exception x) {
            throw new CryptoException(7, x);
        }
	}
	
	/**
	 * Destroys the private key, the public key and the certificate, each only if present. It
	 * returns true when at least one was destroyed. The alias is dropped from keyCache in every
	 * case that reaches the end.
	 */
	private boolean deleteKeyPair(long sessionId, String keyId) throws CryptoException {
		boolean result = false;		
        try {
        	long[] keys = getKeyPair(sessionId, keyId);
        	if (keys[PRV_KEY] != 0) {
				wrapper.C_DestroyObject(sessionId, keys[PRV_KEY]);
				result = true;
        	}
        	if (keys[PUB_KEY] != 0) {
        		wrapper.C_DestroyObject(sessionId, keys[PUB_KEY]);
				result = true;
        	}
        	long hCert = findCertificate(sessionId, keyId);
        	if (hCert != 0) {
        		wrapper.C_DestroyObject(sessionId, hCert);
        		result = true;
        	}
			keyCache.remove(keyId);
			return result;
        } catch (Throwable x) {
            throw new CryptoException(50, keyId, x);
        }
	}
	
	@Override
	public boolean deleteKeyPair(String keyId, String password) throws CryptoException {
		long sessionId = getSession(keyId);
        try {
        	if (sessionId != 0) {
	        	login(sessionId, ((password == null) ? null : password.toCharArray()));
				return deleteKeyPair(sessionId, keyId);
        	}			
		} catch (Throwable x) {
            throw new CryptoException(50, keyId, x);
		}
        finally {
        	if (sessionId != 0) {
        		try {
        			wrapper.C_CloseSession(sessionId);
        		}
        		catch (Exception x) {
        		}
        	}
        }
		return false;
	}
	
	/**
	 * Returns the first certificate with the alias ID, or 0 when there is none.
	 */
	private long findCertificate(long hSession, String keyId) throws PKCS11Exception {
		long hCert = 0;
        CK_ATTRIBUTE[] certificateTemplate = new CK_ATTRIBUTE[]{
	    	new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
			new CK_ATTRIBUTE(CKA_ID, keyId.getBytes())
	    };
        wrapper.C_FindObjectsInit(hSession, certificateTemplate);
	    long[] certs = wrapper.C_FindObjects(hSession, 1);
	    if (certs != null && (certs.length > 0)) {
        	hCert = certs[0];
	    }
		return hCert;
	}
	
	@Override
	public boolean deleteCertificate(String keyId) throws CryptoException {
		boolean result = false;
		long sessionId = getSession(keyId);
        try {
        	if (sessionId != 0) {
 	        	long hCert = findCertificate(sessionId, keyId);
	        	if (hCert != 0) {
	        		wrapper.C_DestroyObject(sessionId, hCert);
	        		result = true;
	        	}
        	}
		} catch (Throwable x) {
	        throw new CryptoException(51, x);
		}
        finally {
        	if (sessionId != 0) {
        		try {
        			wrapper.C_CloseSession(sessionId);
        		}
        		catch (Exception x) {
        		}
        	}
        }
 		return result;
	}

	@Override
	public byte[] signHash(Key key, String pass, byte[] hash3411) throws CryptoException {
		byte[] signature = null;
		long sessionId = getSession(key.getAlias());
        if (sessionId == 0) {
            throw new CryptoException(62, key.getAlias());
        }
		try {
			long hPrvKey = getKey(sessionId, key.getAlias(), pass, true);
			signature = signHash(sessionId, hPrvKey, hash3411);
		} catch (Exception x) {
			throw new CryptoException(8, x);
		} finally {
        	try {
        		wrapper.C_CloseSession(sessionId);
        	}
            catch (Exception x){
            }
        }
		return signature;
	}

	@Override
	public byte[] sign(Key key, String pass, byte[] data) throws CryptoException {
		return signHash(key, pass, hash(data));
	}
	
	/**
	 * Signs a precomputed GOST R 34.11 digest. The token output passes through IOUtil.swap, and
	 * verifyHash applies the same call to incoming signatures, so both sides use the swapped
	 * layout.
	 */
	private byte[] signHash(long hSession, long hKey, byte[] hash3411) throws PKCS11Exception, CryptoException {
		CK_MECHANISM sign3410m = new CK_MECHANISM(CKM_GOSTR3410);
		wrapper.C_SignInit(hSession, sign3410m, hKey);
		return IOUtil.swap(wrapper.C_Sign(hSession, hash3411));
	}
	
	@Override
	public boolean verifyHash(byte[] pubkey, byte[] hash3411, byte[] signature) throws CryptoException {
		long hPubKey = 0;
		long sessionId = 0;
		CK_ATTRIBUTE[] publicKeyAttribute = new CK_ATTRIBUTE[]{
    		new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY),
    		new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOSTR3410),
    		new CK_ATTRIBUTE(CKA_GOSTR3410_PARAMS, STR_CRYPTO_PRO_A),
    		new CK_ATTRIBUTE(CKA_GOSTR3411_PARAMS, STR_CRYPTO_PRO_HASH1),
    		new CK_ATTRIBUTE(CKA_GOST28147_PARAMS, STR_CRYPTO_PRO_CIPHER_A),
    		new CK_ATTRIBUTE(CKA_VALUE, pubkey)
    	};
		try {
			long[] slots = wrapper.C_GetSlotList(true);
			if (slots == null || slots.length == 0) {
				throw new CryptoException(61);
			}
			sessionId = wrapper.C_OpenSession(slots[0], CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
			hPubKey = wrapper.C_CreateObject(sessionId, publicKeyAttribute);
			CK_MECHANISM sign3410m = new CK_MECHANISM(CKM_GOSTR3410);
			wrapper.C_VerifyInit(sessionId, sign3410m, hPubKey);
			try {
				wrapper.C_Verify(sessionId, hash3411, IOUtil.swap(signature));
			}
			catch (PKCS11Exception x) {
				return false;
			}
		} catch (PKCS11Exception x) {
			throw new CryptoException(9, x);
		} finally {
			if (hPubKey != 0) {
				try {wrapper.C_DestroyObject(sessionId, hPubKey);} catch (Exception x) {}
			}
			if (sessionId != 0) {
				try {wrapper.C_CloseSession(sessionId);} catch (Exception x) {}
			}
		}
		return true;
	}	
	
	/**
	 * Hashes the data on the token and then checks the signature against that digest.
	 */
	public boolean verify(byte[] pubKey, byte[] data, byte[] signature) throws CryptoException {
		return verifyHash(pubKey, hash(data), signature);
	}
	
	/**
	 * An IOException while reading the stream is reported as code 9, the same as a verification
	 * setup failure.
	 */
	public boolean verify(byte[] pubKey, InputStream is, int blockSize, byte[] signature) throws CryptoException {
		try {
			return verifyHash(pubKey, hash(is, blockSize), signature);
		} catch (IOException x) {
			throw new CryptoException(9, x);
		}
	}
	
	@Override
	public byte[] exportPubKey(Key key, String pass) throws CryptoException {
		long sessionId = getSession(key.getAlias());
        if (sessionId == 0) {
            throw new CryptoException(62, key.getAlias());
        }
        try {
			long hPubKey = getKey(sessionId, key.getAlias(), false);
			if (hPubKey == 0) {
            	throw new CryptoException(58, key.getAlias());
			}
			return getValue(sessionId, hPubKey);
		} catch (Exception x) {
			throw new CryptoException(16, key.getAlias(), x);
		} finally {
			try {
				wrapper.C_CloseSession(sessionId);
			} catch (Exception x) {
			}
		}
	}
	
	/**
	 * Derives a session key-encryption key from our private key, the peer's public value and the
	 * UKM through CKM_GOSTR3410_DERIVE. Only CALG_PRO_EXPORT selects the diversification KDF, and
	 * any other id passes 0. DERIVED_TEMPLATE lets the result wrap and unwrap. The caller destroys
	 * it after use.
	 */
	private long createExchangeKey(long hSession, long hPrvKey, byte[] pubKey, byte[] ukm, int exchangeKeyExportAlgId) throws PKCS11Exception {
		long kdf = 0;
		if (exchangeKeyExportAlgId == CALG_PRO_EXPORT) {
			kdf = CKD_CPDIVERSIFY_KDF;
		}
		CK_GOSTR3410_DERIVE_PARAMS deriveParams = new CK_GOSTR3410_DERIVE_PARAMS(kdf, pubKey, ukm);
		CK_MECHANISM mechDerive = new CK_MECHANISM(CKM_GOSTR3410_DERIVE, deriveParams);
		return wrapper.C_DeriveKey(hSession, mechDerive, hPrvKey, DERIVED_TEMPLATE);		
	}
	
	/**
	 * Wraps the session key under the derived key, with the same UKM as the mechanism parameter.
	 * initEncrypt splits the result into 32 key bytes and 4 MAC bytes.
	 */
	private byte[] exportSecretKey(long hSession, long hExchangeKey, long hSecretKey, byte[] ukm) throws PKCS11Exception {
		return wrapper.C_WrapKey(hSession, new CK_MECHANISM(CKM_GOST28147_KEY_WRAP, ukm), hExchangeKey, hSecretKey);
	}
	
	/**
	 * Expects the same 32 + 4 byte layout that exportSecretKey produces. It yields an extractable
	 * session secret key built from SECRET_KEY_TEMPLATE.
	 */
	private long importSecretKey(long hSession, long hExchangeKey, byte[] secretKey, byte[] ukm) throws PKCS11Exception {
		return wrapper.C_UnwrapKey(hSession, new CK_MECHANISM(CKM_GOST28147_KEY_WRAP, ukm), hExchangeKey, secretKey, SECRET_KEY_TEMPLATE);		
	}
	
	private long importPublicKey(long hSession, String keyId, byte[] publicKey) throws PKCS11Exception {
		return wrapper.C_CreateObject(hSession, getPublicTemplate(keyId, publicKey));
	}
	
	private long importPrivateKey(long hSession, String keyId, long hExchangeKey, byte[] privateKey, byte[] iv) throws PKCS11Exception, CryptoException {
		byte[] decrypted = new byte[32];
		wrapper.C_DecryptInit(hSession, new CK_MECHANISM(CKM_GOST28147_ECB), hExchangeKey);
		wrapper.C_Decrypt(hSession, privateKey, 0, decrypted.length, decrypted, 0, decrypted.length);
		wrapper.C_SignInit(hSession, new CK_MECHANISM(CKM_GOST28147_MAC, iv), hExchangeKey);
		byte[] mac = wrapper.C_Sign(hSession, decrypted);
		if (!Arrays.equals(mac, Arrays.copyOfRange(privateKey, 32, 36))) {
			throw new CryptoException(57, keyId);
		}		
		CK_ATTRIBUTE[] prvKeyTemplate = new CK_ATTRIBUTE[]{
			new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
			new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOSTR3410),
			new CK_ATTRIBUTE(CKA_TOKEN, true),
			new CK_ATTRIBUTE(CKA_PRIVATE, true),
			new CK_ATTRIBUTE(CKA_ID, keyId.getBytes()),
			new CK_ATTRIBUTE(CKA_LABEL, ("private key " + keyId).toCharArray()),
			new CK_ATTRIBUTE(CKA_GOSTR3410_PARAMS, STR_CRYPTO_PRO_A),
			new CK_ATTRIBUTE(CKA_GOSTR3411_PARAMS, STR_CRYPTO_PRO_HASH1),
			new CK_ATTRIBUTE(CKA_GOST28147_PARAMS, STR_CRYPTO_PRO_CIPHER_A),
			new CK_ATTRIBUTE(CKA_VALUE, decrypted)
		};
		return wrapper.C_CreateObject(hSession, prvKeyTemplate);
	}
	
	@Override
	public Object initEncrypt(Key key, Object[] recipientPubKeys, int exchangeKeyExportAlgId) throws CryptoException {
		CipherHandler handler = new CipherHandler();
    	String keyId = ((key != null) && (key.getAlias() != null)) ? key.getAlias() : null;
    	long sessionId = getSession(keyId);
		if (sessionId == 0) {
			throw new CryptoException(22, ". Ошибка создания сессии.");
		}
		try {
			handler.hSession = sessionId;
		    handler.iv = new byte[8];
		    wrapper.C_GenerateRandom(handler.hSession, handler.iv);
		    byte[] ukm = new byte[8];
	    	wrapper.C_GenerateRandom(handler.hSession, ukm);
	    	handler.sessionKeys = new SessionKey[recipientPubKeys.length];
	    	long[] senderKeys = null;
	    	// With no alias, the sender is the first pair on the first token whose public key has
	    	// a private twin. Looking up the private key logs in.
	    	if (keyId == null) {
	    		senderKeys = getKeyPair(sessionId);			    		
	    	}
	    	else {
	    		senderKeys = getKeyPair(sessionId, keyId);
	    	}
	    	// This exception is thrown inside the try block, so it is caught below and reported as
	    	// code 42 after cleanup.
	    	if (senderKeys[PRV_KEY] == 0) {
           		throw new CryptoException(22, ". Не найдена ключевая пара отправителя.");
	    	}
	    	handler.hSecretKey = generateSecretKey(sessionId);
	    	byte[] senderPubKey = getValue(sessionId, senderKeys[PUB_KEY]);
	    	for (int i = 0; i < recipientPubKeys.length; i++) {
		    	byte[] pubKey = (byte[])recipientPubKeys[i];
				long hExchangeKey = createExchangeKey(sessionId, senderKeys[PRV_KEY], pubKey, ukm, exchangeKeyExportAlgId);
		    	byte[] secretKey = exportSecretKey(sessionId, hExchangeKey, handler.hSecretKey, ukm);
				// Each derived key is destroyed as soon as it has wrapped the session key. Only
				// the session key survives the loop.
				wrapper.C_DestroyObject(sessionId, hExchangeKey);
		    	byte[] encKey = Arrays.copyOfRange(secretKey, 0, 32);
		    	byte[] macKey = Arrays.copyOfRange(secretKey, 32, 36);
				Object[] encryptParameters = new Object[] {STR_CRYPTO_PRO_XCHA_PARAM_SET_OID, STR_CRYPTO_PRO_HASH1_OID};
				AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(ENCRYPT_GOST_R3410_OID, encryptParameters);
				// The transport carries the sender's public key and the UKM, which initDecrypt
				// needs to derive the same key-encryption key.
				KeyTransport keyTransport = new KeyTransport(encKey, macKey, STR_CRYPTO_PRO_CIPHER_ID_A, new SubjectPublicKeyInfo(algorithmIdentifier, senderPubKey), ukm);
				handler.sessionKeys[i] = new SessionKey(keyTransport.serialize());
	    	}
	    	wrapper.C_EncryptInit(sessionId, new CK_MECHANISM(CKM_GOST28147_CFB, handler.iv), handler.hSecretKey);
	 	    return handler;
		} catch (Throwable x) {
			releaseEncrypt(handler);
            throw new CryptoException(42, x);
		}
	}
	
	@Override
	public byte[] encrypt(Object cipherHandler, byte[] data, boolean isFinal) throws CryptoException {
		CipherHandler h = (CipherHandler)cipherHandler;
		byte[] encData = new byte[data.length << 1]; // TODO : зарезервировать места надо более аккуратно
		try {
        	int encLen = wrapper.C_EncryptUpdate(h.hSession, 0, data, 0, data.length, 0, encData, 0, encData.length);
            if (isFinal) {
            	encLen += wrapper.C_EncryptFinal(h.hSession, 0, encData, encLen, encData.length);
            }
            return Arrays.copyOf(encData, encLen);
        } catch (PKCS11Exception x) {
            throw new CryptoException(22, x);
        }
	}
	
	@Override
	public byte[] encrypt(Object cipherHandler, byte[] data) throws CryptoException {
		return encrypt(cipherHandler, data, true);
	}

	@Override
	public Object initDecrypt(Key key, String pass, byte[] iv, SessionKey sessionKey) throws CryptoException {
		CipherHandler handler = new CipherHandler();
    	String keyId = ((key != null) && (key.getAlias() != null)) ? key.getAlias() : null;
    	long sessionId = getSession(keyId);
		if (sessionId == 0) {
			throw new CryptoException(27, ". \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"
					+ ((keyId == null) ? "." : (": " + keyId)));
		}
		try {
			login(sessionId);
			handler.hSession = sessionId;
	        KeyTransport kt = new KeyTransport(sessionKey.getSessionKey());
	    	long[] recipientKeys = getKeyPair(sessionId, keyId);
			long hExchangeKey = createExchangeKey(sessionId, recipientKeys[PRV_KEY], kt.getPublicKey(), kt.getUKM(), CALG_PRO_EXPORT);
			byte[] secretKey = new byte[32 + 4];
			System.arraycopy(kt.getSessionKey(), 0, secretKey, 0, 32);
			System.arraycopy(kt.getSessionKeyMac(), 0, secretKey, 32, 4);
			handler.hSecretKey = importSecretKey(sessionId, hExchangeKey, secretKey, kt.getUKM());
			wrapper.C_DestroyObject(sessionId, hExchangeKey);
			wrapper.C_DecryptInit(sessionId, new CK_MECHANISM(CKM_GOST28147_CFB, iv), handler.hSecretKey);
	 	    return handler;
		} catch (Throwable x) {
			// Login can fail before hSession is set, so it is assigned again here to make sure
			// releaseDecrypt still closes the session.
			handler.hSession = sessionId;
			releaseDecrypt(handler);
			throw new CryptoException(43, x);
		}
	}

	@Override
	public byte[] decrypt(Object cipherHandler, byte[] encryptedData, boolean isFinal) throws CryptoException {
		CipherHandler h = (CipherHandler)cipherHandler;
        try {
            byte[] decData = new byte[encryptedData.length << 1]; // TODO : зарезервировать места надо более аккуратно
            int currentSize = 0, blockSize = (1024 < encryptedData.length) ? 1024 : encryptedData.length, decSize = 0;
            while (currentSize < encryptedData.length){
                decSize += wrapper.C_DecryptUpdate(h.hSession, 0, encryptedData, currentSize, blockSize, 0, decData, currentSize, decData.length);
                currentSize += blockSize;
                int restEncryptedData = encryptedData.length - currentSize;
                blockSize = (1024 < restEncryptedData) ? 1024 : restEncryptedData;
            }
            if (isFinal) {
            	decSize += wrapper.C_DecryptFinal(h.hSession, 0, decData, decSize, decData.length);
            }
            return Arrays.copyOf(decData, decSize);
        } catch (Throwable x) {
        	throw new CryptoException(28, x);
        }
	}

	@Override
	public byte[] decrypt(Object handler, byte[] data) throws CryptoException {
		return decrypt(handler, data, true);
	}

	@Override
	public Object initHash() throws CryptoException {
		try {
	        long sessionId = getSession(null);
			if (sessionId == 0) {
				throw new CryptoException(48, "\n\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd PKCS#11.");
			}
	        CK_MECHANISM hash3411m = new CK_MECHANISM(CKM_GOSTR3411, STR_CRYPTO_PRO_HASH1);
			wrapper.C_DigestInit(sessionId, hash3411m);
			return sessionId;
        } catch (PKCS11Exception x) {
        	throw new CryptoException(x.getMessage(), x.getCause());
		}
	}

	@Override
	public void releaseHash(Object handler) throws CryptoException {
		try {
			wrapper.C_CloseSession((Long)handler);
        } catch (PKCS11Exception x) {
        	throw new CryptoException(x.getMessage(), x.getCause());
		}
	}

	@Override
	public byte[] hash(Object handler, byte[] data, boolean isLast) throws CryptoException {
		byte[] hash3411 = null;
		long sessionId = ((Long)handler).longValue();
        try {  
        	// digest all data
        	if(data != null){
        		wrapper.C_DigestUpdate(sessionId, 0, data, 0, data.length);
        	}
        	// finishing 
        	if(isLast){
  	        	hash3411 = new byte[32];
  	        	wrapper.C_DigestFinal(sessionId, hash3411, 0, hash3411.length);
        	}
        	return hash3411;
        } catch (PKCS11Exception x) {
        	throw new CryptoException(x.getMessage(), x.getCause());
		}
	}

	@Override
	public byte[] hash(InputStream is, int blocksize) throws IOException, CryptoException {
		Long sessionId = null;
		try {
			byte[] buffer = new byte[blocksize];
			BufferedInputStream bis = new BufferedInputStream(is, blocksize);
			sessionId = (Long) initHash();
			int len;
			while ((len = bis.read(buffer)) > 0) {
				byte[] blockdata = len == blocksize ? buffer : Arrays.copyOfRange(buffer, 0, len);
				hash(sessionId, blockdata, false);
			}
			return hash(sessionId, null, true);
		} catch (CryptoException x) {
			throw x;
		} catch (Throwable x) {
				throw new CryptoException(x.getMessage(), x.getCause());
		} finally {
			if (sessionId != null) {
				releaseHash(sessionId);
			}
		}
	}

	@Override
	public byte[] hash(byte[] data) throws CryptoException {
		Object handler = initHash();
		try {
			return hash(handler, data, true);
		} finally {
			releaseHash(handler);
		}
	}
	
	@Override
	public SessionKey[] getSessionKeys(Object h) {
		return ((CipherHandler)h).sessionKeys;
	}
	
	@Override
	public byte[] getIv(Object h) {
		return ((CipherHandler)h).iv;
	}	
	
	@Override
	public void releaseEncrypt(Object h) throws CryptoException {
		CipherHandler handler = (CipherHandler)h;
		if (handler.hSecretKey != 0) {
			try {
				wrapper.C_DestroyObject(handler.hSession, handler.hSecretKey);
			} catch (PKCS11Exception x) {
			}
			finally {
				handler.hSecretKey = 0;
			}
		}
		if (handler.hSession != 0) {
			try {
				wrapper.C_CloseSession(handler.hSession);
			} catch (PKCS11Exception x) {
			} finally {
				handler.hSession = 0;
			}
		}
	}
	
	@Override
	public byte[] encryptECB(byte[] key, byte[] data) throws CryptoException {
		byte[] enc_data = null;
		long sessionId = getSession(null);
        if (sessionId == 0) {
            throw new CryptoException(61);
        }

        try
        {
           	enc_data = new byte[ data.length ];
        	CK_ATTRIBUTE[] sessionKeyTemplate = new CK_ATTRIBUTE[]{
    			new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
    			new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOST28147),
    			new CK_ATTRIBUTE(CKA_TOKEN, false),
    			new CK_ATTRIBUTE(CKA_PRIVATE, false),
    			new CK_ATTRIBUTE(CKA_ENCRYPT, true),
    			new CK_ATTRIBUTE(CKA_DECRYPT, true),
    			new CK_ATTRIBUTE(CKA_WRAP, true),
    			new CK_ATTRIBUTE(CKA_UNWRAP, true),
    			new CK_ATTRIBUTE(CKA_EXTRACTABLE, true),
    			new CK_ATTRIBUTE(CKA_GOST28147_PARAMS, STR_CRYPTO_PRO_CIPHER_A),
    			new CK_ATTRIBUTE(CKA_VALUE, key)};
        	long hSecretKey = wrapper.C_CreateObject(sessionId, sessionKeyTemplate);

		    wrapper.C_EncryptInit(sessionId, new CK_MECHANISM(CKM_GOST28147_ECB), hSecretKey);
		    wrapper.C_Encrypt(sessionId, data, 0, data.length, enc_data, 0, data.length);
        }
        catch( PKCS11Exception x )
        {
            throw new CryptoException(0, x);
        }
        finally {
        	try {
	        	wrapper.C_CloseSession(sessionId);
        	}
            catch (Exception x){
            }
        }
		return enc_data;
	}

	@Override
	public byte[] encryptCFB(byte[] key, byte[] data) throws CryptoException {
		byte[] enc_data = null;
		long sessionId = getSession(null);
        if (sessionId == 0) {
            throw new CryptoException(61);
        }

        try
        {
           	enc_data = new byte[ data.length ];
        	CK_ATTRIBUTE[] sessionKeyTemplate = new CK_ATTRIBUTE[]{
    			new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
    			new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOST28147),
    			new CK_ATTRIBUTE(CKA_TOKEN, false),
    			new CK_ATTRIBUTE(CKA_PRIVATE, false),
    			new CK_ATTRIBUTE(CKA_ENCRYPT, true),
    			new CK_ATTRIBUTE(CKA_DECRYPT, true),
    			new CK_ATTRIBUTE(CKA_WRAP, true),
    			new CK_ATTRIBUTE(CKA_UNWRAP, true),
    			new CK_ATTRIBUTE(CKA_EXTRACTABLE, true),
    			new CK_ATTRIBUTE(CKA_GOST28147_PARAMS, STR_CRYPTO_PRO_CIPHER_A),
    			new CK_ATTRIBUTE(CKA_VALUE, key)};
        	long hSecretKey = wrapper.C_CreateObject(sessionId, sessionKeyTemplate);

        	// encryptCFB and decryptCFB use the same fixed IV, so with the same key they undo each
        	// other.
        	byte[] param = new byte[]{ 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01 };
		    wrapper.C_EncryptInit(sessionId, new CK_MECHANISM(CKM_GOST28147_CFB, param), hSecretKey);
		    wrapper.C_Encrypt(sessionId, data, 0, data.length, enc_data, 0, data.length);
        }
        catch( PKCS11Exception x )
        {
            throw new CryptoException(0, x);
        }
        finally {
        	try {
	        	wrapper.C_CloseSession(sessionId);
        	}
            catch (Exception x){
            }
        }
		return enc_data;
	}

	@Override
	public byte[] decryptCFB(byte[] key, byte[] data) throws CryptoException {
		byte[] dec_data = null;
		long sessionId = getSession(null);
        if (sessionId == 0) {
            throw new CryptoException(61);
        }

        try
        {
           	dec_data = new byte[ data.length ];
        	CK_ATTRIBUTE[] sessionKeyTemplate = new CK_ATTRIBUTE[]{
    			new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
    			new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GOST28147),
    			new CK_ATTRIBUTE(CKA_TOKEN, false),
    			new CK_ATTRIBUTE(CKA_PRIVATE, false),
    			new CK_ATTRIBUTE(CKA_ENCRYPT, true),
    			new CK_ATTRIBUTE(CKA_DECRYPT, true),
    			new CK_ATTRIBUTE(CKA_WRAP, true),
    			new CK_ATTRIBUTE(CKA_UNWRAP, true),
    			new CK_ATTRIBUTE(CKA_EXTRACTABLE, true),
    			new CK_ATTRIBUTE(CKA_GOST28147_PARAMS, STR_CRYPTO_PRO_CIPHER_A),
    			new CK_ATTRIBUTE(CKA_VALUE, key)};
        	long hSecretKey = wrapper.C_CreateObject(sessionId, sessionKeyTemplate);

        	byte[] param = new byte[]{ 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01 };
		    wrapper.C_DecryptInit(sessionId, new CK_MECHANISM(CKM_GOST28147_CFB, param), hSecretKey);
		    wrapper.C_Decrypt(sessionId, data, 0, data.length, dec_data, 0, data.length);
        }
        catch( PKCS11Exception x )
        {
            throw new CryptoException(0, x);
        }
        finally {
        	try {
	        	wrapper.C_CloseSession(sessionId);
        	}
            catch (Exception x){
            }
        }
		return dec_data;
	}
	
	@Override
	public byte[][] getKeyPair(String keyId) throws CryptoException {
		byte[][] keys = new byte[2][];
		long sessionId = getSession(keyId);
		if (sessionId == 0) {
		    throw new CryptoException(61);
		}
		try {
			long[] keyPair = getKeyPair(sessionId, keyId);
			keys[PRV_KEY] = getValue(sessionId, keyPair[PRV_KEY]);
			keys[PUB_KEY] = getValue(sessionId, keyPair[PUB_KEY]);
	    } catch (PKCS11Exception x) {
	        throw new CryptoException(1, x);
		} finally {
			try {
				wrapper.C_CloseSession(sessionId);
			} catch (Exception x) {
			}
		}
	    return keys;
	}	
	
	@Override
	public byte[] exportPubKeyFromX509(byte[] x509Der) throws CryptoException {
		try {
			return new X509certificate(x509Der).getCertificateInfo().getPublicKey();
		} catch (Asn1Exception x) {
			throw new CryptoException(47, x);
		}
	}

	@Override
	public byte[] exportPubKeyFromPKCS10(byte[] x509) throws CryptoException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void releaseDecrypt(Object handler) throws CryptoException {
		releaseEncrypt(handler);		
	}
	
	@Override
	public int verifyX509(byte[] x509Der, byte[][] trustedX509Der, byte[] crlDer, boolean isMandatoryCRL, byte[][] untrustedX509Der) throws CryptoException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getX509Error(int errorCode) {
		return null;
	}
	@Override
	public String[] extractDistributionPoints(byte[] x509Der) throws CryptoException {
		return null;
	}
	@Override
	public String[] extractAuthorityInfoAccess(byte[] x509Der) throws CryptoException {
		return null;
	}

	public void changePin(String keyId, String oldPin, String newPin) throws CryptoException {
		// Logs in with oldPin explicitly, so no remembered PIN or dialog is used. A rejected old
		// PIN surfaces as code 49 from login, not code 71. Only a failure of C_SetPIN itself is
		// code 71.
		long sessionId = getSession(keyId);
		if (sessionId == 0) {
		    throw new CryptoException(62, keyId);
		}
		try {
			login(sessionId, oldPin.toCharArray());
			wrapper.C_SetPIN(sessionId, oldPin.toCharArray(), newPin.toCharArray());
	    } catch (PKCS11Exception x) {
	        throw new CryptoException(71, keyId, x);
		} finally {
			try {
				wrapper.C_CloseSession(sessionId);
			} catch (Exception x) {
			}
		}
	}

	@Override
	public void changePassword(Key key, String pass, String newPass) throws CryptoException {
		throw new UnsupportedOperationException();
	}	
	
	public boolean isCryptoARM() {
		return isCryptoARM;
	}
	/**
	 * Affects only keys that createKeyPair creates after this call.
	 */
	public void setCryptoARM(boolean isCryptoARM) {
		this.isCryptoARM = isCryptoARM;
	}

}

/*
 * Wraps a native MS CAPI library behind the CryptoServiceAbstract interface. Construction picks a
 * 32- or 64-bit loader class, loads the library path it returns with System.load and calls
 * Initialize. It then caches the provider, CSP name, CSP version and a name-to-type map of the
 * available providers. Many public methods are thin wrappers that call one static native method
 * and turn any Throwable into a CryptoException. Hashing, encryption and decryption hand out
 * handle objects that callers free through releaseHash, releaseEncrypt or releaseDecrypt: a
 * HashHandler holding provider and hash handles, or an Object[] from the native layer read through
 * the ENC_* slots. Signing by hash and decryption call SetProvider with a key's CSP type and name,
 * or the current ones, right before the native operation they prepare.
 */
package ru.bravanor.cryptoservice.mscapi;

import com.argos.asn1.Asn1Exception;
import com.argos.cipher.asn1ext.PKCS10;
import com.argos.cipher.asn1ext.X509certificate;
import com.argos.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.argos.cipher.asn1ext.notions.KeyTransport;
import com.argos.cipher.asn1ext.notions.SubjectPublicKeyInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bravanor.cryptoservice.AbstractNativeAPILoader;
import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.CryptoServiceAbstract;
import ru.bravanor.cryptoservice.JNIException;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.Provider;
import ru.bravanor.cryptoservice.PublicKey;
import ru.bravanor.cryptoservice.SessionKey;
import ru.bravanor.cryptoservice.utils.IOUtil;

/**
 * MS CAPI crypto service provider abstraction.
 *
 */
public class MSCapi extends CryptoServiceAbstract {

    private static final String MSCAPI_WRAPPER_VERSION = "5.0.3";

    /**
     * the logger
     */
    private static final Logger log = Logger.getLogger(MSCapi.class.getName());
    /**
     * Fully qualified loader class names. initialize picks one by isX86() and instantiates it
     * reflectively, so each class must be loadable and have an accessible no-arg constructor.
     */
    private static final String NATIVE_API32_LOADER = "ru.bravanor.cryptoservice.mscapi.nativeLib32.NativeAPILoader";
    private static final String NATIVE_API64_LOADER = "ru.bravanor.cryptoservice.mscapi.nativeLib64.NativeAPILoader";

    /**
     * Indexes into each row from GetProviders and into the Object[] from Initialize. Slot 0 holds
     * the CSP type as a String and slot 1 holds the CSP name.
     */
    private static final int CSP_TYPE = 0;

    private static final int CSP_NAME = 1;

    /**
     * Indexes into the Object[] from GetProvInfoFromCert, read in getKeys: the container name and
     * CSP name are Strings, and the CSP type is an Integer.
     */
    private static final int PI_CONTAINER_NAME = 0;

    private static final int PI_CSP_NAME = 1;

    private static final int PI_CSP_TYPE = 2;

    private static final int PI_KEY_TYPE = 3;

    /**
     * Slot indexes into the Object[] handler that AcquireEncryptHandler and AcquireDecryptHandler
     * return and that EncryptData, DecryptData and ReleaseHandler take. The private getters below
     * read the sender public keys, IV, session keys and output data through them.
     */
    private static int ENC_SENDER_PUBKEYS = 0;

    private static int ENC_IV = 1;

    private static int ENC_SESSION_KEYS = 2;

    private static int ENC_OR_DEC_DATA = 3;

    private static int H_PROVIDER = 4;

    private static int H_KEY = 5;

    /**
     * Returned unchanged by getCryptoServiceName.
     */
    private static final String CryptoServiceName = "MS CAPI 2.0";

    /**
     * Available in MS CAPI API (CryptAcquireContext)
     */
    public static final int CRYPT_VERIFYCONTEXT = 0xF0000000;

    /**
     * Further CryptAcquireContext flags, public for callers. Inside this class only
     * CRYPT_VERIFYCONTEXT is used, passed to GetProviderContext with a null name when a hash
     * context is opened.
     */
    public static final int CRYPT_NEWKEYSET = 0x00000008;

    public static final int CRYPT_DELETEKEYSET = 0x00000010;

    public static final int CRYPT_MACHINE_KEYSET = 0x00000020;

    public static final int CRYPT_SILENT = 0x00000040;
    
    /**
     * Available in MS CAPI API (CertOpenSystemStore)
     */
    public static final int CERT_SYSTEM_STORE_CURRENT_USER = 0x1 << 16;

    /**
     * Store location flags shifted into the upper half-word: 0x1 << 16 is 0x10000 and 0x2 << 16 is
     * 0x20000.
     */
    public static final int CERT_SYSTEM_STORE_LOCAL_MACHINE = 0x2 << 16;

    /**
     * Set from the constructor argument, which is also passed to the native Initialize call.
     */
    private boolean multiplyCSP;

    private Object cpshelldll;

    private String cipherLogDir;

    /**
     * Filled once in the constructor from GetVersion. getVersion calls the native method again
     * instead of reading this field.
     */
    private int cpShellDllVersion;

    private String cpShellVersion;

    /**
     * Cached at construction. getCSPName queries the native side again, while getCSPVersion
     * returns the cached cspVersion.
     */
    private String cspName;

    private String cspVersion;

    /**
     * Maps CSP name to CSP type string and is built from GetProviders in the constructor. getKeys
     * uses it to filter store certificates by their CSP and, in mode 3, to walk every provider. If
     * GetProviders repeats a name, the type put last wins.
     */
    private Map<String, String> providers;

    /**
     * Provider type and name reported by Initialize. getKeys modes 0 and 2 switch to it with
     * SetProvider before listing containers.
     */
    private Provider provider;

    /**
     * @return a current version of MS CAPI kernel.
     */
    private static native int GetVersion();

    /**
     * Returns rows of Object[] that the constructor reads through CSP_TYPE and CSP_NAME.
     */
    private static native Object[] GetProviders();

    /**
     * Takes the CSP type as a decimal string, which is why callers append + "" to the int type.
     */
    private static native void SetProvider(String cspType, String cspName);

    /**
     * @return the name of currently used crypto service provider.
     * @throws JNIException
     */
    private static native String GetCSPName() throws JNIException;

    /**
     * @return current CSP type.
     * @throws JNIException
     */
    private static native int GetCSPType() throws JNIException;

    /**
     * @return current version of currently used crypto service provider
     */
    private static native String GetCSPVersion();

    /**
     * @param containerName name of key store container
     * @param data
     * @param pass
     * @return
     */
    private static native byte[] SignData(String containerName, byte[] data, byte[] pass);

    /**
     * @param x509der      x509 certificate DER encoded
     * @param data
     * @param pass
     * @param exchangeKeyExportAlgId
     * @return
     */
    private static native byte[] SignData(byte[] x509der, byte[] data, byte[] pass, int exchangeKeyExportAlgId);

    private static native boolean VerifySign(byte[] data, byte[] signature, byte[] pubkeyblob);

    private static native boolean VerifySign(byte[] data, byte[] signature, byte[] pubkeyblob, int algId);

    private static native byte[] Hash3411(byte[] data);

    private static native byte[] Hash3411(byte[] data, int algId);

    /**
     * Incremental hashing over a handle from GetHash3411Context. The stream hash methods ignore
     * the result of intermediate calls and finish with null data and isLast true to obtain the
     * digest.
     */
    private static native byte[] Hash3411(long hashHandle, byte[] data, boolean isLast);

    private static native byte[] HashSHA1(byte[] data);

    /**
     * @param containerName
     * @param pass
     * @return public key blob
     */
    private static native byte[] CreateKey(String containerName, byte[] pass);

    /**
     * @return public key blob
     */
    private static native byte[] ExportPubKey(String alias);

    private static native byte[] ExportPrvKey(String alias, byte[] pass);

    private static native byte[] ExportPrvKeyPKCS8(String alias, String pass);

    private static native void ImportPrvKey(long hProv, byte[] keyBlob, byte[] pass, long hKey);

    private static native byte[] ExportCert(String alias) throws JNIException;

    private static native void ImportCert(String alias, byte[] x509der, byte[] keyPass);

    private static native void ImportCert(long hProv, byte[] x509der, byte[] keyPass);

    /**
     * @param alias
     * @param receiverPublicKeys
     * @param exchangeKeyExportAlgId specify system encrypt algorithm.
     * @return
     */
    private static native Object[] Encrypt(
            String alias,
            Object[] receiverPublicKeys,
            int exchangeKeyExportAlgId,
            byte[] encryptParamOID);

    private static native Object[] Decrypt(
            String alias,
            byte[] pubkeyBlob,
            byte[] iv,
            byte[] sessionkeyBlob,
            int algorithmId,
            Object[] ptr);

    /**
     * Returns container names as Strings. getKeys calls SetProvider before each call to it.
     */
    private static native Object[] GetKeyContainers() throws JNIException;

    /**
     * @param containerName name of key store container
     * @param pass
     * @return
     */
    private static native int VerifyPassword(String containerName, String pass);

    private native static Object[] AcquireEncryptHandler(
            String alias,
            Object[] receiverPublicKeys,
            int exchangeKeyExportAlgId,
            String encryptParamOID);

    /**
     * Returns nothing. encrypt reads the result from the handler's ENC_OR_DEC_DATA slot right
     * after this call.
     */
    private static native void EncryptData(Object[] encryptHandle, boolean isLast, byte[] data);

    private native static Object[] AcquireDecryptHandler(
            String alias,
            byte[] pubkeyBlob,
            byte[] iv,
            byte[] sessionkeyBlob,
            int algorithmId,
            String encryptParamOID);

    private native static Object[] AcquireDecryptHandler(
            byte[] pubkeyBlob,
            byte[] iv,
            byte[] sessionkeyBlob,
            byte[] encryptParamOID,
            int algorithmId);

    private static native void DecryptData(Object[] ptr, boolean isLast, byte[] data);

    /**
     * Frees a handler from AcquireEncryptHandler or AcquireDecryptHandler. releaseEncrypt and
     * releaseDecrypt both route here.
     */
    private static native void ReleaseHandler(Object[] keysDataStruct);

    private static native void ChangePin(String containerName, byte[] oldPin, byte[] newPin);

    private static native byte[] GenRandom(int size);

    /**
     * Returns a provider handle as a long. initHash passes a null name with CRYPT_VERIFYCONTEXT,
     * and releaseHash frees the handle with ReleaseProviderContext.
     */
    private static native long GetProviderContext(String starterProviderName, int flags);

    private static native void ReleaseProviderContext(long providerHandle);

    private static native long GetHash3411Context(long providerHandle);

    private static native long GetHash3411Context(long providerHandle, int algorithmId);

    private static native void ReleaseHashContext(long hashHandle);

    private static native byte[] Sign(long keyHandle, byte[] hashData, boolean isHash);

    private static native boolean Verify(long hProv, long hash, byte[] data, byte[] signature, byte[] publicKeyBLOB, boolean isHash);

    private static native long GetKey(long hProv, int flags);

    private static native long GenKey(long hProv, int keyType);

    private static native long DeriveKey(long hProv, int keyType);

    private static native long NewKey(long hProv);

    private static native void ReleaseKey(long keyHandle);

    private static native byte[] ExportPubKeyTest(long keyHandle);

    private static native Object[] EncryptTest(long keyHandle, long hSession, byte[] data, int certificateKeySpec, byte[] encryptParamOID);

    private static native Object[] DecryptTest(long keyHandle, long hSession, byte[] data, byte[] encryptParamOID, byte[] publicKeyBLOB, int keySpec, Object[] enc);

    private static native byte[] SignDataTest(long keyHandle, byte[] data);

    private static native boolean VerifySignTest(long hProv, long hash, byte[] data, byte[] signature);

    private static native int CreateExchangeKey(long hHash, long hProv, byte[] keyBitLong, byte[] ppKey, int keyType);

    private static native byte[] SignHash(String containerName, byte[] password, byte[] hash);

    private static native byte[] SignHash(String containerName, byte[] password, byte[] hash, int exchangeKeyExportAlgId);

    private static native byte[] SignHash(byte[] x509der, byte[] password, byte[] hash);

    private static native byte[] SignHash(byte[] x509der, byte[] password, byte[] hash, int exchangeKeyExportAlgId);

    private static native boolean VerifyHash(byte[] pubkeyblob, byte[] hash, byte[] signature);

    private static native boolean VerifyHash(byte[] pubkeyblob, byte[] hash, byte[] signature, int algId);

    private static native Object[] GetCertsFromPrivateStore() throws JNIException;

    private static native void SetCertToPrivateStore(String containerName, byte[] data) throws JNIException;

    /**
     * Returns an Object[] read through the PI_* indexes.
     */
    private static native Object[] GetProvInfoFromCert(byte[] data) throws JNIException;

    /**
     * Native methods.
     *
     * @param multiplyCSP
     * @return Provider type and Provider name.
     */
    private static native Object[] Initialize(boolean multiplyCSP, int algId);

    /**
     * Native methods //End
     */

    /**
     * A class constructor
     *
     * @throws ru.bravanor.cryptoservice.CryptoException
     */
    public MSCapi(boolean multiplyCSP) throws CryptoException {
        // Passes the default algorithm id 2 on to the native Initialize.
        this(multiplyCSP, 2);
    }

    /**
     * A class constructor.
     *
     * @param multiplyCSP passed to the native library initialization.
     * @param algId       start algorithm.
     * @throws CryptoException
     */
    public MSCapi(boolean multiplyCSP, int algId) throws CryptoException {
        this.multiplyCSP = multiplyCSP;
        this.algId = algId;
        this.providers = new HashMap<String, String>();
        // Must run before the try block below: it loads the native library and calls Initialize.
        // Without a loaded library, the native queries that follow would fail with link errors.
        initialize(multiplyCSP, algId);
        try {
            this.cpShellDllVersion = GetVersion();

            this.cspName = GetCSPName();
            this.cspVersion = GetCSPVersion();
            // Each row is an Object[] whose type and name are both cast to String. A null result
            // from GetProviders throws inside the try and ends as CryptoException(1, ...).
            for (Object row : GetProviders()) {
                Object[] providerInfo = (Object[]) row;
                this.providers.put((String) providerInfo[CSP_NAME], (String) providerInfo[CSP_TYPE]);
            }
            log.log(Level.INFO,
                    String.format("The Crypto Service Provider is %s, version %s", this.cspName, this.cspVersion));
        } catch (Throwable x) {
            // Any failure, including native link errors, is logged and rethrown with the original
            // Throwable kept as cause.
            log.log(Level.SEVERE, "JNI MS CAPI library a loading error.", x);
            throw new CryptoException(1, x);
        }
    }

    /**
     * Passes multiplyCSP true and, through the next constructor, algorithm id 2.
     */
    public MSCapi() throws CryptoException {
        this(true);
    }

    private MSCapi initialize(boolean multiplyCSP, int algId) throws CryptoException {
        String nativeClass = isX86() ? NATIVE_API32_LOADER : NATIVE_API64_LOADER;
        String libPath = null;
        try {
            // Only the class matching the platform is loaded, through Class.forName, and a new
            // instance is made from it.
            final Class<AbstractNativeAPILoader> nativeApiClass = (Class<AbstractNativeAPILoader>) Class.forName(nativeClass);
            AbstractNativeAPILoader loader = nativeApiClass.newInstance();
            // The loader prepares the library under tempDir and returns its path. System.load
            // requires that path to be absolute.
            libPath = loader.load(new File(tempDir));
            System.load(libPath);
            // Initialize returns the type as a decimal String at CSP_TYPE and the name at
            // CSP_NAME. A non-numeric type throws NumberFormatException, which none of the catch
            // clauses here handle, so it propagates unwrapped.
            Object[] providerInfo = Initialize(multiplyCSP, algId);
            this.provider = new Provider(Integer.parseInt((String) providerInfo[CSP_TYPE]), (String) providerInfo[CSP_NAME]);
            log.log(Level.INFO, String.format("The MS CAPI Library %s version was initialized successfully. The Crypto provider is: %s", getVersion(), this.provider.name));
        } catch (ClassNotFoundException x) {
            log.log(Level.SEVERE, MessageFormat.format("The class: {0} has not been loaded before.", nativeClass), x);
            throw new CryptoException(2, x);
        } catch (InstantiationException x) {
            log.log(Level.SEVERE, MessageFormat.format("The class: {0} has not been loaded before.", nativeClass), x);
            throw new CryptoException(2, x);
        } catch (IllegalAccessException x) {
            log.log(Level.SEVERE, MessageFormat.format("The class: {0} has not been loaded before.", nativeClass), x);
            throw new CryptoException(2, x);
        } catch (UnsatisfiedLinkError x) {
            log.log(Level.SEVERE, MessageFormat.format("Loading native library {0} fail.", libPath), x);
            throw new CryptoException(2, x);
        }
        return this;
    }

    /**
     * Get data for encrypt or decrypt operations
     *
     * @param handler object returned in AcquireEncryptHandler or AcquireDecryptHandler.
     * @return encrypted or decrypted data
     */
    private byte[] getEncOrDecData(Object handler) {
        // Slot ENC_OR_DEC_DATA holds the output of the latest EncryptData or DecryptData call. A
        // handler that is not an Object[] throws ClassCastException.
        return (byte[]) ((Object[]) handler)[ENC_OR_DEC_DATA];
    }

    /**
     * Get Public key used in encrypt operation.
     *
     * @param handler object returned in AcquireEncryptHandler or AcquireDecryptHandler.
     * @param index
     * @return
     */
    private PublicKey getPublicKey(Object handler, int index) {
        // The ENC_SENDER_PUBKEYS slot is itself an Object[] of PublicKey objects. getSessionKeys
        // pairs entry i here with entry i of ENC_SESSION_KEYS.
        Object[] pubKeys = (Object[]) ((Object[]) handler)[ENC_SENDER_PUBKEYS];
        return (PublicKey) pubKeys[index];
    }

    /**
     * Get IV used in encrypt operation.
     *
     * @param handler object returned in AcquireEncryptHandler or AcquireDecryptHandler.
     * @return
     */
    private byte[] getIV(Object handler) {
        return (byte[]) ((Object[]) handler)[ENC_IV];
    }

    /**
     * Get the number of session keys used in a crypt operation.
     *
     * @param handler object returned in AcquireEncryptHandler or AcquireDecryptHandler.
     * @return
     */
    private int getSessionKeyCount(Object handler) {
        // The count is the length of the ENC_SESSION_KEYS array, and getSessionKeys sizes its
        // result from it.
        return ((Object[]) ((Object[]) handler)[ENC_SESSION_KEYS]).length;
    }

    /**
     * Get session key used in a crypt operation.
     *
     * @param handler object returned in AcquireEncryptHandler or AcquireDecryptHandler.
     * @param i
     * @return
     */
    private byte[] getSessionKey(Object handler, int i) {
        // Each session key entry is a byte[] that getSessionKeys parses as a SimpleBlob.
        return (byte[]) ((Object[]) ((Object[]) handler)[ENC_SESSION_KEYS])[i];
    }

    /**
     * Create a new Key object but it does not yet really exist.
     *
     * @param containerName the name of a container
     * @throws CryptoException
     * @return a blank key object.
     */
    @Override
    public Key newKeyObj(String containerName) throws CryptoException {
        // The key takes the CSP name and type the native layer reports now. signHash and
        // initDecrypt later switch to that CSP instead of falling back to whatever is current
        // then.
        MSCapiKey key = new MSCapiKey(containerName);
        key.setCspName(getCSPName());
        key.setCspType(getCSPType());
        return key;
    }

    /**
     * Return the MS CAPI library version.
     *
     * @return the MS CAPI library version.
     * @throws CryptoException
     */
    @Override
    public int getVersion() throws CryptoException {
        try {
            // Asks the native library on each call; cpShellDllVersion is not consulted. As in most
            // wrappers here, the new CryptoException takes the Throwable's message and its cause,
            // not the Throwable itself.
            return GetVersion();
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Returns the version of back-end crypto service.
     *
     * @return the version of back-end crypto service.
     */
    @Override
    public String getKernelVersion() throws CryptoException {
        // Formats the int version as a decimal string, so 5 becomes "5".
        return ("" + getVersion());
    }

    /**
     * @return name of back-end crypto service.
     */
    @Override
    public String getCryptoServiceName() throws CryptoException {
        return CryptoServiceName;
    }

    /**
     * Get a name of Crypto Service Provider
     *
     * @return
     * @throws CryptoException
     */
    public String getCSPName() throws CryptoException {
        try {
            return GetCSPName();
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * @return the version of currently used crypto service provider.
     */
    public String getCSPVersion() throws CryptoException {
        // Returns the value cached at construction, without a native call.
        return this.cspVersion;
    }

    /**
     * Used by newKeyObj to stamp new key objects with the current CSP type.
     */
    private int getCSPType() throws CryptoException {
        try {
            return GetCSPType();
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Generate a key pair and store it to a key container.
     *
     * @param containerName the name of container
     * @param pass
     * @return a key object holding the public key BLOB.
     * @throws CryptoException
     */
    @Override
    public Key createKeyPair(String containerName, String pass) throws CryptoException {
        try {
            // A null password reaches native as null rather than as an empty array. A non-null
            // password is encoded with the platform default charset by getBytes(). The returned
            // key holds only the container name and the public key BLOB.
            byte[] pubkeyblob = CreateKey(containerName, (pass == null ? null : pass.getBytes()));
            return new MSCapiKey(containerName, pubkeyblob);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public void changePassword(Key key, String oldPass, String newPass) throws CryptoException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object initHash() throws CryptoException {
        try {
            // A verify-context provider handle with no container is enough for hashing. Both
            // handles go into a HashHandler, which releaseHash frees hash-first.
            long hProv = GetProviderContext(null, CRYPT_VERIFYCONTEXT);
            long hHash = GetHash3411Context(hProv);
            return new HashHandler(hProv, hHash);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public Object initHash(int algId) throws CryptoException {
        try {
            long hProv = GetProviderContext(null, CRYPT_VERIFYCONTEXT);
            // Same as initHash(), except the hash context is opened for the given algorithm id.
            long hHash = GetHash3411Context(hProv, algId);
            return new HashHandler(hProv, hHash);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public void releaseHash(Object hashHandler) throws CryptoException {
        try {
            HashHandler hh = (HashHandler) hashHandler;
            // The hash handle is released before the provider handle that created it. Each is
            // zeroed after release, so a second releaseHash on the same handler skips both.
            if (hh.getHHash() != 0) {
                ReleaseHashContext(hh.getHHash());
                hh.setHHash(0);
            }
            if (hh.getHProv() != 0) {
                ReleaseProviderContext(hh.getHProv());
                hh.setHProv(0);
            }
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] hash(Object handle, byte[] data, boolean isLast) throws CryptoException {
        // Nothing is wrapped here: a wrong handle type throws ClassCastException and native errors
        // propagate as thrown. With isLast true the returned array is the final digest.
        HashHandler hh = (HashHandler) handle;
        return Hash3411(hh.getHHash(), data, isLast);
    }

    @Override
    public byte[] hash(InputStream in, int blockSize) throws IOException, CryptoException {
        HashHandler handler = null;
        try {
            // blockSize sets both the read buffer and the BufferedInputStream size. A blockSize of
            // zero or less fails before any hashing, ending as CryptoException.
            final byte[] buffer = new byte[blockSize];
            final BufferedInputStream bis = new BufferedInputStream(in, blockSize);
            int len; // read data length
            handler = (HashHandler) initHash();
            // Reading stops at end of stream (-1). A short block is copied so the native side sees
            // only the bytes read: a 10000-byte stream read in full 4096-byte blocks is hashed as
            // 4096, 4096 and 1808 bytes.
            while ((len = bis.read(buffer)) > 0) {
                byte[] blockdata = (len == blockSize ? buffer : Arrays.copyOfRange(buffer, 0, len));
                hash(handler, blockdata, false);
            }
            // The final call passes null data with isLast true to close the hash and return the
            // digest.
            return hash(handler, null, true);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        } finally {
            // Frees the native handles directly rather than through releaseHash. Exceptions are
            // swallowed so a cleanup error does not replace the digest or the CryptoException
            // already thrown.
            if (handler != null) {
                try {
                    if (handler.getHHash() != 0) {
                        ReleaseHashContext(handler.getHHash());
                    }
                } catch (Exception x) {
                }
                try {
                    if (handler.getHProv() != 0) {
                        ReleaseProviderContext(handler.getHProv());
                    }
                } catch (Exception x) {
                }
            }
        }
    }

    @Override
    public byte[] hash(InputStream in, int blockSize, int algId) throws IOException, CryptoException {
        // Same streaming flow as hash(InputStream, int), with the hash context opened for algId.
        HashHandler handler = null;
        try {
            final byte[] buffer = new byte[blockSize];
            final BufferedInputStream bis = new BufferedInputStream(in, blockSize);
            int len; // read data length
            handler = (HashHandler) initHash(algId);
            while ((len = bis.read(buffer)) > 0) {
                byte[] blockdata = (len == blockSize ? buffer : Arrays.copyOfRange(buffer, 0, len));
                hash(handler, blockdata, false);
            }
            return hash(handler, null, true);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        } finally {
            if (handler != null) {
                try {
                    if (handler.getHHash() != 0) {
                        ReleaseHashContext(handler.getHHash());
                    }
                } catch (Exception x) {
                }
                try {
                    if (handler.getHProv() != 0) {
                        ReleaseProviderContext(handler.getHProv());
                    }
                } catch (Exception x) {
                }
            }
        }
    }

    /**
     * Get a hash for data using GOST R 34.11
     *
     * @param data
     * @return
     * @throws CryptoException
     */
    @Override
    public byte[] hash(byte[] data) throws CryptoException {
        try {
            // A single native call over the whole array, which leaves no handles open.
            return Hash3411(data);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Get hash for data choosing algorithm
     *
     * @param data
     * @param algId
     * @return
     * @throws CryptoException
     */
    @Override
    public byte[] hash(byte[] data, int algId) throws CryptoException {
        try {
            return Hash3411(data, algId);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Get signature for hash
     *
     * @param key
     * @param pass
     * @param hash
     * @return
     * @throws CryptoException
     */
    @Override
    public byte[] signHash(Key key, String pass, byte[] hash) throws CryptoException {
        try {
            MSCapiKey mskey = (MSCapiKey) key;
            // Switches the native side to the key's CSP before signing. A type of 0 or a null name
            // falls back to what the native layer currently reports. The int type is turned into
            // its decimal string for SetProvider.
            SetProvider(
                    (mskey.getCspType() == 0 ? GetCSPType() : mskey.getCspType()) + "",
                    (mskey.getCspName() == null ? GetCSPName() : mskey.getCspName())
            );
            return SignHash(key.getAlias(), (pass == null ? null : pass.getBytes()), hash);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] signHash(Key key, String pass, byte[] hash, int algId) throws CryptoException {
        try {
            MSCapiKey mskey = (MSCapiKey) key;
            SetProvider(
                    (mskey.getCspType() == 0 ? GetCSPType() : mskey.getCspType()) + "",
                    (mskey.getCspName() == null ? GetCSPName() : mskey.getCspName())
            );
            // Same provider selection as the other signHash, with algId passed through to
            // SignHash.
            return SignHash(key.getAlias(), (pass == null ? null : pass.getBytes()), hash, algId);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Perform a data signing by a key.
     *
     * @param key
     * @param pass
     * @param data
     * @return digital signature for data
     * @throws CryptoException
     */
    @Override
    public byte[] sign(Key key, String pass, byte[] data) throws CryptoException {
        try {
            // Unlike signHash, this does not call SetProvider first; only the alias, data and
            // password bytes reach the native call.
            return SignData(key.getAlias(), data, (pass == null ? null : pass.getBytes()));
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] sign(byte[] x509der, String pass, byte[] data, int exchangeKeyExportAlgId) throws CryptoException {
        try {
            // Selects the signing key by the DER certificate rather than by container alias.
            return SignData(x509der, data, (pass == null ? null : pass.getBytes()), exchangeKeyExportAlgId);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Export a public key.
     *
     * @param key
     * @param pass
     * @return
     * @throws CryptoException
     */
    @Override
    public byte[] exportPubKey(Key key, String pass) throws CryptoException {
        try {
            // The password parameter is not used; only the alias reaches ExportPubKey.
            return ExportPubKey(key.getAlias());
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] exportPubKeyFromX509(byte[] x509Der) throws CryptoException {
        try {
            // Builds the public key BLOB from the parsed certificate in Java, without a native
            // call. Parse errors end as CryptoException.
            return new PublicKeyBlob(new X509certificate(x509Der)).serialize();
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] exportPubKeyFromPKCS10(byte[] p10) throws CryptoException {
        try {
            return new PublicKeyBlob(new PKCS10(p10)).serialize();
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Export a x509c certificate from a container
     *
     * @param key
     * @return
     * @throws CryptoException
     */
    public byte[] exportX509(Key key) throws CryptoException {
        try {
            // A certificate already held in the key object is returned without a native call. A
            // key with neither a certificate nor an alias throws CryptoException(64), which the
            // catch below rewraps with its message and cause.
            if (key.getX509ctx() != null) {
                return key.getX509ctx();
            } else if (key.getAlias() == null) {
                throw new CryptoException(64);
            }
            return ExportCert(key.getAlias());
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Import x509 certificate to a key container
     *
     * @param key
     * @param pass
     * @param x509Der DER encoded x509c certificate.
     * @throws CryptoException
     */
    @Override
    public void importX509(Key key, String pass, byte[] x509Der) throws CryptoException {
        try {
            // Binds the certificate to the container named by the key's alias. The password is
            // converted as elsewhere, with null staying null.
            ImportCert(key.getAlias(), x509Der, (pass == null ? null : pass.getBytes()));
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public boolean verifyHash(byte[] pubkeyblob, byte[] hash, byte[] signature) throws CryptoException {
        try {
            return VerifyHash(pubkeyblob, hash, signature);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public boolean verifyHash(byte[] pubkeyblob, byte[] hash, byte[] signature, int algId) throws CryptoException {
        try {
            return VerifyHash(pubkeyblob, hash, signature, algId);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public boolean verify(byte[] pubkeyblob, byte[] data, byte[] signature) throws CryptoException {
        try {
            // Note the argument order: the native VerifySign takes data and signature first and
            // the public key BLOB last.
            return VerifySign(data, signature, pubkeyblob);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public boolean verify(byte[] pubkeyblob, byte[] data, byte[] signature, int algId) throws CryptoException {
        try {
            return VerifySign(data, signature, pubkeyblob, algId);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public boolean verify(byte[] pubkeyblob, InputStream is, int blocksize, byte[] signature) throws CryptoException,
            IOException {
        try {
            // Hashes the stream with a fresh hash context, then checks the digest with VerifyHash.
            // hash(is, blocksize) frees its own handles.
            return VerifyHash(pubkeyblob, hash(is, blocksize), signature);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public boolean verify(byte[] pubkeyblob, InputStream is, int blocksize, byte[] signature, int algId)
            throws CryptoException, IOException {
        try {
            // The same algId selects both the hash algorithm and the verification.
            return VerifyHash(pubkeyblob, hash(is, blocksize, algId), signature, algId);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Certificate chain validation is not supported here.
     */
    @Override
    public int verifyX509(byte[] x509Der, byte[][] trustedX509Der, byte[] crlDer, boolean mandatoryCheckCRL, byte[][] untrustedX509Der) throws CryptoException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getX509Error(int reasonID) {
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

    /**
     * @param mode 0 - private store and current CSP containers, 1 - private store only,
     *             2 - current CSP containers only, 3 - containers without certificate of all CSPs.
     * @return
     */
    @Override
    public Key[] getKeys(int mode) {
        // Keys are collected under the hex of their public key BLOB, so a key already found in the
        // store is not added again from a container. In mode 3, a later put with the same public
        // key replaces the earlier one.
        Map<String, MSCapiKey> keyMap = new HashMap<String, MSCapiKey>();
        if (mode == 0 || mode == 1) {
            // retrieve a list of keys from "current user" private cert store.
            try {
                Object[] certs = GetCertsFromPrivateStore();
                if (certs != null && certs.length > 0) {
                    for (Object o : certs) {
                        byte[] cert = (byte[]) o;
                        try {
                            // Certificates whose CSP name is absent from providers are skipped
                            // without logging. For the rest, the thumbprint comes from hashSHA1
                            // over the DER, and the map key is the BLOB derived from the
                            // certificate itself.
                            Object[] provInfo = GetProvInfoFromCert(cert);
                            String certCspName = (String) provInfo[PI_CSP_NAME];
                            if (this.providers.containsKey(certCspName)) {
                                byte[] thumbprint = hashSHA1(cert);
                                String alias = (String) provInfo[PI_CONTAINER_NAME];
                                // The CSP type arrives here as an Integer, unlike the String types
                                // stored in providers.
                                int certCspType = (Integer) provInfo[PI_CSP_TYPE];
                                MSCapiKey key = new MSCapiKey(alias, cert, thumbprint, MSCapiKey.KT_WINDOWS_STORE);
                                key.setCspName(certCspName);
                                key.setCspType(certCspType);
                                keyMap.put(IOUtil.bytesToHex(exportPubKeyFromX509(cert)), key);
                            }
                        } catch (CryptoException x) {
                            // A CryptoException for one certificate is logged and the loop moves
                            // on to the next.
                            log.log(Level.INFO, "An error arised when a thumbprint was been calculating or getting provider infos.");
                        }
                    }
                } else {
                    log.log(Level.INFO, "A method GetCertsFromPrivateStore did not return keys."); // unexpected behavior
                }
            } catch (JNIException x) {
                log.log(Level.INFO, "The method GetCertsFromPrivateStore arised an error."); // unexpected behavior
            }
        }
        if (mode == 0 || mode == 2) {
            // retrieve a list of keys from key containers.
            try {
                // Lists the containers of the provider chosen at initialization only, not those of
                // every entry in providers.
                SetProvider((provider.type + ""), provider.name);
                Object[] keys = GetKeyContainers();
                if (keys != null && keys.length > 0) {
                    for (Object keyContainer : keys) {
                        String alias = (String) keyContainer;
                        try {
                            // The public key is exported first so that a container already found
                            // through the store is skipped before its certificate is read. A null
                            // certificate or a JNIException both leave the container out.
                            String pubkey = IOUtil.bytesToHex(ExportPubKey(alias));
                            if (!keyMap.containsKey(pubkey)) {
                                byte[] cert = ExportCert(alias);
                                if (cert == null) {
                                    log.log(Level.INFO, "The key container [" + alias + "] has no a certificate."); // unexpected behavior
                                } else {
                                    byte[] thumbprint = hashSHA1(cert);
                                    MSCapiKey key = new MSCapiKey(alias, cert, thumbprint, MSCapiKey.KT_KEY_CONTAINER);
                                    key.setCspName(provider.name);
                                    key.setCspType(provider.type);
                                    keyMap.put(pubkey, key);
                                }
                            }
                        } catch (JNIException x) {
                            log.log(Level.INFO, "The key container [" + alias + "] has no a certificate.");
                        } catch (CryptoException x) {
                            log.log(Level.INFO, "An error arised when a thumbprint was been calculating or getting provider infos.");
                        }
                    }
                } else {
                    log.log(Level.INFO, "A method getKeyContainers did not return keys for CSP: " + provider.name); // unexpected behavior
                }
            } catch (JNIException x) {
                log.log(Level.INFO, "The method GetKeyContainers arised an error."); // unexpected behavior
            }
        }
        // Mode 3 runs on its own and walks every known CSP. It keeps only containers whose
        // ExportCert throws JNIException, treating those as having no certificate. Any mode other
        // than 0 to 3 returns an empty array.
        if (mode == 3) {
            // retrieve a list of keys without certificates from key containers of all providers.
            for (String csp : this.providers.keySet()) {
                try {
                    SetProvider(this.providers.get(csp), csp);
                    Object[] keys = GetKeyContainers();
                    if (keys != null && keys.length > 0) {
                        for (Object keyContainer : keys) {
                            String alias = (String) keyContainer;
                            try {
                                ExportCert(alias);
                            } catch (JNIException x) { // no certificate in the container
                                // These keys carry no certificate or thumbprint. setCspType
                                // receives the String type from providers here, unlike the int
                                // type used above.
                                String pubkey = IOUtil.bytesToHex(ExportPubKey(alias));
                                MSCapiKey key = new MSCapiKey(alias, null, null, MSCapiKey.KT_KEY_CONTAINER);
                                key.setCspName(csp);
                                key.setCspType(this.providers.get(csp));
                                keyMap.put(pubkey, key);
                            }
                        }
                    } else {
                        log.log(Level.INFO, "A method getKeyContainers did not return keys for CSP: " + csp); // unexpected behavior
                    }
                } catch (JNIException x) {
                    log.log(Level.INFO, "The method GetKeyContainers arised an error."); // unexpected behavior
                }
            }
        }
        // The order of the result follows HashMap iteration, so it is not stable between calls.
        return keyMap.values().toArray(new MSCapiKey[keyMap.size()]);
    }

    /**
     * Initialize data encrypt procedure.
     *
     * @param senderKey            a key pair for data encryption. May be "null".
     * @param receiverPubkeyBlobs  public key blobs.
     * @param exchangeKeyExportAlgId    specify system encrypt algorithm.
     * @param encryptParamOID     specify encrypt algorithm.
     * @return an encrypt handler object.
     * @throws CryptoException
     */
    @Override
    public Object initEncrypt(Key senderKey, Object[] receiverPubkeyBlobs, int exchangeKeyExportAlgId, String encryptParamOID) throws CryptoException {
        try {
            // A null sender key sends a null alias to the native handler.
            String alias = (senderKey == null ? null : senderKey.getAlias());
            // The returned Object[] is the handler that getIv and getSessionKeys read and that
            // releaseEncrypt must later receive.
            return AcquireEncryptHandler(alias, receiverPubkeyBlobs, exchangeKeyExportAlgId, encryptParamOID);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Release an encrypt handler.
     * Must be release each {@link MSCapi#initEncrypt(Key, Object[], int, String) initEncrypt} handler
     *
     * @param encryptHandler
     * @throws CryptoException
     */
    @Override
    public void releaseEncrypt(Object encryptHandler) throws CryptoException {
        try {
            ReleaseHandler((Object[]) encryptHandler);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Encrypt data block by block
     *
     * @param encryptHandler
     * @param datablock
     * @param isLast
     * @return the encrypted data.
     * @throws CryptoException
     */
    @Override
    public byte[] encrypt(Object encryptHandler, byte[] datablock, boolean isLast) throws CryptoException {
        try {
            // EncryptData returns nothing; the result is read from the handler's ENC_OR_DEC_DATA
            // slot right after it.
            EncryptData((Object[]) encryptHandler, isLast, datablock);
            return getEncOrDecData(encryptHandler);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Encrypt data
     *
     * @param encryptHandler
     * @param data
     * @return encrypted data
     * @throws CryptoException
     */
    @Override
    public byte[] encrypt(Object encryptHandler, byte[] data) throws CryptoException {
        try {
            // Treats the whole input as one final block.
            EncryptData((Object[]) encryptHandler, true, data);
            return getEncOrDecData(encryptHandler);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Initialize data decrypt procedure.
     *
     * @param receiverKey          a receiver key object.
     * @param receiverKeyPass      a password for key.
     * @param iv                   the initialization vector.
     * @param sessionKey           encrypted session key.
     * @param encryptParamOID     specify encrypt algorithm.
     * @return a decrypt handler object.
     * @throws CryptoException
     */
    public Object initDecrypt(
            Key receiverKey,
            String receiverKeyPass,
            byte[] iv,
            SessionKey sessionKey,
            String encryptParamOID)
            throws CryptoException {

        try {
            // Parses the key transport structure and splits it into the forms the native API
            // expects. The sender public key becomes a public key BLOB carrying its two parameter
            // OIDs. The encrypted key, UKM and MAC become a SimpleBlob with the session key
            // encryption OID.
            KeyTransport kt = new KeyTransport(sessionKey.getSessionKey());

            byte[] sk = kt.getSessionKey();
            byte[] sv = kt.getUKM();
            byte[] mk = kt.getSessionKeyMac();
            String sessionKeyEncParam = kt.getEncryptParamOID();
            byte[] pk = kt.getPublicKey();
            String keyExchOID = kt.getPublicKey_keyExchangeParam_1_OID();
            String cpParamOID = kt.getPublicKey_keyExchangeParam_2_OID();
            byte[] pkb = new PublicKeyBlob(keyExchOID, cpParamOID, pk).serialize();
            byte[] skb = new SimpleBlob(sv, sk, mk, sessionKeyEncParam).serialize();
            MSCapiKey mskey = (MSCapiKey) receiverKey;
            // Same provider selection as signHash: the key's own CSP, or the current one when its
            // type is 0 or its name is null.
            SetProvider(
                    (mskey.getCspType() == 0 ? GetCSPType() : mskey.getCspType()) + "",
                    (mskey.getCspName() == null ? GetCSPName() : mskey.getCspName())
            );
            // The algorithm id is fixed to Gost.CALG_PRO_EXPORT regardless of the caller. The
            // returned Object[] must later go to releaseDecrypt.
            return AcquireDecryptHandler(
                    receiverKey.getAlias(),
                    pkb, // pubBlobs[ENC_SENDER_PUBKEYS]
                    iv, // ivBlob
                    skb, // sessionKeyBlobs[ENC_SESSION_KEYS]
                    Gost.CALG_PRO_EXPORT, //algorithmId
                    encryptParamOID);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Release a decrypt handler.
     * Must be release each {@link MSCapi#initDecrypt(Key, String, byte[], SessionKey, String) initDecrypt} handler
     *
     * @param decryptHandler
     */
    @Override
    public void releaseDecrypt(Object decryptHandler) throws CryptoException {
        try {
            ReleaseHandler((Object[]) decryptHandler);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Decrypt data block by block
     *
     * @param decryptHandler
     * @param datablock
     * @param isLast
     * @return
     * @throws CryptoException
     */
    @Override
    public byte[] decrypt(Object decryptHandler, byte[] datablock, boolean isLast) throws CryptoException {
        try {
            // Unlike encrypt, only Exceptions are caught, and they become CryptoException(28, ...)
            // with the original as cause; Errors propagate.
            DecryptData((Object[]) decryptHandler, isLast, datablock);
            return getEncOrDecData(decryptHandler);
        } catch (Exception x) {
            throw new CryptoException(28, x);
        }
    }

    /**
     * Decrypt data
     *
     * @param decryptHandler
     * @param data
     * @return
     * @throws CryptoException
     */
    @Override
    public byte[] decrypt(Object decryptHandler, byte[] data) throws CryptoException {
        // Delegates with isLast true, so the whole input is treated as one final block.
        return decrypt(decryptHandler, data, true);
    }

    @Override
    public byte[] getIv(Object encryptHandler) {
        // The handler from initEncrypt carries the IV in its ENC_IV slot.
        return getIV(encryptHandler);
    }

    @Override
    public SessionKey[] getSessionKeys(Object decryptHandler) {
        // For each slot i, pairs public key i with session key i and rebuilds a KeyTransport. The
        // SimpleBlob supplies the encrypted key, MAC, encryption OID and UKM. The public key BLOB
        // supplies the key and its two parameter OIDs for the SubjectPublicKeyInfo.
        SessionKey[] sessionKeys = new SessionKey[getSessionKeyCount(decryptHandler)];
        for (int i = 0; i < sessionKeys.length; i++) {
            try {
                PublicKey publicKey = getPublicKey(decryptHandler, i);
                PublicKeyBlob pkb = PublicKeyBlob.parse(publicKey.getPublicKeyBlob());
                SimpleBlob sb = new SimpleBlob(getSessionKey(decryptHandler, i));
                Object[] encryptParameters = new Object[]{pkb.oid_key_exch, pkb.oid_cp_param};
                AlgorithmIdentifier alId = new AlgorithmIdentifier(publicKey.getGostOID(), encryptParameters);
                sessionKeys[i] = new SessionKey(new KeyTransport(sb.encryptedKey, sb.macKey, sb.encryptOID, new SubjectPublicKeyInfo(alId, pkb.publicKey), sb.sv).serialize());
            } catch (Asn1Exception x) {
                // Parse failures become IllegalArgumentException, unchecked, because the method
                // declares no checked exceptions.
                throw new IllegalArgumentException(x.getMessage(), x.getCause());
            } catch (CryptoException x) {
                throw new IllegalArgumentException(x.getMessage(), x.getCause());
            }
        }
        return sessionKeys;
    }

    public Object[] getCertsFromPrivateStore() throws CryptoException {
        try {
            // Returns the raw array from the native call; getKeys treats each entry as DER
            // certificate bytes.
            return GetCertsFromPrivateStore();
        } catch (JNIException x) {
            // Only JNIException is wrapped, as CryptoException(34, ...) with the original as
            // cause.
            throw new CryptoException(34, x);
        }
    }

    public void setCertToPrivateStore(String containerName, byte[] x509der) throws CryptoException {
        try {
            // Only JNIException is wrapped, as CryptoException(33, ...); other throwables
            // propagate as thrown.
            SetCertToPrivateStore(containerName, x509der);
        } catch (JNIException x) {
            throw new CryptoException(33, x);
        }
    }
}

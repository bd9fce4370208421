/*
 * Wraps the JDK's internal PKCS#11 wrapper and keeps the settings needed to rebuild it.
 * getInstance stores the module path, function-list name, init args and omit flag, then initialize
 * creates the wrapped instance from them. Most C_ methods forward to that instance, some with
 * fixed arguments. C_GetSlotList can rebuild the instance after a failed call, and getNativeData
 * reads its native handle by reflection. The usual PKCS#11 order applies: open a session, then
 * follow each *Init call with its single-part call or its Update/Final calls on that session.
 */
package ru.bravanor.cryptoservice.pkcs11;

import java.io.IOException;
import java.lang.reflect.Field;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_NOTIFY;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Wrapper around sun.security.pkcs11.wrapper.PKCS11.
 * The methods delegate to the wrapped instance.
 */
public class PKCS11 {

    /**
     * Null until initialize runs and replaced each time it runs again, so every forwarding method
     * needs getInstance to have completed first.
     */
    private sun.security.pkcs11.wrapper.PKCS11 wrapper = null;

    /**
     * Get a PKCS11 object.
     * The C_Initialize method is called if omitInitialize is false.
     *
     * @param pkcs11ModulePath The name of the PKCS#11 library file.
     * @param functionListName The name of the function list
     * @param pInitArgs Platform dependent initialize args, use null for default
     * @param omitInitialize Omit the C_Initialize call.
     * @return A PKCS11 object ready to use.
     *
     * @exception PKCS11Exception If the PKCS11 module could not be loaded
     *                            or initialized.
     */
    public static PKCS11 getInstance(
            String pkcs11ModulePath,
            String functionListName,
            CK_C_INITIALIZE_ARGS pInitArgs,
            boolean omitInitialize) throws IOException, PKCS11Exception {

        // The fields are set before initialize because initialize reads them, and they stay on the
        // instance so C_GetSlotList can call initialize again with the same settings.
        PKCS11 instance = new PKCS11();

        /* save the Constructor args first */
        instance.pkcs11ModulePath = pkcs11ModulePath;
        instance.functionList = functionListName;
        instance.pInitArgs = pInitArgs;
        instance.omitInitialize = omitInitialize;

        instance.initialize();

        return instance;
    }

    /**
     * Set only by getInstance and read by each run of initialize.
     */
    private String pkcs11ModulePath;
    private String functionList;
    private CK_C_INITIALIZE_ARGS pInitArgs;
    private boolean omitInitialize;

    /**
     * An IOException from loading the module becomes PKCS11Exception with code 400, the code
     * C_GetSlotList checks before rebuilding; a PKCS11Exception from the underlying call passes
     * through unchanged.
     */
    private void initialize() throws PKCS11Exception {
        try {
            this.wrapper = sun.security.pkcs11.wrapper.PKCS11.getInstance(pkcs11ModulePath, functionList, pInitArgs, omitInitialize);
        } catch (IOException x) {

            throw new PKCS11Exception(400L, x.getMessage());
        }
    }

    // Reads the native module handle of the wrapped instance via reflection
    public long getNativeData() throws PKCS11Exception {
        Class c = sun.security.pkcs11.wrapper.PKCS11.class;

        // Any failure, such as the field not existing or the runtime refusing access, is rethrown
        // as PKCS11Exception with code 4 and the original message.
        try {
            Field field = c.getDeclaredField("pNativeData");

            // Needed to read a non-public field of the JDK class; without it getLong throws
            // IllegalAccessException.
            field.setAccessible(true);

            return field.getLong(this.wrapper);

        } catch (Exception x) {

            throw new PKCS11Exception(4L, x.getMessage());
        }
    }

    public CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception {
        return this.wrapper.C_GetSessionInfo(hSession);
    }

    public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
        return this.wrapper.C_GetSlotInfo(slotID);
    }

    public long C_OpenSession(long slotID, long flags, Object pApplication, CK_NOTIFY Notify) throws PKCS11Exception {
        return this.wrapper.C_OpenSession(slotID, flags, null, null);
    }

    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {

        // Every PKCS11Exception from the first attempt is caught. For code 400 the wrapped
        // instance is rebuilt first; for any other code nothing changes. In both cases the call is
        // made once more below, and a second failure reaches the caller. If initialize itself
        // fails, its exception propagates instead.
        try {
            return this.wrapper.C_GetSlotList(true);
        } catch (PKCS11Exception x) {

            // Error code is 0x190
            if (x.getErrorCode() == 400L) {
                this.initialize();
            }
        }

        return this.wrapper.C_GetSlotList(true);
    }

    public void C_CloseSession(long hSession) throws PKCS11Exception {
        this.wrapper.C_CloseSession(hSession);
    }

    /**
     * Unlike the other C_ methods, this one is not forwarded to the wrapped instance; it is a
     * native method of this class.
     */
    public native void C_SetPIN(long hSession, char[] pOldPin, char[] pNewPin)
            throws PKCS11Exception;

    public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
        return this.wrapper.C_GetTokenInfo(slotID);
    }

    public void C_Login(long hSession, long userType, char[] pPin)
            throws PKCS11Exception {
        this.wrapper.C_Login(hSession, userType, pPin);
    }

    public void C_GetAttributeValue(
            long hSession,
            long hObject,
            CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception {
        this.wrapper.C_GetAttributeValue(hSession, hObject, pTemplate);
    }

    public void C_SetAttributeValue(
            long hSession,
            long hObject,
            CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception {
        this.wrapper.C_SetAttributeValue(hSession, hObject, pTemplate);
    }

    /**
     * Searches run in three steps on one session: call C_FindObjectsInit with a template, then
     * C_FindObjects as often as needed (each call returns up to ulMaxObjectCount handles), then
     * C_FindObjectsFinal to end the search.
     */
    public void C_FindObjectsInit(
            long hSession,
            CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception {

        this.wrapper.C_FindObjectsInit(hSession, pTemplate);

    }

    public long[] C_FindObjects(
            long hSession,
            long ulMaxObjectCount)
            throws PKCS11Exception {
        return this.wrapper.C_FindObjects(hSession, ulMaxObjectCount);
    }

    public void C_FindObjectsFinal(
            long hSession)
            throws PKCS11Exception {
        this.wrapper.C_FindObjectsFinal(hSession);
    }

    public void C_EncryptInit(
            long hSession,
            CK_MECHANISM pMechanism,
            long hKey)
            throws PKCS11Exception {
        this.wrapper.C_EncryptInit(hSession, pMechanism, hKey);
    }

    public int C_Encrypt(
            long hSession,
            byte[] pData, int dataOfs, int dataLen,
            byte[] pEncryptedData, int encryptedDataOfs, int encryptedDataLen)
            throws PKCS11Exception {
        // Zero is passed for both direct-address arguments, so input and output go only through
        // the Java arrays. The return value is the number of bytes written into pEncryptedData at
        // encryptedDataOfs.
        return this.wrapper.C_Encrypt(hSession, 0, pData, dataOfs, dataLen, 0, pEncryptedData, encryptedDataOfs, encryptedDataLen);
    }

    /**
     * Unlike C_Encrypt, the direct addresses are passed through, so a caller may give native
     * buffers in place of arrays; call it after C_EncryptInit and before C_EncryptFinal on the
     * same session.
     */
    public int C_EncryptUpdate(
            long hSession,
            long directIn, byte[] pPart, int partOfs, int partLen,
            long directOut, byte[] pEncryptedPart, int encryptedPartOfs, int encryptedPartLen)
            throws PKCS11Exception {
        return this.wrapper.C_EncryptUpdate(hSession, directIn, pPart, partOfs, partLen, directOut, pEncryptedPart, encryptedPartOfs, encryptedPartLen);
    }

    public int C_EncryptFinal(
            long hSession,
            long directOut, byte[] pLastEncryptedPart, int lastEncryptedPartOfs, int lastEncryptedPartLen)
            throws PKCS11Exception {
        return this.wrapper.C_EncryptFinal(hSession, directOut, pLastEncryptedPart, lastEncryptedPartOfs, lastEncryptedPartLen);
    }

    public void C_DecryptInit(
            long hSession,
            CK_MECHANISM pMechanism,
            long hKey)
            throws PKCS11Exception {
        this.wrapper.C_DecryptInit(hSession, pMechanism, hKey);
    }

    public int C_Decrypt(
            long hSession,
            byte[] pEncryptedData, int encryptedDataOfs, int encryptedDataLen,
            byte[] pData, int dataOfs, int dataLen)
            throws PKCS11Exception {
        // As in C_Encrypt, both direct-address arguments are fixed at zero, and the return value
        // is the count of bytes written into pData.
        return this.wrapper.C_Decrypt(hSession, 0, pEncryptedData, encryptedDataOfs, encryptedDataLen, 0, pData, dataOfs, dataLen);
    }

    /**
     * Multi-part decryption goes C_DecryptInit, then any number of C_DecryptUpdate calls, then
     * C_DecryptFinal, all on one session.
     */
    public int C_DecryptUpdate(
            long hSession,
            long directIn, byte[] pEncryptedPart, int encryptedPartOfs, int encryptedPartLen,
            long directOut, byte[] pPart, int partOfs, int partLen)
            throws PKCS11Exception {
        return this.wrapper.C_DecryptUpdate(hSession, directIn, pEncryptedPart, encryptedPartOfs, encryptedPartLen, directOut, pPart, partOfs, partLen);
    }

    public int C_DecryptFinal(
            long hSession,
            long directOut, byte[] pLastPart, int lastPartOfs, int lastPartLen)
            throws PKCS11Exception {
        return this.wrapper.C_DecryptFinal(hSession, directOut, pLastPart, lastPartOfs, lastPartLen);
    }

    public void C_DigestInit(
            long hSession,
            CK_MECHANISM pMechanism)
            throws PKCS11Exception {
        this.wrapper.C_DigestInit(hSession, pMechanism);
    }

    public void C_DigestUpdate(
            long hSession,
            long directIn, byte[] pData, int dataOfs, int dataLen)
            throws PKCS11Exception {
        this.wrapper.C_DigestUpdate(hSession, directIn, pData, dataOfs, dataLen);
    }

    /**
     * Writes the digest into pDigest starting at digestOfs and returns its length; it ends the
     * digest begun by C_DigestInit.
     */
    public int C_DigestFinal(
            long hSession,
            byte[] pDigest, int digestOfs, int digestLen)
            throws PKCS11Exception {
        return this.wrapper.C_DigestFinal(hSession, pDigest, digestOfs, digestLen);
    }

    public void C_SignInit(
            long hSession,
            CK_MECHANISM pMechanism,
            long hKey)
            throws PKCS11Exception {
        this.wrapper.C_SignInit(hSession, pMechanism, hKey);
    }

    /**
     * Single-part signing after C_SignInit; the signature comes back as a new array, not in a
     * caller buffer.
     */
    public byte[] C_Sign(
            long hSession,
            byte[] pData)
            throws PKCS11Exception {
        return this.wrapper.C_Sign(hSession, pData);
    }

    public void C_VerifyInit(
            long hSession,
            CK_MECHANISM pMechanism,
            long hKey)
            throws PKCS11Exception {
        this.wrapper.C_VerifyInit(hSession, pMechanism, hKey);
    }

    /**
     * Nothing is returned on success; a signature that does not match is reported by the wrapped
     * call throwing PKCS11Exception.
     */
    public void C_Verify(
            long hSession,
            byte[] pData, byte[] pSignature)
            throws PKCS11Exception {
        this.wrapper.C_Verify(hSession, pData, pSignature);
    }

    /**
     * pMechanism may be this package's CK_MECHANISM built from derive parameters, because it
     * extends the JDK mechanism class the wrapped call takes; the result is the handle of the
     * derived key.
     */
    public long C_DeriveKey(
            long hSession,
            CK_MECHANISM pMechanism,
            long hBaseKey,
            CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception {
        return this.wrapper.C_DeriveKey(hSession, pMechanism, hBaseKey, pTemplate);
    }

    /**
     * Returns the wrapped key bytes; the mechanism may carry key-wrap parameters built through
     * CK_MECHANISM.
     */
    public byte[] C_WrapKey(long hSession,
                            CK_MECHANISM pMechanism,
                            long hWrappingKey, long hKey) throws PKCS11Exception {
        return this.wrapper.C_WrapKey(hSession, pMechanism, hWrappingKey, hKey);
    }

    /**
     * Returns the handle of the object created from pWrappedKey using the attributes in pTemplate.
     */
    public long C_UnwrapKey(long hSession,
                            CK_MECHANISM pMechanism,
                            long hUnwrappingKey,
                            byte[] pWrappedKey,
                            CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        return this.wrapper.C_UnwrapKey(hSession, pMechanism, hUnwrappingKey, pWrappedKey, pTemplate);
    }

    /**
     * The returned array holds the new public key handle first and the private key handle second.
     */
    public long[] C_GenerateKeyPair(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate, CK_ATTRIBUTE[] pPrivateKeyTemplate) throws PKCS11Exception {
        return this.wrapper.C_GenerateKeyPair(hSession, pMechanism, pPublicKeyTemplate, pPrivateKeyTemplate);
    }

    public long C_CreateObject(long hSession,
                               CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        return this.wrapper.C_CreateObject(hSession, pTemplate);
    }

    public void C_DestroyObject(long hSession,
                         long hObject) throws PKCS11Exception {
        this.wrapper.C_DestroyObject(hSession, hObject);
    }

    /**
     * Fills the whole pRandomData array, so its length sets how many random bytes are produced.
     */
    public void C_GenerateRandom(long hSession,
                                 byte[] pRandomData) throws PKCS11Exception {
        this.wrapper.C_GenerateRandom(hSession, pRandomData);
    }
}

/*
 * Loads the 32-bit JNI OpenSSL bridge by passing its fixed DLL name and the temporary directory to
 * the inherited loader.
 */
package ru.bravanor.cryptoservice.openssl.nativeLib32;

import java.io.File;

import ru.bravanor.cryptoservice.AbstractNativeAPILoader;
import ru.bravanor.cryptoservice.CryptoException;

public class NativeAPI extends AbstractNativeAPILoader {
    private static final String JNI_OPENSSL = "jniopenssl32.dll";

    @Override
    public String load(File tempDir) throws CryptoException {
        return load(tempDir, JNI_OPENSSL);
    }
}

/*
 * Picks the 64-bit JNI OpenSSL bridge library by operating system, then hands its file name and
 * the temporary directory to the inherited loader.
 */
package ru.bravanor.cryptoservice.openssl.nativeLib64;

import java.io.File;

import ru.bravanor.cryptoservice.AbstractNativeAPILoader;
import ru.bravanor.cryptoservice.CryptoException;

public class NativeAPI extends AbstractNativeAPILoader {
    private static final String JNI_OPENSSL_WIN64   = "jniopenssl64.dll";
    private static final String JNI_OPENSSL_NIX64   = "libjniopenssl64.so";

    @Override
    public String load(File tempDir) throws CryptoException {
        return load(tempDir, getLibName());
    }
    private String getLibName() throws CryptoException {
        // Upper-casing makes the match ignore case, so an os.name such as "Windows 10" matches
        // WINDOWS.
        final String os = System.getProperty("os.name").toUpperCase();
        if (os != null) {
            if (os.contains("WINDOWS")) return JNI_OPENSSL_WIN64;

            if (os.contains("LINUX")) return JNI_OPENSSL_NIX64;
        }
        // An OS whose name contains neither word fails here, before any loading starts.
        throw new CryptoException("Unknown OS Exception.");
    }
}

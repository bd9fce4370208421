/*
 * Passes the library file name mscapi32.dll to the loading logic inherited from
 * AbstractNativeAPILoader.
 */
package ru.bravanor.cryptoservice.mscapi.nativeLib32;

import java.io.File;

import ru.bravanor.cryptoservice.AbstractNativeAPILoader;
import ru.bravanor.cryptoservice.CryptoException;

public class NativeAPILoader extends AbstractNativeAPILoader {
    private static final String JNI_MSCAPI = "mscapi32.dll";
    @Override
    public String load(File tmpFolder) throws CryptoException {
        // Delegates to the inherited two-argument load and returns its string unchanged; any
        // CryptoException from it propagates.
        return load(tmpFolder, JNI_MSCAPI);
    }
}

package ru.bravanor.cryptoservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ru.bravanor.cryptoservice.utils.IOUtil;

/**
 * Unpacks a native library, a class-path resource beside the concrete loader class, so that
 * System.load can take it.
 */
public abstract class AbstractNativeAPILoader {

	/**
	 * @return the absolute path of the unpacked library.
	 */
	public abstract String load(File tempDir) throws CryptoException;

	protected String load(File dir, String name) throws CryptoException {
		// A name without a leading '/' is looked up in the package of the concrete subclass, not
		// of this class.
		try (InputStream in = getClass().getResourceAsStream(name)) {
			if (in == null) {
				throw new CryptoException(1, "no native library " + name + " beside " + getClass().getName());
			}
			// createTempFile wants a prefix of at least three characters. A shorter one throws
			// IllegalArgumentException, which is not turned into a CryptoException.
			File lib = File.createTempFile(IOUtil.getFileNameWithoutExt(name), "." + IOUtil.getFileExt(name), dir);
			lib.deleteOnExit();
			// REPLACE_EXISTING is needed because createTempFile has already made the empty file,
			// and a plain copy would fail on it.
			Files.copy(in, lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return lib.getAbsolutePath();
		} catch (IOException x) {
			throw new CryptoException(1, name, x);
		}
	}
}

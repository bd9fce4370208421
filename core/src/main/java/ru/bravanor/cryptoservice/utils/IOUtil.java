package ru.bravanor.cryptoservice.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Byte and file helpers. Numbers are little-endian, as in MS CAPI blobs.
 */
public final class IOUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private IOUtil() {
	}

	/**
	 * @return the little-endian int of the first four bytes (fewer bytes are the low ones).
	 */
	public static int bytesToInt(byte[] b) {
		// At most four bytes are read: {0x01, 0x02} gives 0x0201, which is 513. An empty array
		// gives 0.
		return getIntValue(b, 0, Math.min(4, b.length));
	}

	/**
	 * @return the four little-endian bytes of value.
	 */
	public static byte[] getBytes(int value) {
		// For example, 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
		return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
	}

	/**
	 * @return the little-endian number of len bytes from offset.
	 */
	public static int getIntValue(byte[] b, int offset, int len) {
		int value = 0;
		// The loop starts from the last byte, so b[offset] ends up lowest. A len over 4 shifts the
		// first bytes read out of the int.
		for (int i = len - 1; i >= 0; i--) {
			value = (value << 8) | (b[offset + i] & 0xff);
		}
		return value;
	}

	/**
	 * @return len bytes from offset as ASCII text.
	 */
	public static String getString(byte[] b, int offset, int len) {
		return new String(b, offset, len, StandardCharsets.US_ASCII);
	}

	public static String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte v : b) {
			// The output is upper-case with two digits per byte, so -1 gives "FF".
			sb.append(HEX[(v >> 4) & 0xf]).append(HEX[v & 0xf]);
		}
		return sb.toString();
	}

	public static byte[] readFileContent(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void writeToFile(File file, byte[] data) throws IOException {
		Files.write(file.toPath(), data);
	}

	/**
	 * @return a copy of b with its bytes in reverse order.
	 */
	public static byte[] swap(byte[] b) {
		// A null array gives null, so a missing signature passes through unchanged.
		if (b == null) {
			return null;
		}
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	/**
	 * @return the file name without its last extension.
	 */
	public static String getFileNameWithoutExt(String name) {
		// Only the last dot counts: "a.tar.gz" gives "a.tar".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * @return the last extension of the file name without the dot, or an empty string.
	 */
	public static String getFileExt(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}

/*
 * Checks IOUtil's byte helpers against hand-worked values: little-endian int packing and reading,
 * string and hex extraction, array reversal and file name splitting.
 */
package ru.bravanor.cryptoservice.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IOUtilTest {

	@Test
	public void numbersAreLittleEndianAndSwapReverses() {
		// 11811 is 0x2E23, so its low byte 0x23 comes first and the two upper bytes are zero.
		assertArrayEquals(new byte[]{0x23, 0x2e, 0, 0}, IOUtil.getBytes(11811));
		assertEquals(0x12345678, IOUtil.bytesToInt(new byte[]{0x78, 0x56, 0x34, 0x12}));
		// Reading starts at offset 1, which skips the 9. The bytes FE FF FF FF, read low byte
		// first, give 0xFFFFFFFE, which is -2 as a signed int.
		assertEquals(-2, IOUtil.getIntValue(new byte[]{9, (byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff}, 1, 4));
		assertEquals("MAG1", IOUtil.getString("xMAG1".getBytes(), 1, 4));
		assertEquals("00FF1A", IOUtil.bytesToHex(new byte[]{0, -1, 26}));
		assertArrayEquals(new byte[]{3, 2, 1}, IOUtil.swap(new byte[]{1, 2, 3}));
		assertEquals("pkcs11ex64", IOUtil.getFileNameWithoutExt("pkcs11ex64.dll"));
		assertEquals("dll", IOUtil.getFileExt("pkcs11ex64.dll"));
	}
}

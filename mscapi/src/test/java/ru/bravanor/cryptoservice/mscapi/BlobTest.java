/*
 * Round-trips the MSCapi key blobs through serialize and parse. It also checks that
 * PublicKeyBlob.parse rejects null, truncated and inconsistent input with a CryptoException.
 */
package ru.bravanor.cryptoservice.mscapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import ru.bravanor.cryptoservice.CryptoException;

public class BlobTest {

	/**
	 * Fills len bytes counting up from start, wrapping through the byte cast, so each field gets
	 * distinct, recognisable content.
	 */
	private static byte[] bytes(int len, int start) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) (start + i);
		}
		return b;
	}

	@Test
	public void publicKeyBlobParsesBackWhatItSerializes() throws Exception {
		byte[] blob = new PublicKeyBlob(Gost.OID_GostR3410_2001_CryptoPro_XchA_ParamSet, Gost.OID_GostR3411_94_CryptoProParamSet, bytes(64, 1)).serialize();
		// The algorithm id sits as a little-endian int at offset 4.
		assertEquals(Gost.CALG_GR3410EL, ru.bravanor.cryptoservice.utils.IOUtil.getIntValue(blob, 4, 4));
		PublicKeyBlob pkb = PublicKeyBlob.parse(blob);
		assertEquals(6, pkb.type);
		assertEquals(0x20, pkb.version);
		assertEquals("MAG1", pkb.magic);
		// 512 bits is the 64-byte public key times 8.
		assertEquals(512, pkb.keyLen);
		assertEquals("1.2.643.2.2.36.0", pkb.oid_key_exch);
		assertEquals("1.2.643.2.2.30.1", pkb.oid_cp_param);
		assertArrayEquals(bytes(64, 1), pkb.publicKey);
	}

	@Test
	public void publicKeyBlobRefusesShortMalformedAndOverlongInput() {
		byte[] blob = new PublicKeyBlob(bytes(64, 1)).serialize();
		byte[] malformed = blob.clone();
		malformed[16] = 0x31;
		// keyLen 512 is stored low byte first as 00 02 at offsets 12 and 13, so writing 04 into
		// offset 13 turns it into 0x0400.
		byte[] overlong = blob.clone();
		overlong[13] = 0x04; // keyLen 1024 bits, more than the bytes that follow
		// Every case, null included, must surface as a CryptoException whose message starts with
		// Error 19; any other exception fails the test.
		for (byte[] bad : new byte[][]{null, Arrays.copyOf(blob, 30), malformed, overlong}) {
			try {
				PublicKeyBlob.parse(bad);
				fail("parsed a bad blob");
			} catch (CryptoException x) {
				assertTrue(x.getMessage(), x.getMessage().startsWith("Error 19"));
			}
		}
	}

	@Test
	public void simpleBlobKeepsItsFields() throws Exception {
		// The outer SimpleBlob is built from the bytes of the inner one, so each field checked
		// below has passed through serialize and the parsing constructor.
		SimpleBlob sb = new SimpleBlob(new SimpleBlob(bytes(8, 1), bytes(32, 9), bytes(4, 41), "1.2.643.2.2.31.1").serialize());
		assertEquals(1, sb.type);
		assertEquals(Gost.CALG_G28147, sb.algId);
		assertEquals(Gost.CALG_G28147, sb.encryptKeyAlgId);
		assertEquals(927617533, sb.magic);
		assertArrayEquals(bytes(8, 1), sb.sv);
		assertArrayEquals(bytes(32, 9), sb.encryptedKey);
		assertArrayEquals(bytes(4, 41), sb.macKey);
		assertEquals("1.2.643.2.2.31.1", sb.encryptOID);
	}
}

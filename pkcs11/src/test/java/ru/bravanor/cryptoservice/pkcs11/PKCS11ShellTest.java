/*
 * Tests PKCS11Shell against the PKCS#11 library named by the gost.token system property. setUp
 * opens one shared CryptoService and creates the alice and bob pairs, which every test reuses, so
 * the tests share token state: certificates imports a certificate onto bob, and keyPairs leaves
 * dave behind. assertCode checks the "Error <code>" form of a CryptoException. sessions() reads
 * the token's session count through the JDK's internal PKCS#11 wrapper, which lets tests check
 * that calls close their sessions, failing calls included. certificate() builds a certificate
 * signed on the token, and the OpenSSL back end cross-checks signatures, CMS and key transport.
 */
package ru.bravanor.cryptoservice.pkcs11;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.CryptoService;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.SessionKey;
import ru.bravanor.cryptoservice.openssl.OpenSSL;
import ru.bravanor.cryptoservice.pkcs7.PKCS7;
import ru.bravanor.cryptoservice.utils.IOUtil;

/** PKCS11Shell's jobs on the stand-in token (stubs/pkcs11), the PIN always passed, so no dialog opens. */
public class PKCS11ShellTest {
	/**
	 * The user PIN for every call here; PinTest imports it and expects the token's PIN to equal it
	 * again after changePin.
	 */
	static final String PIN = "12345678";
	static CryptoService cs;
	static Key alice, bob;

	@BeforeClass
	public static void setUp() throws Exception {
		cs = PKCS11Shell.getInstance(System.getProperty("gost.token"));
		// Creating an alias that already exists gives error 63 (see keyPairs), so the token must
		// start without alice and bob.
		alice = cs.createKeyPair("alice", PIN);
		bob = cs.createKeyPair("bob", PIN);
	}

	/**
	 * Runs c and fails the test if nothing is thrown; the fail's AssertionError is not a
	 * CryptoException, so it is not caught here. The message must start with "Error", the code,
	 * then a word boundary: code 62 matches "Error 62: ..." but not "Error 620", and (?s) lets the
	 * rest span lines.
	 */
	static void assertCode(int code, Callable c) {
		try {
			c.call();
			fail("no error " + code);
		} catch (CryptoException x) {
			assertTrue(x.getMessage(), x.getMessage().matches("(?s)Error " + code + "\\b.*"));
		}
	}

	/**
	 * Unlike java.util.concurrent.Callable, call may throw only CryptoException, so a lambda
	 * around any CryptoService call fits and assertCode catches just that type.
	 */
	interface Callable {
		Object call() throws CryptoException;
	}

	/** The sessions open on the token, as its token info counts them. */
	static long sessions() throws Exception {
		// A connection of its own to the same library, apart from PKCS11Shell; the count comes
		// from the first slot with a token present.
		sun.security.pkcs11.wrapper.PKCS11 p11 = sun.security.pkcs11.wrapper.PKCS11.getInstance(System.getProperty("gost.token"), "C_GetFunctionList", null, true);
		return p11.C_GetTokenInfo(p11.C_GetSlotList(true)[0]).ulSessionCount;
	}

	/** A certificate of the key's public key, signed by the key itself on the token. */
	static byte[] certificate(Key key) throws Exception {
		// Subject and issuer are the same name; the serial is 1 and validity runs from now for
		// 86400000 ms, one day.
		X500Name name = new X500Name("CN=" + key.getAlias());
		// The builder writes the TBSCertificate DER into this stream before it calls getSignature,
		// so the signer signs exactly those bytes.
		ByteArrayOutputStream tbs = new ByteArrayOutputStream();
		return new X509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
				SubjectPublicKeyInfo.getInstance(key.getSubjectPublicKeyInfo(cs.exportPubKey(key, PIN), cs))).build(new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				// This identifier goes into the certificate as its signature algorithm.
				return new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001);
			}
			public OutputStream getOutputStream() {
				return tbs;
			}
			public byte[] getSignature() {
				try {
					// The token's signature goes through IOUtil.swap before it becomes the
					// certificate's signature; ContentSigner.getSignature declares no checked
					// exception, hence the IllegalStateException.
					return IOUtil.swap(cs.sign(key, PIN, tbs.toByteArray()));
				} catch (CryptoException x) {
					throw new IllegalStateException(x);
				}
			}
		}).getEncoded();
	}

	@Test
	public void info() throws Exception {
		assertEquals("PKCS#11", cs.getCryptoServiceName());
		// PKCS#11 pads its fixed-length text fields with blanks, so the name is compared trimmed.
		assertEquals("GOST token stand-in", cs.getCSPName().trim());
		// One number shown three ways: 0x10002 = 1·65536 + 2 = 65538, and "1.02" as the high and
		// low halves.
		assertEquals(0x10002, cs.getVersion());
		assertEquals("65538", cs.getCSPVersion());
		assertEquals("1.02", cs.getKernelVersion());
		// The first provider carries the untrimmed name.
		assertEquals(cs.getCSPName(), cs.getProviders()[0].name);
	}

	@Test
	public void keyPairs() throws Exception {
		assertCode(63, () -> cs.createKeyPair("alice", PIN));
		byte[] pub = cs.exportPubKey(alice, PIN);
		// The pair holds the 64-byte public key, equal to the exported one, and a 32-byte second
		// element.
		byte[][] pair = cs.getKeyPair("alice");
		assertEquals(64, pub.length);
		assertArrayEquals(pub, pair[0]);
		assertEquals(32, pair[1].length);
		Key carol = cs.createKeyPair("carol", PIN);
		// Deleting gives true once; a second delete of the same alias gives false, not an error.
		assertTrue(cs.deleteKeyPair("carol", PIN));
		assertFalse(cs.deleteKeyPair("carol", PIN));
		// The Key object outlives its pair, and using it then gives error 62.
		assertCode(62, () -> cs.exportPubKey(carol, PIN));
		// a pair that another instance deleted can be made again
		cs.exportPubKey(cs.createKeyPair("dave", PIN), PIN);
		assertTrue(PKCS11Shell.getInstance(System.getProperty("gost.token")).deleteKeyPair("dave", PIN));
		assertEquals(64, cs.exportPubKey(cs.createKeyPair("dave", PIN), PIN).length);
	}

	@Test
	public void sessionsAreClosed() throws Exception {
		long open = sessions();
		byte[] data = "data".getBytes(), pub = cs.exportPubKey(alice, PIN);
		cs.hash(new ByteArrayInputStream(data), 2);
		assertTrue(cs.verify(pub, data, cs.sign(alice, PIN, data)));
		// A key for an alias with no pair on the token gives the same 62 as a deleted pair.
		assertCode(62, () -> cs.exportPubKey(new PKCS11Key("nobody"), PIN));
		// A recipient key that the token rejects gives 42, and that failure must still close its
		// session.
		assertCode(42, () -> cs.initEncrypt(alice, new Object[]{new byte[64]}, PKCS11Shell.CALG_PRO_EXPORT));
		assertEquals(open, sessions());
	}

	@Test
	public void certificates() throws Exception {
		byte[] der = certificate(bob);
		cs.importX509(bob, null, der);
		// The stored certificate comes back byte for byte.
		assertArrayEquals(der, cs.exportX509(bob));
		try {
			// Any return, true or false, fails the test: verifyX509 must throw
			// UnsupportedOperationException instead of reporting a chain it did not check.
			cs.verifyX509(der, new byte[][]{der}, null, false, null);
			fail("a chain reported valid unchecked");
		} catch (UnsupportedOperationException x) {
		}
		assertArrayEquals(cs.exportPubKey(bob, PIN), cs.exportPubKeyFromX509(der));
		// getKeys(0) lists bob together with the imported certificate; get() throws
		// NoSuchElementException if bob is not listed.
		Key listed = Arrays.stream(cs.getKeys(0)).filter(k -> k.getAlias().equals("bob")).findFirst().get();
		assertArrayEquals(der, listed.getX509ctx());
		// A fresh key for the same alias, differing only in the CryptoARM flag.
		PKCS11Key arm = new PKCS11Key("bob");
		arm.setCryptoARM(true);
		for (PKCS11Key k : new PKCS11Key[]{(PKCS11Key) bob, arm}) {
			AlgorithmIdentifier ai = SubjectPublicKeyInfo.getInstance(k.getSubjectPublicKeyInfo(cs.exportPubKey(bob, PIN), cs)).getAlgorithm();
			assertEquals("1.2.643.2.2.19", ai.getAlgorithm().getId());
			// The algorithm OID stays the same, and only the first parameter OID follows
			// isCryptoARM.
			assertEquals(k.isCryptoARM() ? "1.2.643.2.2.35.1" : "1.2.643.2.2.36.0", ASN1Sequence.getInstance(ai.getParameters()).getObjectAt(0).toString());
		}
		// Deleting a certificate also reports true then false, and exporting it afterwards gives
		// error 14.
		assertTrue(cs.deleteCertificate("bob"));
		assertFalse(cs.deleteCertificate("bob"));
		assertCode(14, () -> cs.exportX509(bob));
	}

	@Test
	public void hash() throws Exception {
		byte[] abc = "abc".getBytes();
		byte[] h = cs.hash(abc);
		// A fixed 32-byte digest of "abc".
		assertEquals("B285056DBF18D7392D7677369524DD14747459ED8143997E163B2986F92FD42C", IOUtil.bytesToHex(h));
		// Reading the same bytes from a stream with the argument 2 must give the same digest.
		assertArrayEquals(h, cs.hash(new ByteArrayInputStream(abc), 2));
		Object handle = cs.initHash();
		// A non-final chunk gives null; the final one gives the digest of all the chunks, "a" +
		// "bc" = "abc".
		assertNull(cs.hash(handle, "a".getBytes(), false));
		assertArrayEquals(h, cs.hash(handle, "bc".getBytes(), true));
		cs.releaseHash(handle);
	}

	@Test
	public void signAndVerify() throws Exception {
		byte[] data = "signed text".getBytes(), pub = cs.exportPubKey(alice, PIN);
		byte[] sig = cs.sign(alice, PIN, data);
		assertTrue(cs.verify(pub, data, sig));
		// A changed text or another signer's key makes verify return false rather than throw.
		assertFalse(cs.verify(pub, "changed text".getBytes(), sig));
		assertFalse(cs.verify(cs.exportPubKey(bob, PIN), data, sig));
		byte[] hashSig = cs.signHash(alice, PIN, cs.hash(data));
		assertTrue(cs.verifyHash(pub, cs.hash(data), hashSig));
		// signHash over cs.hash(data) passes both verifyHash and the full-data stream verify, so
		// it matches signing the data itself.
		assertTrue(cs.verify(pub, new ByteArrayInputStream(data), 3, hashSig));
	}

	@Test
	public void encryptAndDecrypt() throws Exception {
		byte[] data = new byte[3000];
		// Seed 1 gives the same 3000 bytes on every run.
		new java.util.Random(1).nextBytes(data);
		Object h = cs.initEncrypt(alice, new Object[]{cs.exportPubKey(bob, PIN)}, PKCS11Shell.CALG_PRO_EXPORT);
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		// 13 bytes is not a multiple of the 8-byte GOST 28147-89 block, so encrypt has to carry
		// the partial block into the next call; the output equals the input in length, with no
		// padding.
		enc.write(cs.encrypt(h, Arrays.copyOf(data, 13), false));
		enc.write(cs.encrypt(h, Arrays.copyOfRange(data, 13, data.length), true));
		// The IV and the wrapped session key are read before releaseEncrypt; bob then needs only
		// these plus his own pair.
		byte[] iv = cs.getIv(h);
		SessionKey sk = cs.getSessionKeys(h)[0];
		cs.releaseEncrypt(h);
		assertEquals(data.length, enc.size());
		Object d = cs.initDecrypt(bob, PIN, iv, sk);
		assertArrayEquals(data, cs.decrypt(d, enc.toByteArray(), true));
		cs.releaseDecrypt(d);
		// the sender's key gives another KEK: the token finds the MAC of the wrapped key wrong
		long open = sessions();
		assertCode(43, () -> cs.initDecrypt(alice, PIN, iv, sk));
		// The failed initDecrypt must still close its session.
		assertEquals(open, sessions());
		// to an OpenSSL key (its 64 raw bytes end the SubjectPublicKeyInfo): the OpenSSL back end unwraps the session key and decrypts
		OpenSSL openssl = new OpenSSL();
		Key carol = openssl.createKeyPair("carol", PIN);
		byte[] spki = openssl.exportPubKey(carol, PIN);
		Object h2 = cs.initEncrypt(alice, new Object[]{Arrays.copyOfRange(spki, spki.length - 64, spki.length)}, PKCS11Shell.CALG_PRO_EXPORT);
		byte[] enc2 = cs.encrypt(h2, data, true);
		// The IV and session key are taken from h2 before it is released, as with h.
		Object d2 = openssl.initDecrypt(carol, PIN, cs.getIv(h2), cs.getSessionKeys(h2)[0]);
		cs.releaseEncrypt(h2);
		assertArrayEquals(data, openssl.decrypt(d2, enc2, true));
		openssl.releaseDecrypt(d2);
	}

	@Test
	public void ecbAndCfb() throws Exception {
		// The key bytes are 0, 1, …, 31.
		byte[] key = new byte[32];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) i;
		}
		byte[] data = "GOST 28147-89 in CFB mode".getBytes();
		// CFB's first block is the ECB of its IV (0, 1, 0, 1, ...); the text as CRYPT_PARAMS=1.2.643.2.2.31.1 openssl enc -engine gost -gost89 gives it
		assertArrayEquals(cs.encryptECB(key, new byte[]{0, 1, 0, 1, 0, 1, 0, 1}), cs.encryptCFB(key, new byte[8]));
		byte[] enc = cs.encryptCFB(key, data);
		// The 25-byte text gives 25 bytes of ciphertext (50 hex digits), so CFB adds no padding.
		assertEquals("EEF9D3638C6EC7CD7D10C847760D9DF63F8BD801185DD2D6DA", IOUtil.bytesToHex(enc));
		assertArrayEquals(data, cs.decryptCFB(key, enc));
		// ECB takes only whole 8-byte blocks; the 25-byte text fails with error 0.
		assertCode(0, () -> cs.encryptECB(key, data));
	}

	@Test
	public void cmsSignatureVerifiesWithOpenSSL() throws Exception {
		byte[] cert = certificate(alice), data = "CMS content".getBytes(), other = "other content".getBytes();
		// alice's certificate is imported with the PIN before PKCS7 signs through cs, and the
		// OpenSSL back end must accept the result only for the signed content.
		cs.importX509(alice, PIN, cert);
		byte[] p7 = new PKCS7(cs).sign(alice, PIN, data, false);
		OpenSSL openssl = new OpenSSL();
		assertTrue(new PKCS7(openssl).verify(data, p7));
		assertFalse(new PKCS7(openssl).verify(other, p7));
		// the bare signature in the shared form, checked by OpenSSL with the certificate's key
		byte[] pub = openssl.exportPubKeyFromX509(cert), sig = cs.sign(alice, PIN, data);
		assertTrue(openssl.verify(pub, data, sig));
		assertFalse(openssl.verify(pub, other, sig));
	}
}

/*
 * setUp builds a temporary folder holding a GOST CA key and self-signed certificate, the files
 * openssl ca needs for revocation and CRLs, and an engine config; tearDown deletes the folder.
 * Every external command and every Exec run goes through run. run uses that folder as the working
 * directory and asserts the exit status, with the command and its output as the failure message.
 * Keys come from the shared OpenSSL instance and get certificates when the CA signs a PKCS#10
 * request written to the folder. The tests share the CA, its serial file and its revocation
 * database; all other aliases and file names differ between tests.
 */
package ru.bravanor.cryptoservice.openssl;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.SessionKey;
import ru.bravanor.cryptoservice.pkcs10.PKCS10;
import ru.bravanor.cryptoservice.pkcs7.PKCS7;
import ru.bravanor.cryptoservice.utils.IOUtil;

/**
 * The OpenSSL back end against a test CA made at test time with the openssl command and the GOST
 * engine; openssl also checks what the library and the core's PKCS10 and PKCS7 make.
 */
public class OpenSSLTest {
	private static final String PW = "secret";
	private static File dir;
	private static OpenSSL ssl;
	/**
	 * DER form of the CA certificate, passed to verifyX509 as a trusted or an untrusted
	 * certificate.
	 */
	private static byte[] caCer;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("openssl-test").toFile();
		ssl = new OpenSSL();
		run(true, "openssl genpkey -engine gost -algorithm gost2001 -pkeyopt paramset:A -out ca.key");
		// CA:TRUE and keyCertSign let this certificate issue others; -md_gost94 selects the GOST R
		// 34.11-94 digest.
		run(true, "openssl req -engine gost -new -x509 -key ca.key -md_gost94 -days 30 -subj /CN=TestCA/O=Test/C=RU"
				+ " -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign -out ca.pem");
		run(true, "openssl x509 -in ca.pem -outform DER -out ca.cer");
		caCer = read("ca.cer");
		// Minimal config for openssl ca. The empty index.txt database and the crlnumber file
		// starting at 01 are what -revoke and -gencrl read and update.
		write("ca.cnf", "[ca]\ndefault_ca=d\n[d]\ndatabase=index.txt\ncrlnumber=crlnumber\ndefault_md=md_gost94\ndefault_crl_days=30\n");
		write("index.txt", "");
		write("crlnumber", "01\n");
		// for the openssl commands that have no -engine option of their own (ts -verify)
		write("gost.cnf", "openssl_conf=c\n[c]\nengines=e\n[e]\ngost=g\n[g]\ndefault_algorithms=ALL\n");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
			// Files.walk lists a folder before its contents, so the reverse order deletes files
			// before their folders.
			files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** Runs a command in the test folder; its output (with errors) and whether it must succeed. */
	private static String run(boolean ok, String line) throws Exception {
		// The line is split on single spaces, so no argument may contain a space.
		return run(ok, new ProcessBuilder(line.split(" ")));
	}

	private static String run(boolean ok, ProcessBuilder pb) throws Exception {
		Process p = pb.directory(dir).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a process with a lot of output cannot
		// block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The assertion passes when success matches ok, so run(false, ...) requires a non-zero
		// exit.
		assertEquals(String.join(" ", pb.command()) + "\n" + out, ok, p.waitFor() == 0);
		return out;
	}

	/** Exec.main in its own JVM, as Exec reads and writes <alias>.p12 in the working folder. */
	private static String exec(String... args) throws Exception {
		// The child JVM uses the running java.home and the test class path, with surefire's
		// property taking precedence when it is set.
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Exec.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return run(true, new ProcessBuilder(cmd));
	}

	private static byte[] read(String name) throws Exception {
		return IOUtil.readFileContent(new File(dir, name));
	}

	private static void write(String name, Object data) throws Exception {
		// Strings are written as UTF-8; any other value must be a byte[].
		IOUtil.writeToFile(new File(dir, name), data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data);
	}

	/** Signs <name>.p10 by the test CA with the extensions given, as <name>.cer (DER). */
	private static byte[] issue(String name, String ext) throws Exception {
		write(name + ".ext", ext);
		// -CAcreateserial makes the CA serial file on first use; the extension file written above
		// sets the new certificate's extensions.
		run(true, "openssl x509 -engine gost -req -in " + name + ".p10 -CA ca.pem -CAkey ca.key -CAcreateserial -md_gost94 -days 30 -extfile "
				+ name + ".ext -outform DER -out " + name + ".cer");
		return read(name + ".cer");
	}

	/** A new key with a certificate of the test CA, through PKCS10 and importX509. */
	private static Key certified(String alias, String ext) throws Exception {
		// The request carries the alias in its subject, and its DER goes to <alias>.p10 for issue.
		Key key = new PKCS10(ssl).createPKCS10(alias, "CN=" + alias + ",O=Test,C=RU", PW, (byte) 0xf0, new String[]{"1.3.6.1.5.5.7.3.4"});
		write(alias + ".p10", key.getP10());
		ssl.importX509(key, PW, issue(alias, ext));
		return key;
	}

	@Test
	public void versions() throws Exception {
		// 0x30000000 is the packed version number of OpenSSL 3.0.0, which matches the version
		// string check below.
		assertTrue(ssl.getVersion() >= 0x30000000);
		assertTrue(ssl.getKernelVersion(), ssl.getKernelVersion().startsWith("OpenSSL 3"));
		assertTrue(ssl.getCSPName(), ssl.getCSPName().contains("GOST"));
	}

	@Test
	public void execP10ImportExport() throws Exception {
		String out = exec("p10", "-cert", "ca.cer", "-alias", "user", "-psw", PW);
		assertTrue(out, out.contains("A key & a PKCS#10 request has been created successfuly."));
		// openssl checks the request's own signature.
		assertTrue(run(true, "openssl req -engine gost -verify -noout -in user.p10").contains("verify OK"));
		byte[] cer = issue("user", "basicConstraints=CA:FALSE\nextendedKeyUsage=clientAuth,emailProtection\n");
		// Before the import the key has no certificate, so export reports that instead of writing
		// a file.
		out = exec("export", "-cert", "out.cer", "-alias", "user");
		assertTrue(out, out.contains("The key [user] has not a certificate."));
		// An import without -psw is rejected as an incorrect command, and a wrong password is
		// reported as such.
		out = exec("import", "-cert", "user.cer", "-alias", "user");
		assertTrue(out, out.contains("Incorrect command."));
		out = exec("import", "-cert", "user.cer", "-alias", "user", "-psw", "wrong");
		assertTrue(out, out.contains("wrong password"));
		out = exec("import", "-cert", "user.cer", "-alias", "user", "-psw", PW);
		assertTrue(out, out.contains("The certificate has been imported successfuly."));
		out = exec("export", "-cert", "out.cer", "-alias", "user");
		assertTrue(out, out.contains("The certificate has been exported successfuly."));
		assertArrayEquals(cer, read("out.cer"));
		// user.p12 is the key store that Exec kept for alias user; importKey loads it so the
		// library can compare it with the certificate.
		Key key = ssl.importKey("user", read("user.p12"));
		assertArrayEquals(ssl.exportPubKey(key, PW), ssl.exportPubKeyFromX509(cer));
		// After changePassword the certificate stays readable, and the public key opens with the
		// new password.
		ssl.changePassword(key, PW, "other");
		assertArrayEquals(cer, ssl.exportX509(key));
		assertArrayEquals(ssl.exportPubKey(key, "other"), ssl.exportPubKeyFromX509(cer));
	}

	@Test
	public void keysHashSignVerify() throws Exception {
		Key key = ssl.createKeyPair("k", PW);
		byte[] spki = ssl.exportPubKey(key, PW);
		// A new key without a certificate yields null rather than an exception.
		assertNull(ssl.exportX509(key));
		try {
			ssl.exportPubKey(key, "wrong");
			fail();
		} catch (CryptoException x) {
			assertTrue(x.getMessage(), x.getMessage().contains("wrong password"));
		}
		ssl.changePassword(key, PW, "new");
		assertArrayEquals(spki, ssl.exportPubKey(key, "new"));
		try {
			// After the change, the old password must be refused.
			ssl.sign(key, PW, new byte[1]);
			fail();
		} catch (CryptoException x) {
			assertTrue(x.getMessage(), x.getMessage().contains("wrong password"));
		}

		byte[] data = new byte[10000];
		new java.util.Random(1).nextBytes(data);
		write("data.bin", data);
		byte[] hash = ssl.hash(data);
		// openssl dgst -r prints the lowercase hex digest before the file name, so the library's
		// hash must appear in its output.
		assertTrue(run(true, "openssl dgst -engine gost -md_gost94 -r data.bin").contains(IOUtil.bytesToHex(hash).toLowerCase()));
		// The stream forms, given 999, must match the array results.
		assertArrayEquals(hash, ssl.hash(new ByteArrayInputStream(data), 999));

		byte[] sig = ssl.sign(key, "new", data);
		assertTrue(ssl.verify(spki, data, sig));
		assertTrue(ssl.verify(spki, new ByteArrayInputStream(data), 999, sig));
		assertTrue(ssl.verifyHash(spki, hash, ssl.signHash(key, "new", hash)));
		// Dropping the last byte or flipping one signature bit must make verification fail. The
		// bit is flipped back so that the valid signature goes to openssl below.
		assertFalse(ssl.verify(spki, Arrays.copyOf(data, 9999), sig));
		sig[7] ^= 1;
		assertFalse(ssl.verify(spki, data, sig));
		sig[7] ^= 1;
		// the engine's own check of the native order (s||r, the reverse of what Java callers get)
		write("hash.bin", hash);
		write("sig.bin", IOUtil.swap(sig));
		write("pub.der", spki);
		// pkeyutl verifies hash.bin as the digest itself, so this checks the raw signature against
		// the library's hash.
		assertTrue(run(true, "openssl pkeyutl -engine gost -verify -pubin -keyform DER -inkey pub.der -in hash.bin -sigfile sig.bin")
				.contains("Verified Successfully"));
	}

	@Test
	public void encryptDecrypt() throws Exception {
		Key a = ssl.createKeyPair("a", PW), b = ssl.createKeyPair("b", PW), other = ssl.createKeyPair("c", PW);
		byte[] data = new byte[3005];
		new java.util.Random(2).nextBytes(data);
		// Two recipients from their exported public keys, with no sender key and algorithm 0.
		Object h = ssl.initEncrypt(null, new Object[]{ssl.exportPubKey(a, PW), ssl.exportPubKey(b, PW)}, 0);
		byte[] c1 = ssl.encrypt(h, Arrays.copyOf(data, 3000), false), c2 = ssl.encrypt(h, Arrays.copyOfRange(data, 3000, 3005), true);
		// After the final call the handler holds no native context. getIv and getSessionKeys still
		// work after releaseEncrypt.
		assertEquals(0, ((OpenSSLEncryptHandler) h).getCtx());
		ssl.releaseEncrypt(h);
		// copyOf pads c1 to 3005 bytes, and c2's five bytes fill offsets 3000 to 3004. So 3000
		// plus 5 plaintext bytes give exactly 3005 ciphertext bytes, with no padding.
		byte[] iv = ssl.getIv(h), cipher = Arrays.copyOf(c1, 3005);
		System.arraycopy(c2, 0, cipher, 3000, 5);
		SessionKey[] sk = ssl.getSessionKeys(h);
		// An 8-byte IV and one session key per recipient, in the order of the public keys.
		assertEquals(8, iv.length);
		assertEquals(2, sk.length);
		// b decrypts with its own session key, sk[1].
		assertArrayEquals(data, ssl.decrypt(ssl.initDecrypt(b, PW, iv, sk[1]), cipher));
		Object d = ssl.initDecrypt(a, PW, iv, sk[0]);
		// Decrypting in pieces split at offset 100 must give the matching plaintext for each
		// piece, so no bytes are held back between calls.
		byte[] p1 = ssl.decrypt(d, Arrays.copyOf(cipher, 100), false), p2 = ssl.decrypt(d, Arrays.copyOfRange(cipher, 100, 3005), true);
		assertArrayEquals(Arrays.copyOf(data, 100), p1);
		assertArrayEquals(Arrays.copyOfRange(data, 100, 3005), p2);
		ssl.releaseDecrypt(d);
		try {
			// A key that is not a recipient cannot unwrap sk[0].
			ssl.initDecrypt(other, PW, iv, sk[0]);
			fail();
		} catch (CryptoException x) {
			assertTrue(x.getMessage(), x.getMessage().contains("not unwrapped"));
		}
		// openssl itself: key transport with the private key, then gost89 (CFB) with the CryptoPro-A S-box
		write("a.p12", ((OpenSSLKey) a).getKeyMaterial());
		write("sk.der", sk[0].getSessionKey());
		write("cipher.bin", cipher);
		// The key material is PKCS#12; openssl extracts the private key unencrypted (-nodes) as
		// PEM for pkeyutl.
		run(true, "openssl pkcs12 -engine gost -in a.p12 -nocerts -nodes -passin pass:" + PW + " -out a.pem");
		// pkeyutl -decrypt unwraps the session key transport into the raw content key.
		run(true, "openssl pkeyutl -engine gost -decrypt -inkey a.pem -in sk.der -out cek.bin");
		// The content key and IV go in as hex, and the decrypted file must equal the original
		// data.
		ProcessBuilder pb = new ProcessBuilder("openssl", "enc", "-engine", "gost", "-gost89", "-d", "-K", IOUtil.bytesToHex(read("cek.bin")),
				"-iv", IOUtil.bytesToHex(iv), "-in", "cipher.bin", "-out", "plain.bin");
		pb.environment().put("CRYPT_PARAMS", "id-Gost28147-89-CryptoPro-A-ParamSet");
		run(true, pb);
		assertArrayEquals(data, read("plain.bin"));
	}

	@Test
	public void x509() throws Exception {
		// The leaf carries a CRL distribution point, plus authority information access entries for
		// the issuer certificate and for OCSP.
		byte[] leaf = ssl.exportX509(certified("leaf", "basicConstraints=CA:FALSE\ncrlDistributionPoints=URI:http://ca.test/ca.crl\n"
				+ "authorityInfoAccess=caIssuers;URI:http://ca.test/ca.cer,OCSP;URI:http://ocsp.test\n"));
		assertArrayEquals(new String[]{"http://ca.test/ca.crl"}, ssl.extractDistributionPoints(leaf));
		// Both access locations come back in the order of the extension.
		assertArrayEquals(new String[]{"http://ca.test/ca.cer", "http://ocsp.test"}, ssl.extractAuthorityInfoAccess(leaf));
		// A certificate without the extension gives an empty array, not null.
		assertEquals(0, ssl.extractDistributionPoints(caCer).length);
		// As used here, the arguments are the certificate, the trusted certificates, the CRLs,
		// whether to check CRLs, and the untrusted intermediates. 0 means the chain is valid; any
		// other code maps to text through getX509Error.
		assertEquals(0, ssl.verifyX509(leaf, new byte[][]{caCer}, null, false, null));
		// With no trusted certificates, the issuer cannot be found.
		int err = ssl.verifyX509(leaf, new byte[0][], null, false, null);
		assertEquals(20, err);
		assertEquals("The issuer certificate is not among the trusted or given certificates.", ssl.getX509Error(err));
		// The CA, given only as an untrusted certificate, ends the chain in a self-signed
		// certificate without trust.
		err = ssl.verifyX509(leaf, null, null, false, new byte[][]{caCer});
		assertEquals("The chain holds a self-signed certificate that is not trusted.", ssl.getX509Error(err));
		// Requiring CRLs without giving any fails; a fresh CRL of the CA makes the same check
		// pass.
		err = ssl.verifyX509(leaf, new byte[][]{caCer}, null, true, null);
		assertEquals("The certificate revocation list (CRL) could not be found.", ssl.getX509Error(err));
		assertEquals(0, ssl.verifyX509(leaf, new byte[][]{caCer}, crl(), true, null));
		run(true, "openssl x509 -inform DER -in leaf.cer -out leaf.pem");
		// Revoking records leaf in index.txt, so the next crl() lists it.
		run(true, "openssl ca -engine gost -config ca.cnf -keyfile ca.key -cert ca.pem -revoke leaf.pem");
		err = ssl.verifyX509(leaf, new byte[][]{caCer}, crl(), true, null);
		assertEquals("The certificate has been revoked.", ssl.getX509Error(err));
		// a certificate issued by a certificate that is not a CA
		run(true, "openssl genpkey -engine gost -algorithm gost2001 -pkeyopt paramset:A -out nonca.key");
		run(true, "openssl req -engine gost -new -key nonca.key -subj /CN=NotCA -out nonca.p10");
		byte[] nonCa = issue("nonca", "basicConstraints=CA:FALSE\n");
		run(true, "openssl x509 -inform DER -in nonca.cer -out nonca.pem");
		run(true, "openssl req -engine gost -new -key nonca.key -subj /CN=Sub -out sub.p10");
		run(true, "openssl x509 -engine gost -req -in sub.p10 -CA nonca.pem -CAkey nonca.key -CAcreateserial -md_gost94 -outform DER -out sub.cer");
		err = ssl.verifyX509(read("sub.cer"), new byte[][]{caCer}, null, false, new byte[][]{nonCa});
		assertEquals("A CA certificate is invalid: it is not a CA or its extensions do not allow this use.", ssl.getX509Error(err));
		// getX509Error maps a code without a verification run.
		assertEquals("The CRL has a different scope than the certificate.", ssl.getX509Error(44));
		try {
			// Bytes that are not a certificate raise an exception rather than an error code.
			ssl.verifyX509(new byte[]{1, 2}, new byte[][]{caCer}, null, false, null);
			fail();
		} catch (CryptoException x) {
			assertTrue(x.getMessage(), x.getMessage().contains("does not parse"));
		}
	}

	/** A new CRL of the test CA (DER). */
	private static byte[] crl() throws Exception {
		// Each call signs a new CRL from the current index.txt, so it reflects the revocations
		// made so far, and converts it from PEM to DER.
		run(true, "openssl ca -engine gost -config ca.cnf -keyfile ca.key -cert ca.pem -gencrl -out ca.crl");
		run(true, "openssl crl -in ca.crl -outform DER -out ca.crl.der");
		return read("ca.crl.der");
	}

	@Test
	public void timestamp() throws Exception {
		// The TSA certificate carries timeStamping as its only extended key usage, marked
		// critical.
		Key tsa = certified("tsa", "basicConstraints=CA:FALSE\nextendedKeyUsage=critical,timeStamping\n");
		ssl.setTSDefPolicy("1.2.643.2.2.38.4");
		// The request below asks for the second policy, which is in the accepted list.
		ssl.setTSPolicies(new String[]{"1.2.643.2.2.38.4", "1.2.643.2.2.38.5"});
		byte[] data = "document".getBytes(), hash = ssl.hash(data);
		byte[] req = ssl.createTimestampRequest(hash, "1.2.643.2.2.38.5");
		// The request's message imprint is the hash passed in.
		assertArrayEquals(hash, ssl.extractThumbprint(req));
		// 10 becomes the token's serial number.
		byte[] resp = ssl.createTimestampResponse(tsa, PW, req, 10L);
		assertEquals(0, ssl.extractStatus(resp));
		byte[] token = ssl.extractTimestampToken(resp);
		assertEquals(10L, ssl.extractSerialNumber(token));
		Date t = ssl.extractTimestamp(token);
		// The token time must lie within ten minutes (600000 ms) of now.
		assertTrue(t.toString(), Math.abs(t.getTime() - System.currentTimeMillis()) < 600000);
		// the same time when several threads read tokens at once
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Date>> times = new ArrayList<>();
		// 2000 reads spread over four threads must each return the same Date as the single read.
		for (int i = 0; i < 2000; i++) {
			times.add(pool.submit(() -> ssl.extractTimestamp(token)));
		}
		for (Future<Date> f : times) {
			assertEquals(t, f.get());
		}
		pool.shutdown();
		// The token is itself a CMS signed data that PKCS7 can check.
		assertTrue(new PKCS7(ssl).verify(token));
		write("req.tsq", req);
		write("resp.tsr", resp);
		ProcessBuilder pb = new ProcessBuilder("openssl ts -verify -queryfile req.tsq -in resp.tsr -CAfile ca.pem".split(" "));
		// OPENSSL_CONF points openssl ts at gost.cnf.
		pb.environment().put("OPENSSL_CONF", new File(dir, "gost.cnf").getPath());
		assertTrue(run(true, pb).contains("Verification: OK"));
		// a token of openssl's TSA whose time has fractions of a second
		write("tsa.p12", ((OpenSSLKey) tsa).getKeyMaterial());
		run(true, "openssl pkcs12 -engine gost -in tsa.p12 -passin pass:" + PW + " -nodes -out tsa.pem");
		write("tsaserial", "01\n");
		// ts.cnf is gost.cnf plus a TSA section. clock_precision_digits=3 puts milliseconds into
		// the time, and tsa.pem serves as both the signer certificate and the signer key.
		write("ts.cnf", new String(read("gost.cnf")) + "[tsa]\ndefault_tsa=t\n[t]\nserial=tsaserial\nsigner_cert=tsa.pem\n"
				+ "signer_key=tsa.pem\nsigner_digest=md_gost94\ndefault_policy=1.2.643.2.2.38.5\ndigests=md_gost94\nclock_precision_digits=3\n");
		pb = new ProcessBuilder("openssl ts -reply -config ts.cnf -queryfile req.tsq -out cli.tsr".split(" "));
		pb.environment().put("OPENSSL_CONF", new File(dir, "ts.cnf").getPath());
		run(true, pb);
		// The library must read a time with fractions of a second from openssl's reply.
		t = ssl.extractTimestamp(ssl.extractTimestampToken(read("cli.tsr")));
		assertTrue(t.toString(), Math.abs(t.getTime() - System.currentTimeMillis()) < 600000);
		try {
			// Creating a response with a wrong password is refused.
			ssl.createTimestampResponse(tsa, "wrong", req, 11L);
			fail();
		} catch (CryptoException x) {
			assertTrue(x.getMessage(), x.getMessage().contains("wrong password"));
		}

		PKCS7 p7 = new PKCS7(ssl);
		// The token goes into the detached signature as an unsigned attribute of its signer.
		byte[] signed = ssl.addTimestampToSignature(p7.sign(tsa, PW, data, false), token);
		SignerInformation si = new CMSSignedData(signed).getSignerInfos().getSigners().iterator().next();
		Attribute a = si.getUnsignedAttributes().get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14"));
		// The attribute value is compared with the token's DER encoding.
		assertArrayEquals(token, a.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded());
		// Adding an unsigned attribute leaves the signature valid.
		assertTrue(p7.verify(data, signed));
	}

	@Test
	public void pkcs7WithOpensslCms() throws Exception {
		// The signer certificate allows digitalSignature and emailProtection.
		Key key = certified("signer", "basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature\nextendedKeyUsage=emailProtection\n");
		PKCS7 p7 = new PKCS7(ssl);
		byte[] data = "content to sign".getBytes(), changed = "content to sigN".getBytes();
		write("content.txt", data);
		write("changed.txt", changed);
		// false makes a detached signature and true one that carries the content, as the file
		// names and the openssl runs below bear out.
		byte[] ours = p7.sign(key, PW, data, false);
		write("ours.p7s", ours);
		write("attached.p7s", p7.sign(key, PW, data, true));
		// -binary keeps openssl from translating line endings in the content; -out receives the
		// content recovered from an attached signature.
		String verify = "openssl cms -verify -engine gost -binary -inform DER -CAfile ca.pem -out out.txt -in ";
		assertTrue(run(true, verify + "ours.p7s -content content.txt").contains("Verification successful"));
		// run(false) expects openssl to exit with a failure for changed content.
		assertTrue(run(false, verify + "ours.p7s -content changed.txt").contains("Verification failure"));
		assertTrue(run(true, verify + "attached.p7s").contains("Verification successful"));
		assertArrayEquals(data, read("out.txt"));
		assertFalse(p7.verify(changed, ours));

		// openssl signs with the CA key and certificate; the library must accept that signature
		// and reject it for changed content.
		run(true, "openssl cms -sign -engine gost -binary -md md_gost94 -in content.txt -signer ca.pem -inkey ca.key -outform DER -out cli.p7s");
		assertTrue(p7.verify(data, read("cli.p7s")));
		assertFalse(p7.verify(changed, read("cli.p7s")));
	}
}

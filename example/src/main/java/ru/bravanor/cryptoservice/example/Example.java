/*
 * Runs one round through a CryptoService chosen by the first argument. It makes a key pair under
 * the alias example, exports the public key, and signs and checks a text. It then encrypts that
 * text to its own public key and decrypts it again. Each result is printed, with byte values in
 * hex. The password comes from the command line or falls back to a fixed default.
 */
package ru.bravanor.cryptoservice.example;

import java.nio.charset.StandardCharsets;

import ru.bravanor.cryptoservice.CryptoService;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.SessionKey;
import ru.bravanor.cryptoservice.mscapi.Gost;
import ru.bravanor.cryptoservice.mscapi.MSCapi;
import ru.bravanor.cryptoservice.openssl.OpenSSL;
import ru.bravanor.cryptoservice.pkcs11.PKCS11Shell;
import ru.bravanor.cryptoservice.utils.IOUtil;

/**
 * The common calls of CryptoService with any back end: a key pair, a signature and its check, an
 * encryption to that key and its decryption.
 *
 * Usage: Example mscapi | openssl | pkcs11 &lt;PKCS#11 module path&gt; [password]
 */
public class Example {

	public static void main(String[] args) throws Exception {
		CryptoService cs;
		if (args.length > 0 && "mscapi".equals(args[0])) {
			cs = new MSCapi();
		} else if (args.length > 0 && "openssl".equals(args[0])) {
			cs = new OpenSSL();
		} else if (args.length > 1 && "pkcs11".equals(args[0])) {
			cs = PKCS11Shell.getInstance(args[1]);
		} else {
			System.out.println("Usage: Example mscapi | openssl | pkcs11 <PKCS#11 module path> [password]");
			return;
		}
		// For pkcs11 the module path takes index 1, so the password moves to index 2; for mscapi
		// and openssl it sits at index 1.
		int passArg = "pkcs11".equals(args[0]) ? 2 : 1;
		String pass = args.length > passArg ? args[passArg] : "12345678";
		System.out.println("Crypto service: " + cs.getCryptoServiceName() + ", provider: " + cs.getCSPName().trim());

		Key key = cs.createKeyPair("example", pass);
		byte[] pubKey = cs.exportPubKey(key, pass);
		System.out.println("Public key: " + IOUtil.bytesToHex(pubKey));

		byte[] data = "The GOST example text.".getBytes(StandardCharsets.UTF_8);
		byte[] signature = cs.sign(key, pass, data);
		System.out.println("Signature: " + IOUtil.bytesToHex(signature));
		System.out.println("The signature verifies: " + cs.verify(pubKey, data, signature));
		// Flipping the lowest bit of the first byte turns T into U, so the same signature must now
		// fail. The second flip restores the text before it is encrypted.
		data[0] ^= 1;
		System.out.println("It verifies for changed data: " + cs.verify(pubKey, data, signature));
		data[0] ^= 1;

		// The key pair acts as sender, and its own exported public key is the only recipient, so
		// getSessionKeys yields the one session key used below.
		Object encryptHandler = cs.initEncrypt(key, new Object[]{pubKey}, Gost.CALG_PRO_EXPORT);
		byte[] encrypted = cs.encrypt(encryptHandler, data);
		// The IV and the session key are read before releaseEncrypt, because decryption below
		// needs both.
		byte[] iv = cs.getIv(encryptHandler);
		SessionKey sessionKey = cs.getSessionKeys(encryptHandler)[0];
		cs.releaseEncrypt(encryptHandler);
		System.out.println("Encrypted: " + IOUtil.bytesToHex(encrypted));

		Object decryptHandler = cs.initDecrypt(key, pass, iv, sessionKey);
		byte[] decrypted = cs.decrypt(decryptHandler, encrypted);
		cs.releaseDecrypt(decryptHandler);
		System.out.println("Decrypted: " + new String(decrypted, StandardCharsets.UTF_8));
	}
}

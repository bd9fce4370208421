/*
 * Runs a manual end-to-end exercise of the OpenSSL-backed service: PKCS#7 signing and
 * verification, PKCS#10 request creation, and issuing and parsing a timestamp. One OpenSSL
 * instance is shared by the PKCS10 helper built in the constructor and by the PKCS10 and PKCS7
 * objects that main creates. main reads its inputs from fixed files in the working directory and
 * its parent, writes each intermediate result to a file, and prints verification results and
 * timestamp fields. The first exception ends the run, and its cause, or the exception itself if
 * there is none, is printed.
 */
package ru.bravanor.cryptoservice.openssl;

import java.io.File;
import java.util.Date;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.pkcs10.PKCS10;
import ru.bravanor.cryptoservice.pkcs7.PKCS7;
import ru.bravanor.cryptoservice.utils.IOUtil;

public class OpenSSLTester {
	private static final String RDNS = "CN=\"ООО Пример - Оператор Службы Штампов Времени\",E=certmaster@company.example,O=ООО ПРИМЕР,OU= Отдел Эксплуатации УЦ,L=Город,S=00 г.Город,C=RU,UN=INN=000000000000/KPP=000000000/OGRN=0000000000000,1.2.643.100.1=0000000000000,1.2.643.3.131.1.1=000000000000,1.2.643.100.3=00000000000,STREET=\"Примерная ул. д. 1.\",SN=Иванов,G=Иван Иванович,T=Уполномоченное лицо";
	private static final String PUB_KEY = "98830100A61833842EFD10203AEB373DB2685CF6CDEB7D569261FCE18231D3E7C1EBB7ED8C3441687DF21D3C1C48842847B4BC39C9EAEAE4DFEC683BD2237362";
	private static final String PUB_KEY_3 = "E7D33182E1FC6192567DEBCDF65C68B23D37EB3A2010FD2E843318A600018398627323D23B68ECDFE4EAEAC939BCB4472884481C3C1DF27D6841348CEDB7EBC1";
	private static final String[] EXT_KEY_USAGE = {"1.2.643.3.131.1038.0.3.3.1", "1.2.643.100.113.1", "1.2.643.100.113.2", "1.2.643.100.113.1", "1.2.643.100.114.1", "1.2.643.100.114.2", "1.2.643.6.3.1.1"};
	private static final String SIGNATURE_4 = "3DBB924A1E2E5204F79A86DD6AB345BB0BBB134CE282A4B8E5AB6F0C13D811E19EE24657162D384C1B9B8B208EED106E763A61732A890AB05D9E5A0E9FBD631D";
	private OpenSSL openSSL;
	private PKCS10 pkcs10;

	/**
	 * Both fields work through the same OpenSSL object, so the PKCS10 helper and the direct calls
	 * share one service instance.
	 */
	OpenSSLTester() throws CryptoException {
		this.openSSL = new OpenSSL();
		this.pkcs10 = new PKCS10(openSSL);
	}
	
	byte[] createPKCS10ForPublicKey(String pubKeyHex, String rdns, String[] extKeyUsage) throws CryptoException {
		return pkcs10.createPKCS10ForPublicKey(pubKeyHex, rdns, extKeyUsage);
	}
	
	byte[] hash(byte[] data) throws CryptoException {
		return openSSL.hash(data);
	}
	
	boolean verify(byte[] pubkey, byte[] data, byte[] signature) {
		return true;
	}
	
	/**
	 * Reads the file, imports its bytes under a fixed alias and calls exportPubKey with the
	 * password before returning the key, discarding that call's result; any failure is rethrown as
	 * RuntimeException.
	 */
	Key loadPrvKey(String path, String pass) {
		try {
			byte[] keyMaterial = IOUtil.readFileContent(new File(path));
			Key key = openSSL.importKey("argos", keyMaterial);
			openSSL.exportPubKey(key, pass);
			return key;
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}
	
	/**
	 * Generates a key and request through PKCS10, writes the key material to tsa-key.p12 in the
	 * working directory and returns the request text; the cast needs the returned key to be an
	 * OpenSSLKey, and a ClassCastException is wrapped in RuntimeException like any other failure.
	 */
	String createPKCS10(String rdns) {
		try {
			Key key = pkcs10.createPKCS10("argos", rdns, "123456", (byte) 0xc0, new String[]{"1.3.6.1.5.5.7.3.8", "1.2.643.100.113.1", "1.2.643.100.113.2", "1.2.643.100.114.1", "1.2.643.100.114.2"});
			IOUtil.writeToFile(new File("tsa-key.p12"), ((OpenSSLKey) key).getKeyMaterial());
			return key.getP10();
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}
	
	public static void main(String args[]) {
		final String pin = "12345678";
		try {
			OpenSSLTester tester = new OpenSSLTester();
			PKCS10 pkcs10 = new PKCS10(tester.openSSL);
			PKCS7 pkcs7 = new PKCS7(tester.openSSL);
			byte[] derCert = IOUtil.readFileContent(new File("1.cer"));
			Key key = new OpenSSLKey("asbest", IOUtil.readFileContent(new File("1-1.p12")));
			byte[] data = IOUtil.readFileContent(new File("doc.txt"));
			// Signs the bytes of the literal string, not the content read from doc.txt;
			// verification below checks against those same bytes.
			byte[] p7 = pkcs7.sign(key, pin, "asbest".getBytes(), false);
			IOUtil.writeToFile(new File("../asbest.openssl.der"), p7);
			System.out.println("A signature is " + pkcs7.verify("asbest".getBytes(), p7));
			// p7 is overwritten by each file read, so it ends up holding the last file's content,
			// and that is what the timestamp steps below parse.
			p7 = IOUtil.readFileContent(new File("../asbest.mscapi.der"));
			System.out.println("A signature is " + pkcs7.verify("asbest".getBytes(), p7));
			p7 = IOUtil.readFileContent(new File("../asbest.p11.der"));
			System.out.println("A signature is " + pkcs7.verify("asbest".getBytes(), p7));
			// key is replaced by the one returned for the new request, and that key signs the
			// timestamp response below.
			key = pkcs10.createPKCS10("asbest", pin, derCert, (byte) 0xf0, PKCS10.DEFAULT_EXTENDED_KEY_USAGE);
			IOUtil.writeToFile(new File("asbest.p10"), key.getP10().getBytes());
			com.argos.cipher.asn1ext.PKCS7 sign_p7 = new com.argos.cipher.asn1ext.PKCS7(p7);
			
			// The first signer's signature value is hashed and the hash goes into the timestamp
			// request, so the timestamp covers the signature rather than the signed data.
			byte[] digest = sign_p7.getSignedData().getSignerInfo(0).getEncryptedDigest();
			byte[] hash = tester.openSSL.hash(digest);
			byte[] tsr = tester.openSSL.createTimestampRequest(hash, "1.2.643.2.2.38.4");
			IOUtil.writeToFile(new File("tsr.der"), tsr);

			tester.openSSL.extractThumbprint(tsr);
			// The default policy and the list of accepted policies are set before the response is
			// created; the default is the same policy the request asked for.
			tester.openSSL.setTSDefPolicy("1.2.643.2.2.38.4");
			tester.openSSL.setTSPolicies(new String[]{"1.2.643.2.2.38.4", "1.2.643.2.2.38.5"});
			byte[] ts_resp = tester.openSSL.createTimestampResponse(key, pin, tsr, 10L);
			IOUtil.writeToFile(new File("ts_resp.der"), ts_resp);

			// The status is narrowed to a byte before it is printed.
			byte status = (byte) tester.openSSL.extractStatus(ts_resp);
			System.out.println("A response status equals: " + status);
			byte[] token = tester.openSSL.extractTimestampToken(ts_resp);
			IOUtil.writeToFile(new File("ts_resp_token.der"), token);

			Date timestamp = tester.openSSL.extractTimestamp(token);
			long serialNum = tester.openSSL.extractSerialNumber(token);
			System.out.println("A serial number equals: " + serialNum);
			System.out.println("A timestamp equals: " + timestamp);
			System.out.println("A signature of the timestamp is " + pkcs7.verify(token));

			IOUtil.writeToFile(new File("sign_p7.der"), sign_p7.serialize());
			com.argos.cipher.asn1ext.PKCS7 token_p7 = new com.argos.cipher.asn1ext.PKCS7(token);
			IOUtil.writeToFile(new File("ts_p7.der"), token_p7.serialize());
			// The token is attached as an unauthenticated attribute of the first signer, then the
			// whole structure is serialized again and verified against the same literal bytes.
			sign_p7.getSignedData().getSignerInfo(0).addUnauthenticatedAttribute("1.2.840.113549.1.9.16.2.14", token_p7);
			IOUtil.writeToFile(new File("p7wTS-a.der"), sign_p7.serialize());
			System.out.println("A signature with the timestamp is " + pkcs7.verify("asbest".getBytes(), sign_p7.serialize()));
		} catch (Exception x) {
			// Prints the cause when there is one, since the helper methods wrap failures in
			// RuntimeException.
			if (x.getCause() != null) {
				x.getCause().printStackTrace();
			} else {
				x.printStackTrace();
			}
		}
	}

	private static void accept(boolean result, int testNum) {
		if (result) {
			System.out.println("test number " + testNum);
		}
	}
	
	
}

package ru.bravanor.cryptoservice.pkcs10;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Hex;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.CryptoService;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.utils.IOUtil;

/**
 * Makes a key pair through a crypto service and a PKCS#10 request for it, signed through the
 * same service (GOST R 34.11-94 with GOST R 34.10-2001).
 */
public class PKCS10 {

	/**
	 * Client authentication and e-mail protection.
	 */
	public static final String[] DEFAULT_EXTENDED_KEY_USAGE = {"1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4"};

	/**
	 * This OID is only written into the request; the signing itself is done by the crypto service.
	 */
	private static final AlgorithmIdentifier SIGNATURE_ALG = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.2.2.3"));
	/**
	 * Only createPKCS10ForPublicKey uses this, with its two parameter OIDs, since there the key
	 * comes as raw hex.
	 */
	private static final AlgorithmIdentifier PUBLIC_KEY_ALG = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.2.2.19"),
			new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier("1.2.643.2.2.36.0"), new ASN1ObjectIdentifier("1.2.643.2.2.30.1")}));

	/**
	 * Short attribute names of a distinguished name string, as CryptoAPI writes them.
	 */
	private static final Map<String, String> NAMES = new HashMap<String, String>();
	static {
		// S and ST map to the same attribute. Any name not listed here must be a dotted OID.
		String[] pairs = {"CN", "2.5.4.3", "SN", "2.5.4.4", "C", "2.5.4.6", "L", "2.5.4.7", "S", "2.5.4.8", "ST", "2.5.4.8",
				"STREET", "2.5.4.9", "O", "2.5.4.10", "OU", "2.5.4.11", "T", "2.5.4.12", "G", "2.5.4.42",
				"E", "1.2.840.113549.1.9.1", "UN", "1.2.840.113549.1.9.2"};
		for (int i = 0; i < pairs.length; i += 2) {
			NAMES.put(pairs[i], pairs[i + 1]);
		}
	}

	private final CryptoService cryptoService;

	public PKCS10(CryptoService cryptoService) {
		this.cryptoService = cryptoService;
	}

	/**
	 * @param extKeyUsage OIDs separated by commas or spaces; null or empty for the default ones.
	 */
	public Key createPKCS10(String alias, String pass, byte[] derCert, byte keyUsage, String extKeyUsage) throws CryptoException {
		// The list splits at runs of commas, semicolons and whitespace, so "1.3.6.1.5.5.7.3.2,
		// 1.3.6.1.5.5.7.3.4" gives two OIDs.
		return createPKCS10(alias, pass, derCert, keyUsage,
				extKeyUsage == null || extKeyUsage.trim().isEmpty() ? DEFAULT_EXTENDED_KEY_USAGE : extKeyUsage.trim().split("[,;\\s]+"));
	}

	/**
	 * A new key pair and a request with the subject of the given certificate.
	 */
	public Key createPKCS10(String alias, String pass, byte[] derCert, byte keyUsage, String[] extKeyUsage) throws CryptoException {
		X500Name subject;
		try {
			// Only the subject is taken from the certificate. Bytes that do not parse become error
			// 18.
			subject = Certificate.getInstance(derCert).getSubject();
		} catch (RuntimeException x) {
			throw new CryptoException(18, "not a certificate", x);
		}
		return create(alias, pass, subject, keyUsage, extKeyUsage);
	}

	/**
	 * A new key pair and a request with the subject given as "CN=...,O=...,1.2.643.100.1=...".
	 */
	public Key createPKCS10(String alias, String rdns, String pass, byte keyUsage, String[] extKeyUsage) throws CryptoException {
		return create(alias, pass, parseRdns(rdns), keyUsage, extKeyUsage);
	}

	/**
	 * @param hexKey the 64 raw bytes of a GOST R 34.10-2001 public key in hex.
	 * @return the DER request for that key; with no private key at hand its signature is empty.
	 */
	public byte[] createPKCS10ForPublicKey(String hexKey, String rdns, String[] extKeyUsage) throws CryptoException {
		try {
			// The hex is put into an OCTET STRING inside the key bit string, and its length is not
			// checked. Bad hex throws and becomes error 20.
			SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(PUBLIC_KEY_ALG, new DEROctetString(Hex.decode(hexKey)));
			// A keyUsage of 0 leaves the key usage extension out.
			CertificationRequestInfo info = new CertificationRequestInfo(parseRdns(rdns), spki, attributes((byte) 0, extKeyUsage));
			// The empty BIT STRING keeps the request well formed, but it cannot pass a signature
			// check.
			return new CertificationRequest(info, SIGNATURE_ALG, new DERBitString(new byte[0])).getEncoded(ASN1Encoding.DER);
		} catch (IOException | RuntimeException x) {
			throw new CryptoException(20, x);
		}
	}

	private Key create(String alias, String pass, X500Name subject, byte keyUsage, String[] extKeyUsage) throws CryptoException {
		// The key pair exists in the service from here on, and nothing below deletes it if
		// building the request fails.
		Key key = cryptoService.createKeyPair(alias, pass);
		byte[] spki = key.getSubjectPublicKeyInfo(cryptoService.exportPubKey(key, pass), cryptoService);
		try {
			CertificationRequestInfo info = new CertificationRequestInfo(subject, SubjectPublicKeyInfo.getInstance(spki),
					attributes(keyUsage, extKeyUsage));
			// The service's signature bytes are reversed before going into the BIT STRING, as
			// PKCS7 does.
			byte[] signature = IOUtil.swap(cryptoService.sign(key, pass, info.getEncoded(ASN1Encoding.DER)));
			byte[] der = new CertificationRequest(info, SIGNATURE_ALG, new DERBitString(signature)).getEncoded(ASN1Encoding.DER);
			// The MIME encoder writes lines of 64 characters split by '\n', and the closing marker
			// gets its own line.
			key.setP10("-----BEGIN CERTIFICATE REQUEST-----\n"
					+ new String(Base64.getMimeEncoder(64, new byte[]{'\n'}).encode(der), StandardCharsets.US_ASCII)
					+ "\n-----END CERTIFICATE REQUEST-----\n");
			return key;
		} catch (IOException | RuntimeException x) {
			throw new CryptoException(20, x);
		}
	}

	/**
	 * The extensionRequest attribute: key usage (when any bit is set) and extended key usages.
	 */
	private static DERSet attributes(byte keyUsage, String[] extKeyUsage) throws IOException {
		ExtensionsGenerator eg = new ExtensionsGenerator();
		if (keyUsage != 0) {
			// The byte is signed: (byte) 0x80 is -128, and & 0xff turns it back into 128, the mask
			// KeyUsage expects.
			eg.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage & 0xff));
		}
		if (extKeyUsage != null && extKeyUsage.length > 0) {
			KeyPurposeId[] ids = new KeyPurposeId[extKeyUsage.length];
			for (int i = 0; i < ids.length; i++) {
				// A malformed OID throws IllegalArgumentException, which both callers turn into
				// error 20.
				ids[i] = KeyPurposeId.getInstance(new ASN1ObjectIdentifier(extKeyUsage[i]));
			}
			eg.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(ids));
		}
		// With no extension, the attribute set is left empty rather than holding an empty
		// extensionRequest.
		if (eg.isEmpty()) {
			return new DERSet();
		}
		return new DERSet(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(eg.generate())));
	}

	/**
	 * Splits "A=v,B=\"v, w\"" at the commas outside quotes; a value keeps any '=' after the first.
	 */
	private static X500Name parseRdns(String rdns) throws CryptoException {
		List<String> parts = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (char c : rdns.toCharArray()) {
			if (c == '"') {
				// Quote characters only toggle quoting and are not kept in the value.
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				parts.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		// The last part is added even when empty, so an empty string or a trailing comma fails
		// below with error 20.
		parts.add(sb.toString());
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		for (String part : parts) {
			int eq = part.indexOf('=');
			// When there is no '=', eq is -1, the name is empty, and the whole part becomes the
			// value, so parsing the OID fails. "O=A=B" gives the name O and the value "A=B".
			String name = part.substring(0, Math.max(eq, 0)).trim().toUpperCase();
			try {
				// Names are upper-cased first, so "cn" works. Unlisted names are parsed as dotted
				// OIDs.
				ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(NAMES.containsKey(name) ? NAMES.get(name) : name);
				builder.addRDN(id, BCStyle.INSTANCE.stringToValue(id, part.substring(eq + 1).trim()));
			} catch (RuntimeException x) {
				throw new CryptoException(20, "bad name part: " + part, x);
			}
		}
		return builder.build();
	}
}

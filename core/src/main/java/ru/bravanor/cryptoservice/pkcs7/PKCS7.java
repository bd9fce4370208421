/*
 * Builds and checks CMS SignedData, with Bouncy Castle handling the structure and the
 * CryptoService doing every hash, signature and signature check. sign hands Bouncy Castle a
 * ContentSigner and a DigestCalculator that only buffer the bytes written to them, and call the
 * service when the result is asked for. The service's signatures are reversed with IOUtil.swap on
 * the way into CMS and reversed back before verify. Both public verify forms parse the SignedData
 * and end in the private verify, which checks each signer against its certificate carried in the
 * same structure.
 */
package ru.bravanor.cryptoservice.pkcs7;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.CryptoService;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.utils.IOUtil;

/**
 * CMS SignedData (RFC 4490) made and checked through a crypto service's own hash, sign and
 * verify calls, so that it works with any back end.
 */
public class PKCS7 {

	/**
	 * The same signature algorithm OID that PKCS10 uses, reported by the ContentSigner.
	 */
	private static final AlgorithmIdentifier SIGNATURE_ALG = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.2.2.3"));
	/**
	 * It has no parameters; the builder's finder returns it as the signature algorithm of every
	 * SignerInfo, whatever digest is in use.
	 */
	private static final AlgorithmIdentifier PUBLIC_KEY_ALG = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.2.2.19"));

	private final CryptoService cryptoService;

	public PKCS7(CryptoService cryptoService) {
		this.cryptoService = cryptoService;
	}

	/**
	 * @param attached true to hold the content in the signature, false for a detached one.
	 * @return the DER SignedData, signed with the key and holding its certificate.
	 */
	public byte[] sign(final Key key, final String pass, byte[] data, boolean attached) throws CryptoException {
		byte[] x509 = cryptoService.exportX509(key);
		// A key without a certificate cannot be named as a signer, so signing fails early with
		// code 14 and the alias as the message.
		if (x509 == null) {
			throw new CryptoException(14, key.getAlias());
		}
		try {
			// Bouncy Castle writes the DER signed attributes here, and getSignature then signs the
			// whole buffer in one service call.
			final ByteArrayOutputStream tbs = new ByteArrayOutputStream();
			ContentSigner signer = new ContentSigner() {
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return SIGNATURE_ALG;
				}

				public OutputStream getOutputStream() {
					return tbs;
				}

				public byte[] getSignature() {
					try {
						return IOUtil.swap(cryptoService.sign(key, pass, tbs.toByteArray()));
					} catch (CryptoException x) {
						// ContentSigner cannot throw checked exceptions, so the CryptoException
						// travels as an IllegalStateException. It is caught below and becomes code
						// 8: "Error 3: x" ends up as "Error 8 (Error 3: x)".
						throw new IllegalStateException(x.getMessage(), x);
					}
				}
			};
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			X509CertificateHolder cert = new X509CertificateHolder(x509);
			// The digest provider returns a Digest for any requested algorithm, so the
			// messageDigest attribute always holds the service's default hash.
			gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(alg -> new Digest(alg), alg -> PUBLIC_KEY_ALG).build(signer, cert));
			// The certificate is embedded because verify looks up the signer's certificate only
			// inside the SignedData.
			gen.addCertificate(cert);
			// With attached false, the content is left out and must be handed to verify(data, p7).
			return gen.generate(new CMSProcessableByteArray(data), attached).getEncoded();
		} catch (IOException | CMSException | OperatorCreationException | RuntimeException x) {
			throw new CryptoException(8, x);
		}
	}

	/**
	 * Checks a detached signature of data.
	 */
	public boolean verify(byte[] data, byte[] p7) throws CryptoException {
		try {
			// For a detached signature, the given data is the content whose hash and signature are
			// checked.
			return verify(new CMSSignedData(new CMSProcessableByteArray(data), p7), data);
		} catch (CMSException x) {
			throw new CryptoException(9, x);
		}
	}

	/**
	 * Checks a signature that holds its content, such as a time-stamp token.
	 */
	public boolean verify(byte[] p7) throws CryptoException {
		try {
			CMSSignedData sd = new CMSSignedData(p7);
			// A null content means a detached signature, which has to go through verify(data, p7).
			if (sd.getSignedContent() == null) {
				throw new CryptoException(9, "the signature holds no content");
			}
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			sd.getSignedContent().write(content);
			return verify(sd, content.toByteArray());
		} catch (CMSException | IOException x) {
			throw new CryptoException(9, x);
		}
	}

	/**
	 * Every signer must verify: its message digest (when it signs attributes) and its signature,
	 * with the public key of its certificate inside the SignedData.
	 */
	private boolean verify(CMSSignedData sd, byte[] content) throws CryptoException, CMSException {
		Collection<SignerInformation> signers = sd.getSignerInfos().getSigners();
		// A SignedData with no signers counts as not verified rather than trivially true.
		if (signers.isEmpty()) {
			return false;
		}
		for (SignerInformation si : signers) {
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> certs = sd.getCertificates().getMatches(si.getSID());
			if (certs.isEmpty()) {
				throw new CryptoException(55, "no certificate of the signer " + si.getSID().getSerialNumber());
			}
			byte[] tbs = content;
			// With signed attributes present, the signature covers their DER encoding. The content
			// is bound only through the messageDigest attribute, which is checked first against
			// the service's hash of the content.
			if (si.getSignedAttributes() != null) {
				Attribute md = si.getSignedAttributes().get(CMSAttributes.messageDigest);
				// Only the first attribute value is compared, and a missing attribute fails the
				// same way as a mismatch.
				if (md == null || !Arrays.equals(ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0)).getOctets(), cryptoService.hash(content))) {
					return false;
				}
				try {
					tbs = si.getEncodedSignedAttributes();
				} catch (IOException x) {
					throw new CryptoException(9, x);
				}
			}
			byte[] pubKey;
			try {
				// When several certificates match the signer, the first one is used.
				pubKey = cryptoService.exportPubKeyFromX509(certs.iterator().next().getEncoded());
			} catch (IOException x) {
				throw new CryptoException(9, x);
			}
			// One failing signer makes the whole result false; true is returned only after each
			// signer has passed.
			if (!cryptoService.verify(pubKey, tbs, IOUtil.swap(si.getSignature()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The service's own GOST R 34.11-94 hash of what is written to it.
	 */
	private class Digest implements DigestCalculator {
		/**
		 * Kept only for getAlgorithmIdentifier; the hash itself is always the service's default,
		 * whatever this identifier says.
		 */
		private final AlgorithmIdentifier alg;
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Digest(AlgorithmIdentifier alg) {
			this.alg = alg;
		}

		public AlgorithmIdentifier getAlgorithmIdentifier() {
			return alg;
		}

		public OutputStream getOutputStream() {
			return out;
		}

		public byte[] getDigest() {
			try {
				// All written bytes are hashed in one call, so the whole input is held in memory
				// first.
				return cryptoService.hash(out.toByteArray());
			} catch (CryptoException x) {
				// Wrapped the same way as in the ContentSigner, and sign turns it into code 8.
				throw new IllegalStateException(x.getMessage(), x);
			}
		}
	}
}

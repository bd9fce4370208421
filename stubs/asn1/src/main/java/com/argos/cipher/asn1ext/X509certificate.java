/*
 * Stand-in for the outside ASN.1 library com.argos.cipher.asn1ext, written on Bouncy Castle's ASN.1.
 */
package com.argos.cipher.asn1ext;

import java.io.IOException;

import com.argos.asn1.Asn1Exception;
import com.argos.asn1.Quantum;
import com.argos.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.argos.cipher.asn1ext.notions.SubjectPublicKeyInfo;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.TBSCertificate;

/**
 * An X.509 certificate.
 */
public class X509certificate extends Quantum {

	/**
	 * The TBSCertificate part.
	 */
	public static class CertificateInfo {
		private final TBSCertificate tbs;

		CertificateInfo(TBSCertificate tbs) {
			this.tbs = tbs;
		}

		/**
		 * @return the raw public key.
		 */
		public byte[] getPublicKey() {
			return new SubjectPublicKeyInfo(tbs.getSubjectPublicKeyInfo()).getPublicKey().getKey();
		}

		public AlgorithmIdentifier getPublicKeyIdentifiers() {
			return new AlgorithmIdentifier(ASN1Sequence.getInstance(tbs.getSubjectPublicKeyInfo().getAlgorithm()));
		}

		public Quantum getSerialNumber() {
			return Quantum.wrap(tbs.getSerialNumber());
		}

		public Quantum getSubject() {
			return Quantum.wrap(tbs.getSubject());
		}

		public Quantum getIssuer() {
			return Quantum.wrap(tbs.getIssuer());
		}
	}

	private final Certificate cert;

	public X509certificate(byte[] der) throws Asn1Exception {
		super(null);
		try {
			cert = Certificate.getInstance(ASN1Primitive.fromByteArray(der));
		} catch (IOException | RuntimeException x) {
			throw new Asn1Exception("not an X.509 certificate", x);
		}
		value = cert;
	}

	public CertificateInfo getCertificateInfo() {
		return new CertificateInfo(cert.getTBSCertificate());
	}
}

/*
 * Stand-in for the outside ASN.1 library com.argos.cipher.asn1ext, written on Bouncy Castle's ASN.1.
 */
package com.argos.cipher.asn1ext;

import java.io.IOException;

import com.argos.asn1.Asn1Exception;
import com.argos.asn1.Quantum;
import com.argos.cipher.asn1ext.notions.SubjectPublicKeyInfo;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;

/**
 * A PKCS#10 certification request.
 */
public class PKCS10 extends Quantum {

	/**
	 * The CertificationRequestInfo part.
	 */
	public static class RequestInfo {
		private final CertificationRequestInfo info;

		RequestInfo(CertificationRequestInfo info) {
			this.info = info;
		}

		public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
			return new SubjectPublicKeyInfo(info.getSubjectPublicKeyInfo());
		}
	}

	private final CertificationRequest request;

	public PKCS10(byte[] der) throws Asn1Exception {
		super(null);
		try {
			request = CertificationRequest.getInstance(ASN1Primitive.fromByteArray(der));
		} catch (IOException | RuntimeException x) {
			throw new Asn1Exception("not a PKCS#10 request", x);
		}
		value = request;
	}

	public RequestInfo getCertificationRequestInfo() {
		return new RequestInfo(request.getCertificationRequestInfo());
	}
}

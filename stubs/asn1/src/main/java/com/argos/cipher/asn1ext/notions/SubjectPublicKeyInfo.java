/*
 * Stand-in for the outside ASN.1 library com.argos.cipher.asn1ext, written on Bouncy Castle's ASN.1.
 */
package com.argos.cipher.asn1ext.notions;

import java.io.IOException;

import com.argos.asn1.Asn1Exception;
import com.argos.asn1.Quantum;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * SubjectPublicKeyInfo of a GOST key: the raw key travels as an OCTET STRING inside the BIT STRING.
 */
public class SubjectPublicKeyInfo extends Quantum {

	/**
	 * The raw public key.
	 */
	public static class PublicKey {
		private final byte[] key;

		PublicKey(byte[] key) {
			this.key = key;
		}

		public byte[] getKey() {
			return key;
		}
	}

	private com.argos.cipher.asn1ext.notions.AlgorithmIdentifier algorithmIdentifier;
	private byte[] publicKey;

	public SubjectPublicKeyInfo() {
		super(null);
	}

	public SubjectPublicKeyInfo(com.argos.cipher.asn1ext.notions.AlgorithmIdentifier algorithmIdentifier, byte[] publicKey) {
		super(null);
		this.algorithmIdentifier = algorithmIdentifier;
		this.publicKey = publicKey;
	}

	public SubjectPublicKeyInfo(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo spki) {
		super(null);
		this.algorithmIdentifier = new com.argos.cipher.asn1ext.notions.AlgorithmIdentifier(ASN1Sequence.getInstance(spki.getAlgorithm()));
		byte[] bits = spki.getPublicKeyData().getOctets();
		try {
			this.publicKey = ASN1OctetString.getInstance(bits).getOctets();
		} catch (IllegalArgumentException x) {
			this.publicKey = bits;
		}
	}

	public void setSubjectPublicKeyInfo(String oid, String[] parameters, byte[] publicKey) throws Asn1Exception {
		this.algorithmIdentifier = new com.argos.cipher.asn1ext.notions.AlgorithmIdentifier(oid, parameters);
		this.publicKey = publicKey;
	}

	public com.argos.cipher.asn1ext.notions.AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}

	public PublicKey getPublicKey() {
		return new PublicKey(publicKey);
	}

	@Override
	public ASN1Encodable toASN1() {
		try {
			return new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(
					AlgorithmIdentifier.getInstance(algorithmIdentifier.toASN1()), new DEROctetString(publicKey));
		} catch (IOException x) {
			throw new IllegalStateException(x.getMessage(), x);
		}
	}
}

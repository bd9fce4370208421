/*
 * Stand-in for the outside ASN.1 library com.argos.asn1, written on Bouncy Castle's ASN.1.
 */
package com.argos.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * One ASN.1 value.
 */
public class Quantum {
	protected ASN1Encodable value;

	protected Quantum(ASN1Encodable value) {
		this.value = value;
	}

	/**
	 * @return the value as the subclass that fits it: Sequence or ObjectIdentifier, else Quantum.
	 */
	public static Quantum wrap(ASN1Encodable value) {
		ASN1Primitive p = value.toASN1Primitive();
		if (p instanceof ASN1Sequence) {
			return new Sequence((ASN1Sequence) p);
		}
		if (p instanceof ASN1ObjectIdentifier) {
			return new ObjectIdentifier((ASN1ObjectIdentifier) p);
		}
		return new Quantum(p);
	}

	public ASN1Encodable toASN1() {
		return value;
	}

	/**
	 * @return the identifier octet of the DER encoding: 48 for a SEQUENCE, 6 for an OBJECT IDENTIFIER.
	 */
	public int getType() {
		return serializeUnchecked()[0] & 0xff;
	}

	/**
	 * @return the dotted OID, the decimal INTEGER, or the value's text.
	 */
	public String toPrintableString() {
		ASN1Primitive p = toASN1().toASN1Primitive();
		if (p instanceof ASN1Integer) {
			return ((ASN1Integer) p).getValue().toString();
		}
		return p.toString();
	}

	public byte[] serialize() throws Asn1Exception {
		try {
			return toASN1().toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException x) {
			throw new Asn1Exception(x.getMessage(), x);
		}
	}

	private byte[] serializeUnchecked() {
		try {
			return serialize();
		} catch (Asn1Exception x) {
			throw new IllegalStateException(x.getMessage(), x);
		}
	}
}

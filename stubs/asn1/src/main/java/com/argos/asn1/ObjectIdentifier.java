/*
 * Stand-in for the outside ASN.1 library com.argos.asn1, written on Bouncy Castle's ASN.1.
 */
package com.argos.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An OBJECT IDENTIFIER.
 */
public class ObjectIdentifier extends Quantum {

	public ObjectIdentifier(String oid) {
		super(new ASN1ObjectIdentifier(oid));
	}

	ObjectIdentifier(ASN1ObjectIdentifier oid) {
		super(oid);
	}
}

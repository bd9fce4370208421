/*
 * Stand-in for the outside ASN.1 library com.argos.asn1, written on Bouncy Castle's ASN.1.
 */
package com.argos.asn1;

/**
 * An ASN.1 encoding or decoding error.
 */
public class Asn1Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public Asn1Exception(String message, Throwable cause) {
		super(message, cause);
	}
}

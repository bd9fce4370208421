/*
 * Stand-in for the outside ASN.1 library com.argos.asn1, written on Bouncy Castle's ASN.1.
 */
package com.argos.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * A SEQUENCE whose elements can be read and added.
 */
public class Sequence extends Quantum {
	private final List<Quantum> items = new ArrayList<Quantum>();

	public Sequence() {
		super(null);
	}

	/**
	 * Decodes the one SEQUENCE that starts at offset; bytes after it are not read.
	 */
	public Sequence(byte[] der, int offset) throws Asn1Exception {
		this(read(der, offset));
	}

	protected Sequence(ASN1Sequence seq) {
		super(null);
		for (ASN1Encodable e : seq) {
			items.add(wrap(e));
		}
	}

	private static ASN1Sequence read(byte[] der, int offset) throws Asn1Exception {
		try (ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(der, offset, der.length - offset))) {
			return ASN1Sequence.getInstance(in.readObject());
		} catch (IOException | RuntimeException x) {
			throw new Asn1Exception("not a DER sequence", x);
		}
	}

	public void add(Quantum q) {
		items.add(q);
	}

	public Quantum get(int i) {
		return items.get(i);
	}

	public int size() {
		return items.size();
	}

	@Override
	public ASN1Encodable toASN1() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Quantum q : items) {
			v.add(q.toASN1());
		}
		return new DERSequence(v);
	}
}

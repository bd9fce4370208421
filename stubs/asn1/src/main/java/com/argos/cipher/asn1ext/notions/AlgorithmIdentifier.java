/*
 * Stand-in for the outside ASN.1 library com.argos.cipher.asn1ext, written on Bouncy Castle's ASN.1.
 */
package com.argos.cipher.asn1ext.notions;

import com.argos.asn1.Asn1Exception;
import com.argos.asn1.ObjectIdentifier;
import com.argos.asn1.Quantum;
import com.argos.asn1.Sequence;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * AlgorithmIdentifier: the algorithm OID and, as element 1, its parameters.
 */
public class AlgorithmIdentifier extends Sequence {

	/**
	 * @param parameters OIDs in dotted form, packed as a SEQUENCE of OBJECT IDENTIFIERs.
	 */
	public AlgorithmIdentifier(String oid, Object[] parameters) throws Asn1Exception {
		try {
			add(new ObjectIdentifier(oid));
			Sequence p = new Sequence();
			for (Object o : parameters) {
				p.add(new ObjectIdentifier((String) o));
			}
			add(p);
		} catch (RuntimeException x) {
			throw new Asn1Exception("bad algorithm identifier " + oid, x);
		}
	}

	public AlgorithmIdentifier(ASN1Sequence seq) {
		super(seq);
	}

	/**
	 * @return the parameters, or null when there are none.
	 */
	public Quantum getParameters() {
		return size() > 1 ? get(1) : null;
	}
}

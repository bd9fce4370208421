/*
 * Stand-in for the outside ASN.1 library com.argos.cipher.asn1ext, written on Bouncy Castle's ASN.1.
 */
package com.argos.cipher.asn1ext.notions;

import java.io.IOException;

import com.argos.asn1.Asn1Exception;
import com.argos.asn1.ObjectIdentifier;
import com.argos.asn1.Quantum;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cryptopro.Gost2814789EncryptedKey;
import org.bouncycastle.asn1.cryptopro.GostR3410KeyTransport;
import org.bouncycastle.asn1.cryptopro.GostR3410TransportParameters;

/**
 * GostR3410-KeyTransport (RFC 4490): the wrapped session key with its MAC, the cipher parameter
 * OID, the sender's public key and the UKM.
 */
public class KeyTransport extends Quantum {
	private final GostR3410KeyTransport kt;
	private final SubjectPublicKeyInfo publicKey;

	public KeyTransport(byte[] der) throws Asn1Exception {
		super(null);
		try {
			kt = GostR3410KeyTransport.getInstance(ASN1Primitive.fromByteArray(der));
			publicKey = new SubjectPublicKeyInfo(kt.getTransportParameters().getEphemeralPublicKey());
		} catch (IOException | RuntimeException x) {
			throw new Asn1Exception("not a GostR3410-KeyTransport", x);
		}
	}

	public KeyTransport(byte[] sessionKey, byte[] sessionKeyMac, String encryptParamOID, SubjectPublicKeyInfo publicKey, byte[] ukm) throws Asn1Exception {
		super(null);
		try {
			this.publicKey = publicKey;
			kt = new GostR3410KeyTransport(new Gost2814789EncryptedKey(sessionKey, sessionKeyMac),
					new GostR3410TransportParameters(new ASN1ObjectIdentifier(encryptParamOID),
							org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(publicKey.toASN1()), ukm));
		} catch (RuntimeException x) {
			throw new Asn1Exception("bad key transport", x);
		}
	}

	public byte[] getSessionKey() {
		return kt.getSessionEncryptedKey().getEncryptedKey();
	}

	public byte[] getSessionKeyMac() {
		return kt.getSessionEncryptedKey().getMacKey();
	}

	public String getEncryptParamOID() {
		return kt.getTransportParameters().getEncryptionParamSet().getId();
	}

	public byte[] getUKM() {
		return kt.getTransportParameters().getUkm();
	}

	/**
	 * @return the sender's raw public key.
	 */
	public byte[] getPublicKey() {
		return publicKey.getPublicKey().getKey();
	}

	public String getPublicKey_keyExchangeParam_1_OID() {
		return param(0);
	}

	public String getPublicKey_keyExchangeParam_2_OID() {
		return param(1);
	}

	private String param(int i) {
		return ((ObjectIdentifier) ((com.argos.asn1.Sequence) publicKey.getAlgorithmIdentifier().getParameters()).get(i)).toPrintableString();
	}

	@Override
	public ASN1Encodable toASN1() {
		return kt;
	}
}

/*
 * Stand-in for the outside ASN.1 library com.argos.cipher.asn1ext, written on Bouncy Castle's ASN.1.
 */
package com.argos.cipher.asn1ext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.argos.asn1.Asn1Exception;
import com.argos.asn1.Quantum;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;

/**
 * A CMS ContentInfo that holds SignedData; its signer infos can take unsigned attributes.
 */
public class PKCS7 extends Quantum {

	/**
	 * The SignedData content.
	 */
	public static class SignedData {
		private final org.bouncycastle.asn1.cms.SignedData sd;
		private final List<SignerInfo> signerInfos = new ArrayList<SignerInfo>();

		SignedData(org.bouncycastle.asn1.cms.SignedData sd) {
			this.sd = sd;
			for (ASN1Encodable e : sd.getSignerInfos()) {
				signerInfos.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(e)));
			}
		}

		public SignerInfo getSignerInfo(int i) {
			return signerInfos.get(i);
		}

		ASN1Encodable toASN1() {
			ASN1EncodableVector v = new ASN1EncodableVector();
			for (SignerInfo si : signerInfos) {
				v.add(si.si);
			}
			return new org.bouncycastle.asn1.cms.SignedData(sd.getDigestAlgorithms(), sd.getEncapContentInfo(),
					sd.getCertificates(), sd.getCRLs(), new DERSet(v));
		}
	}

	/**
	 * One signer of the SignedData.
	 */
	public static class SignerInfo {
		private org.bouncycastle.asn1.cms.SignerInfo si;

		SignerInfo(org.bouncycastle.asn1.cms.SignerInfo si) {
			this.si = si;
		}

		/**
		 * @return the signature value.
		 */
		public byte[] getEncryptedDigest() {
			return si.getEncryptedDigest().getOctets();
		}

		/**
		 * Adds an unsigned attribute whose single value is the given structure.
		 */
		public void addUnauthenticatedAttribute(String oid, Quantum value) {
			ASN1EncodableVector v = new ASN1EncodableVector();
			ASN1Set old = si.getUnauthenticatedAttributes();
			if (old != null) {
				for (ASN1Encodable e : old) {
					v.add(e);
				}
			}
			v.add(new Attribute(new ASN1ObjectIdentifier(oid), new DERSet(value.toASN1())));
			si = new org.bouncycastle.asn1.cms.SignerInfo(si.getSID(), si.getDigestAlgorithm(), si.getAuthenticatedAttributes(),
					si.getDigestEncryptionAlgorithm(), si.getEncryptedDigest(), new DERSet(v));
		}
	}

	private final SignedData signedData;

	public PKCS7(byte[] der) throws Asn1Exception {
		super(null);
		try {
			ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(der));
			if (!CMSObjectIdentifiers.signedData.equals(ci.getContentType())) {
				throw new IllegalArgumentException("not SignedData: " + ci.getContentType());
			}
			signedData = new SignedData(org.bouncycastle.asn1.cms.SignedData.getInstance(ci.getContent()));
		} catch (IOException | RuntimeException x) {
			throw new Asn1Exception("not a CMS SignedData", x);
		}
	}

	public SignedData getSignedData() {
		return signedData;
	}

	@Override
	public ASN1Encodable toASN1() {
		return new ContentInfo(CMSObjectIdentifiers.signedData, signedData.toASN1());
	}

	/**
	 * Keeps the sets in the order they were read, so that signed attributes stay as signed.
	 */
	@Override
	public byte[] serialize() throws Asn1Exception {
		try {
			return toASN1().toASN1Primitive().getEncoded(ASN1Encoding.DL);
		} catch (IOException x) {
			throw new Asn1Exception(x.getMessage(), x);
		}
	}
}

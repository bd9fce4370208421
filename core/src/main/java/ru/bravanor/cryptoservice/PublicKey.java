package ru.bravanor.cryptoservice;

/**
 * A public key blob with the OID of its algorithm; the MS CAPI library makes them.
 */
public class PublicKey {
	/**
	 * The blob is held as given, not copied, so later changes to the array show through.
	 */
	private final byte[] publicKeyBlob;
	private final String gostOID;

	public PublicKey(byte[] publicKeyBlob, String gostOID) {
		this.publicKeyBlob = publicKeyBlob;
		this.gostOID = gostOID;
	}

	public byte[] getPublicKeyBlob() {
		return publicKeyBlob;
	}

	public String getGostOID() {
		return gostOID;
	}
}

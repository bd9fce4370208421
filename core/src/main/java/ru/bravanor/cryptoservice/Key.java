package ru.bravanor.cryptoservice;

/**
 * A key pair known to a crypto service by its alias, with its certificate and the certificate's
 * thumbprint where they are known.
 */
public abstract class Key {
	protected String alias;
	protected byte[] x509ctx;
	protected byte[] thumbprint;
	/**
	 * PKCS10 fills this with PEM text in 64-character lines once a request is signed.
	 */
	protected String p10;

	/**
	 * PKCS7 puts the alias into error 14 when the key has no certificate.
	 */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public byte[] getX509ctx() {
		return x509ctx;
	}

	/**
	 * @return the PEM text of the PKCS#10 request made for this key, or null.
	 */
	public String getP10() {
		return p10;
	}

	public void setP10(String p10) {
		this.p10 = p10;
	}

	/**
	 * @return the DER SubjectPublicKeyInfo of a public key in the back end's own form.
	 */
	public abstract byte[] getSubjectPublicKeyInfo(byte[] pubkeyblob, CryptoService cryptoService) throws CryptoException;
}

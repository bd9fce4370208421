package ru.bravanor.cryptoservice;

/**
 * State of an encryption: the IV and one session key per recipient, filled by the native library.
 */
public class EncryptHandler {
	protected SessionKey[] sessionKeys;
	protected byte[] iv;

	public EncryptHandler(int count) {
		// count is the number of recipients. The slots stay null until the native library fills
		// them.
		this.sessionKeys = new SessionKey[count];
	}

	/**
	 * The array itself is returned, so changes made by a caller reach this handler.
	 */
	public SessionKey[] getSessionKeys() {
		return sessionKeys;
	}

	public byte[] getIv() {
		return iv;
	}
}

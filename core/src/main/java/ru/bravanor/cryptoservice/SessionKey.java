package ru.bravanor.cryptoservice;

/**
 * An encrypted session key for one recipient (DER GostR3410-KeyTransport).
 */
public class SessionKey {
	/**
	 * The bytes are stored as given, and the getter returns the same array.
	 */
	private final byte[] sessionKey;

	public SessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
	}

	public byte[] getSessionKey() {
		return sessionKey;
	}
}

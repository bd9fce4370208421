package ru.bravanor.cryptoservice;

/**
 * An error of a crypto service; its message starts with "Error <code>", the number telling which operation failed.
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(int code) {
		this(code, null, null);
	}

	public CryptoException(int code, Throwable cause) {
		this(code, null, cause);
	}

	public CryptoException(int code, String message) {
		this(code, message, null);
	}

	public CryptoException(int code, String message, Throwable cause) {
		// For example, code 14, message "k" and a cause message "x" give "Error 14: k (x)". A null
		// message or cause message leaves its part out.
		super("Error " + code + (message == null ? "" : ": " + message)
				+ (cause == null || cause.getMessage() == null ? "" : " (" + cause.getMessage() + ")"), cause);
	}

	/**
	 * The String constructors add no "Error <code>" prefix.
	 */
	public CryptoException(String message) {
		this(message, null);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}

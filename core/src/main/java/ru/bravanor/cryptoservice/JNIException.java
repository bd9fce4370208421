package ru.bravanor.cryptoservice;

/**
 * An error thrown by a native library, with the native library's own error queue.
 */
public class JNIException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * One entry of the native error queue.
	 */
	public static class NativeMessage {
		public String message;
		/**
		 * This is the native library's own error number, separate from getCode.
		 */
		public long code;

		public NativeMessage(String message, long code) {
			this.message = message;
			this.code = code;
		}
	}

	private final int code;
	/**
	 * This is null when the two-argument constructor was used.
	 */
	private final NativeMessage[] nativeMessage;

	public JNIException(int code, String message) {
		this(code, message, null);
	}

	public JNIException(int code, String message, NativeMessage[] nativeMessage) {
		super(message);
		this.code = code;
		this.nativeMessage = nativeMessage;
	}

	public int getCode() {
		return code;
	}

	public NativeMessage[] getNativeMessage() {
		return nativeMessage;
	}
}

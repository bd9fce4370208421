/*
 * Maps numeric certificate validation error codes to messages loaded from a properties resource. A
 * fixed map turns each known code into a property key, and the message is looked up under that key
 * in a Properties object that is loaded once, lazily, on the first getError call. Unknown codes
 * and keys with no message produce a fallback string instead of null.
 */
package ru.bravanor.cryptoservice.openssl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class X509ValidErrors {

	private static final String UNKNOWN_ERROR = "An unknown error: ";
	/**
	 * Filled only by the private constructor, so it stays null until the first getError call
	 * creates the instance.
	 */
	public static Properties errors;
	/**
	 * volatile so that the double-checked creation in getError makes the fully built instance, and
	 * the loaded properties, visible to other threads.
	 */
	public static volatile X509ValidErrors instance = null;

	/**
	 * Codes map to property keys, not to text; codes absent here, such as 0, 1 or 50, yield
	 * the unknown-error message with the number.
	 */
	private static final Map<Integer, String> ERR_KEYS = new HashMap<Integer, String>() {

		private static final long serialVersionUID = 1L;

		{
			put(2, "X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT");
			put(3, "X509_V_ERR_UNABLE_TO_GET_CRL");
			put(4, "X509_V_ERR_UNABLE_TO_DECRYPT_CERT_SIGNATURE");
			put(5, "X509_V_ERR_UNABLE_TO_DECRYPT_CRL_SIGNATURE");
			put(6, "X509_V_ERR_UNABLE_TO_DECODE_ISSUER_PUBLIC_KEY");
			put(7, "X509_V_ERR_CERT_SIGNATURE_FAILURE");
			put(8, "X509_V_ERR_CRL_SIGNATURE_FAILURE");
			put(9, "X509_V_ERR_CERT_NOT_YET_VALID");
			put(10, "X509_V_ERR_CERT_HAS_EXPIRED");
			put(11, "X509_V_ERR_CRL_NOT_YET_VALID");
			put(12, "X509_V_ERR_CRL_HAS_EXPIRED");
			put(13, "X509_V_ERR_ERROR_IN_CERT_NOT_BEFORE_FIELD");
			put(14, "X509_V_ERR_ERROR_IN_CERT_NOT_AFTER_FIELD");
			put(15, "X509_V_ERR_ERROR_IN_CRL_LAST_UPDATE_FIELD");
			put(16, "X509_V_ERR_ERROR_IN_CRL_NEXT_UPDATE_FIELD");
			put(17, "X509_V_ERR_OUT_OF_MEM");
			put(18, "X509_V_ERR_DEPTH_ZERO_SELF_SIGNED_CERT");
			put(19, "X509_V_ERR_SELF_SIGNED_CERT_IN_CHAIN");
			put(20, "X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY");
			put(21, "X509_V_ERR_UNABLE_TO_VERIFY_LEAF_SIGNATURE");
			put(22, "X509_V_ERR_CERT_CHAIN_TOO_LONG");
			put(23, "X509_V_ERR_CERT_REVOKED");
			put(24, "X509_V_ERR_INVALID_CA");
			put(25, "X509_V_ERR_PATH_LENGTH_EXCEEDED");
			put(26, "X509_V_ERR_INVALID_PURPOSE");
			put(27, "X509_V_ERR_CERT_UNTRUSTED");
			put(28, "X509_V_ERR_CERT_REJECTED");
			put(29, "X509_V_ERR_SUBJECT_ISSUER_MISMATCH");
			put(30, "X509_V_ERR_AKID_SKID_MISMATCH");
			put(31, "X509_V_ERR_AKID_ISSUER_SERIAL_MISMATCH");
			put(32, "X509_V_ERR_KEYUSAGE_NO_CERTSIGN");
			put(33, "X509_V_ERR_UNABLE_TO_GET_CRL_ISSUER");
			put(34, "X509_V_ERR_UNHANDLED_CRITICAL_EXTENSION");
			put(35, "X509_V_ERR_KEYUSAGE_NO_CRL_SIGN");
			put(36, "X509_V_ERR_UNHANDLED_CRITICAL_CRL_EXTENSION");
			put(37, "X509_V_ERR_INVALID_NON_CA");
			put(38, "X509_V_ERR_PROXY_PATH_LENGTH_EXCEEDED");
			put(39, "X509_V_ERR_KEYUSAGE_NO_DIGITAL_SIGNATURE");
			put(40, "X509_V_ERR_PROXY_CERTIFICATES_NOT_ALLOWED");
			put(41, "X509_V_ERR_INVALID_EXTENSION");
			put(42, "X509_V_ERR_INVALID_POLICY_EXTENSION");
			put(43, "X509_V_ERR_NO_EXPLICIT_POLICY");
			put(44, "X509_V_ERR_DIFFERENT_CRL_SCOPE");
			put(45, "X509_V_ERR_UNSUPPORTED_EXTENSION_FEATURE");
			put(46, "X509_V_ERR_UNNESTED_RESOURCE");
			put(47, "X509_V_ERR_PERMITTED_VIOLATION");
			put(48, "X509_V_ERR_EXCLUDED_VIOLATION");
			put(49, "X509_V_ERR_SUBTREE_MINMAX");
			put(51, "X509_V_ERR_UNSUPPORTED_CONSTRAINT_TYPE");
			put(52, "X509_V_ERR_UNSUPPORTED_CONSTRAINT_SYNTAX");
			put(53, "X509_V_ERR_UNSUPPORTED_NAME_SYNTAX");
			put(54, "X509_V_ERR_CRL_PATH_VALIDATION_ERROR");
		}
	};

	private X509ValidErrors() {
		errors = new Properties();
		// The resource path is relative to this class's package; if the stream cannot be opened or
		// read, a RuntimeException is thrown with the failure's message and cause, not the failure
		// itself.
		try (InputStream is = getClass().getResourceAsStream("properties/X509_VALID_ERRORS.properties")) {
			errors.load(is);
		} catch (Exception x) {
			throw new RuntimeException(x.getMessage(), x.getCause());
		}
	}

	public static String getError(int errorCode) {
		// Double-checked locking on ERR_KEYS: the unlocked check skips the lock once the instance
		// exists, and the locked check stops two threads from both loading the file.
		if (X509ValidErrors.instance == null) {
			synchronized (ERR_KEYS) {
				if (X509ValidErrors.instance == null) {
					X509ValidErrors.instance = new X509ValidErrors();
				}
			}
		}

		// Example: code 10 gives the key for an expired certificate, and its property text is
		// returned; code 99 has no key, so the result is "An unknown error: 99".
		String key = ERR_KEYS.get(errorCode);
		if (key == null) {
			return UNKNOWN_ERROR + errorCode;
		}

		String errorMsg = X509ValidErrors.errors.getProperty(key);
		// This fallback names the property key rather than the number, so an entry missing from
		// the resource file can be told apart from an unmapped code.
		if (errorMsg == null) {
			return UNKNOWN_ERROR + key;
		}

		return errorMsg;
	}

}

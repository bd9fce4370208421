/*
 * Tests PKCS11Shell's PIN handling on the same library, using a raw PKCS#11 connection to log the
 * token out so that the next call has to log in again. NAME_ASCENDING runs changePin, then
 * noPinAsksTheDialog, then wrongPinIsCounted. changePin restores PIN before it ends, and the
 * lockout in wrongPinIsCounted must come last by name.
 */
package ru.bravanor.cryptoservice.pkcs11;

import static org.junit.Assert.*;
import static ru.bravanor.cryptoservice.pkcs11.PKCS11ShellTest.PIN;
import static ru.bravanor.cryptoservice.pkcs11.PKCS11ShellTest.assertCode;

import java.awt.HeadlessException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.Key;

import sun.security.pkcs11.wrapper.PKCS11Exception;

/** The PIN: change, the no-PIN login, the wrong-PIN count. The token is locked at the end, hence the order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PinTest {
	static final String TOKEN = System.getProperty("gost.token");
	static PKCS11Shell cs;
	static sun.security.pkcs11.wrapper.PKCS11 p11;
	static Key key;

	@BeforeClass
	public static void setUp() throws Exception {
		cs = (PKCS11Shell) PKCS11Shell.getInstance(TOKEN);
		key = cs.createKeyPair("pin", PIN);
		// Used only by logout.
		p11 = sun.security.pkcs11.wrapper.PKCS11.getInstance(TOKEN, "C_GetFunctionList", null, true);
	}

	/** Logs the token out: the login lasts while the process does. */
	static void logout() throws Exception {
		// Flags 6 are CKF_RW_SESSION | CKF_SERIAL_SESSION. Logging out when no user is logged in
		// gives CKR_USER_NOT_LOGGED_IN, which is accepted; any other error fails the test, and the
		// session is closed either way.
		long session = p11.C_OpenSession(p11.C_GetSlotList(true)[0], 6L, null, null);
		try {
			p11.C_Logout(session);
		} catch (PKCS11Exception x) {
			assertEquals(PKCS11Exception.CKR_USER_NOT_LOGGED_IN, x.getErrorCode());
		} finally {
			p11.C_CloseSession(session);
		}
	}

	@Test
	public void changePin() throws Exception {
		cs.changePin("pin", PIN, "87654321");
		// After the change the old PIN is refused with 71; the lambda returns null because
		// Callable needs a value.
		assertCode(71, () -> {
			cs.changePin("pin", PIN, "11111111");
			return null;
		});
		logout();
		// Once logged out, the next call must log in, so the old PIN gives 49 and the new one
		// works; the last line restores PIN.
		assertCode(49, () -> cs.createKeyPair("c", PIN));
		cs.createKeyPair("c", "87654321");
		cs.changePin("pin", "87654321", PIN);
	}

	@Test
	public void noPinAsksTheDialog() throws Exception {
		logout();
		try {
			// Logged out and without a PIN, signHash tries to ask for one; in a headless JVM that
			// fails, and the HeadlessException comes back as the cause.
			cs.signHash(key, null, new byte[32]);
			fail();
		} catch (CryptoException x) {
			assertTrue(x.getCause() instanceof HeadlessException);
		}
	}

	@Test
	public void wrongPinIsCounted() throws Exception {
		logout();
		assertCode(49, () -> cs.createKeyPair("w", "0000"));
		assertCode(49, () -> cs.createKeyPair("w", "0000"));
		// The right PIN still works after two failures.
		cs.createKeyPair("w", PIN);
		for (int i = 0; i < 3; i++) {
			// Each attempt follows a logout, so each one is a fresh login; after three wrong PINs
			// in a row even the right PIN gets 49.
			logout();
			assertCode(49, () -> cs.createKeyPair("x", "0000"));
		}
		assertCode(49, () -> cs.createKeyPair("x", PIN));
	}
}

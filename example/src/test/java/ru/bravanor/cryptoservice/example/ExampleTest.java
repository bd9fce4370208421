/*
 * Runs Example.main for each back end with System.out captured. It then checks the printed lines
 * for a good signature, a failed check on changed data and the decrypted text.
 */
package ru.bravanor.cryptoservice.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExampleTest {

	@Test
	public void signsVerifiesEncryptsAndDecryptsWithEachBackEnd() throws Exception {
		// The pkcs11 run takes its module path from the gost.token system property.
		String[][] runs = {{"openssl"}, {"mscapi"}, {"pkcs11", System.getProperty("gost.token"), "12345678"}};
		PrintStream out = System.out;
		for (String[] args : runs) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			System.setOut(new PrintStream(buffer, true, "UTF-8"));
			try {
				Example.main(args);
			} finally {
				// Restoring System.out in finally keeps a failing run from leaving output captured
				// for the runs that follow.
				System.setOut(out);
			}
			String printed = buffer.toString("UTF-8");
			assertTrue(printed, printed.contains("The signature verifies: true"));
			assertTrue(printed, printed.contains("It verifies for changed data: false"));
			assertTrue(printed, printed.contains("Decrypted: The GOST example text."));
		}
	}
}

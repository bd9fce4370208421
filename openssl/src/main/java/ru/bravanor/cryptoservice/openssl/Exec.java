/*
 * Command-line tool that creates a key with a PKCS#10 request, imports a certificate into a stored
 * key, or exports a certificate from one, chosen by the first argument. Every command reads its
 * settings as flag/value pairs after the command word. Key material lives in a file named after
 * the alias with a .p12 suffix in the working directory: p10 creates it, import reads and rewrites
 * it, and export only reads it. Failures are logged rather than thrown, and missing required flags
 * print the usage text.
 */
package ru.bravanor.cryptoservice.openssl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bravanor.cryptoservice.CryptoService;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.pkcs10.PKCS10;
import ru.bravanor.cryptoservice.utils.IOUtil;

/**
 * OpenSSL commands manager.
 * 
 * modes:
 * 
 * <ul>
 * <li>1. p10 -cert cert_file -alias {alias} -psw password </li>
 * <li>2. import -cert cert_file -alias {alias} -psw password </li>
 * <li>3. export -cert cert_file -alias {alias} </li>
 * </ul>
 * 
 *
 */
public class Exec {
	private final static Logger log = Logger.getLogger(Exec.class.getName());
	
	private final static String P10 = "p10";
	private final static String IMPORT_X509 = "import";
	private final static String EXPORT_X509 = "export";
			
	private final static String CERT = "-cert";
	private final static String ALIAS = "-alias";
	private final static String PSW = "-psw";
	private final static String EXTKEYUSAGE = "-extkeyusage";
	private final static String KEYUSAGE = "-keyusage";

	private static String command;
	
	/**
	 * Maps each flag to the argument after it; flags that no command reads are stored but ignored.
	 */
	private static class Options {
		
		Map<String, String> options = new HashMap<String, String>();
		
		Options(String[] args) {
			parse(args);
		}
		
		private void parse(String[] args) {
			// Pairs start at index 1 to skip the command word; a trailing flag with no value is
			// dropped, and a repeated flag keeps its last value, e.g. "p10 -alias a -alias b
			// -cert" maps only -alias to b.
			for (int i = 1; i + 1 < args.length; i += 2) {
				options.put(args[i], args[i + 1]);
			}
		}
		
		String getOption(String key) {
			return options.get(key);
		}
	}
		
	public static void main(String[] args) {
		try {
		// The native library is loaded before the arguments are checked, so a load failure is
		// logged even when no command is given.
		OpenSSL crypto = new OpenSSL();
		if (args.length == 0) {
			usage();
			return;
		}
		command = args[0];
		if (P10.equals(command)) {
			createPKCS10(new Options(args), crypto);
		} else if (IMPORT_X509.equals(command)) {
			importX509(new Options(args), crypto);
		} else if (EXPORT_X509.equals(command)) {
			exportX509(new Options(args), crypto);
		} else usage();
		} catch (Exception x) {
			log.log(Level.SEVERE, "exec failed.", x);
		}		
	}
	
	private static void createPKCS10(Options options, CryptoService crypto) {
		String cert = options.getOption(CERT);
		String alias = options.getOption(ALIAS);
		String psw = options.getOption(PSW);
		String keyusage = options.getOption(KEYUSAGE);
		String extkeyusage = options.getOption(EXTKEYUSAGE);
		if (cert == null || alias == null || psw == null) {
			incorrect();
			return;
		}
		
		try {
		PKCS10 p10 = new PKCS10(crypto);
		byte[] derCert = IOUtil.readFileContent(new File(cert));
		// Each character of -keyusage shifts the bits left and sets the low bit unless it is "0",
		// so "101" gives 5; with more than eight characters the earliest bits are shifted out of
		// the byte.
		byte keyUsageBits = 0;
		if (keyusage != null && !keyusage.isEmpty()) {
			for (int i = 0; i < keyusage.length(); i++) {
				keyUsageBits <<= 1;
				if (!keyusage.substring(i, i + 1).equals("0")) {
					keyUsageBits |= 0x01;
				}
			}
		} else {
			// Without -keyusage, the top four bits are set (0xf0).
			keyUsageBits |= 0xf0;
		}
		// The cast throws ClassCastException, caught and logged below, if the returned key is not
		// an OpenSSLKey.
		OpenSSLKey key = (OpenSSLKey) p10.createPKCS10(alias, psw, derCert, keyUsageBits, extkeyusage);		
		// The import and export commands later read the key back from this same alias-named .p12
		// file.
		IOUtil.writeToFile(new File(alias + ".p12"), key.getKeyMaterial());
		// write p10 to a file
		IOUtil.writeToFile(new File(alias + ".p10"), key.getP10().getBytes());
		System.out.println("A key & a PKCS#10 request has been created successfuly.");
		} catch(Exception x) {
			log.log(Level.SEVERE, "creates PKCS#10 request failed.", x);
		}
	}
	
	private static void importX509(Options options, CryptoService crypto) {
		String cert = options.getOption(CERT);
		String alias = options.getOption(ALIAS);
		String psw = options.getOption(PSW);
		if (cert == null || alias == null || psw == null) {
			incorrect();
			return;
		}
		
		try {
		// Reads the key written by p10; the certificate is merged into this in-memory material,
		// which is then written back over the same file.
		OpenSSLKey key = new OpenSSLKey(alias, IOUtil.readFileContent(new File(alias + ".p12")));
		crypto.importX509(key, psw, IOUtil.readFileContent(new File(cert)));		
		IOUtil.writeToFile(new File(alias + ".p12"), key.getKeyMaterial());
		System.out.println("The certificate has been imported successfuly.");
		} catch (Exception x) {
			log.log(Level.SEVERE, "imports a X.509 certificate failed.", x);
		}
	}

	private static void exportX509(Options options, CryptoService crypto) {
		String cert = options.getOption(CERT);
		String alias = options.getOption(ALIAS);
		if (cert == null || alias == null) {
			incorrect();
			return;
		}
		
		try {
			Key key = new OpenSSLKey(alias, IOUtil.readFileContent(new File(alias + ".p12")));		
			byte[] x509 = crypto.exportX509(key);
			// A null result means the key holds no certificate, so no output file is written.
			if (x509 == null) {
				System.out.println(String.format("The key [%s] has not a certificate.", alias)); 
			} else {
				IOUtil.writeToFile(new File(cert), x509);				
				System.out.println("The certificate has been exported successfuly.");
			}
		} catch (Exception x) {
			log.log(Level.SEVERE, "exports a X.509 certificate failed.", x);
		}
	}
	
	private static void usage() {
		System.out.println("Usage ");
		System.out.println("  creates a key & PKCS#10 request: command p10 -cert <DER X509 file> -alias <alias or identifier> -psw <key password>");
		System.out.println("  imports a certificate into key: command import -cert <DER X509 file> -alias <alias or identifier> -psw <key password>");
		System.out.println("  exports a certificate from key: command export -cert <DER X509 file> -alias <alias or identifier>");
	}
	
	private static void incorrect() {
		System.out.println("Incorrect command.");
		usage();		
	}
}

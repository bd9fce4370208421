/*
 * Exercises the MSCapi back end end to end. Each key lives in a fresh container under a random
 * alias with the password PASS. Certificates for those keys are built with BouncyCastle around the
 * key's public key and signed by a throw-away EC key, so they only carry that key and a name. The
 * tests cover versions and key creation, public key export, certificate storage and key listing,
 * and hashing. They also cover the signing and verifying forms, multi-recipient encryption, CMS
 * signatures exchanged with the OpenSSL back end, and the refusal of another recipient's session
 * key.
 */
package ru.bravanor.cryptoservice.mscapi;

import static org.junit.Assert.*;

import com.argos.cipher.asn1ext.notions.KeyTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.SessionKey;
import ru.bravanor.cryptoservice.openssl.OpenSSL;
import ru.bravanor.cryptoservice.pkcs7.PKCS7;
import ru.bravanor.cryptoservice.utils.IOUtil;

public class MSCapiTest {
    private static final String PASS = "secret";
    private static final byte[] DATA = "GOST R 34.10-2001 through the MS CAPI stand-in".getBytes();
    /**
     * Shared by all tests, so containers made by one test stay visible to the others; getKeys
     * therefore only checks for or against its own aliases.
     */
    private static MSCapi capi;
    private static ContentSigner issuer;

    @BeforeClass
    public static void setUp() throws Exception {
        capi = new MSCapi();
        // The certificates need only the subject's public key and no GOST issuer signature, so an
        // EC key signs them.
        PrivateKey ca = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
        issuer = new JcaContentSignerBuilder("SHA256withECDSA").build(ca);
    }

    private static MSCapiKey newKey() throws CryptoException {
        // A random alias gives each call a new container, since createKeyPair refuses an alias
        // that is already taken.
        return (MSCapiKey) capi.createKeyPair("c-" + UUID.randomUUID(), PASS);
    }

    private static SubjectPublicKeyInfo spki(MSCapiKey key) throws CryptoException {
        // The key turns its own public key blob into DER SubjectPublicKeyInfo, which BouncyCastle
        // then parses.
        return SubjectPublicKeyInfo.getInstance(key.getSubjectPublicKeyInfo(key.getPubkeyblob(), capi));
    }

    /** A certificate for the public key, issued by a throw-away EC key. */
    private static byte[] cert(SubjectPublicKeyInfo spki, String cn) throws Exception {
        X500Name name = new X500Name("CN=" + cn);
        // Subject and issuer share the name. The serial is 1, and the certificate is valid for one
        // day (86400000 ms) from now.
        return new X509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                name, spki).build(issuer).getEncoded();
    }

    private static byte[] cert(MSCapiKey key) throws Exception {
        return cert(spki(key), key.getAlias());
    }

    private interface Call {
        void run() throws Exception;
    }

    /** Each call must fail with a CryptoException. */
    private static void refused(Call... calls) throws Exception {
        // fail throws an AssertionError, which the CryptoException catch does not take. So a call
        // that returns normally fails the test, and so does any other exception.
        for (Call c : calls) {
            try {
                c.run();
                fail("no error");
            } catch (CryptoException expected) {
            }
        }
    }

    @Test
    public void versionAndProvider() throws Exception {
        assertTrue(capi.getVersion() > 0);
        // The kernel version is the decimal form of getVersion.
        assertEquals("" + capi.getVersion(), capi.getKernelVersion());
        assertEquals("MS CAPI 2.0", capi.getCryptoServiceName());
        assertFalse(capi.getCSPVersion().isEmpty());
        // A key object made by the service carries the service's CSP name and type 75.
        MSCapiKey key = (MSCapiKey) capi.newKeyObj("any");
        assertEquals(capi.getCSPName(), key.getCspName());
        assertEquals(75, key.getCspType());
    }

    @Test
    public void createKeyPairWithPassword() throws Exception {
        final MSCapiKey key = newKey();
        assertEquals(100, key.getPubkeyblob().length);
        assertEquals(64, capi.sign(key, PASS, DATA).length);
        // Both a wrong password and a second container under the same alias must be refused.
        refused(() -> capi.sign(key, "wrong", DATA), () -> capi.createKeyPair(key.getAlias(), PASS));
    }

    @Test
    public void exportPubKey() throws Exception {
        MSCapiKey key = newKey();
        byte[] blob = key.getPubkeyblob();
        // The same blob must come back from the container, from a certificate and from a PKCS#10
        // request, so the blob-to-SPKI conversion and its inverse lose nothing.
        assertArrayEquals(blob, capi.exportPubKey(key, PASS));
        assertArrayEquals(blob, capi.exportPubKeyFromX509(cert(key)));
        byte[] p10 = new PKCS10CertificationRequestBuilder(new X500Name("CN=p10"), spki(key)).build(issuer).getEncoded();
        assertArrayEquals(blob, capi.exportPubKeyFromPKCS10(p10));
        PublicKeyBlob pkb = PublicKeyBlob.parse(blob);
        // The SPKI algorithm OID and the blob's key-exchange parameter set are separate fields;
        // both are checked.
        assertEquals("1.2.643.2.2.19", spki(key).getAlgorithm().getAlgorithm().getId());
        assertEquals(Gost.OID_GostR3410_2001_CryptoPro_XchA_ParamSet, pkb.oid_key_exch);
        assertEquals(64, pkb.publicKey.length);
    }

    @Test
    public void importAndExportX509() throws Exception {
        final MSCapiKey key = newKey(), other = newKey();
        final byte[] x509 = cert(key);
        capi.importX509(key, PASS, x509);
        // A new key object holding only the alias shows that the certificate is read from the
        // container, not from the object used for the import.
        assertArrayEquals(x509, capi.exportX509(new MSCapiKey(key.getAlias())));
        // no certificate in the container; a certificate of another key
        refused(() -> capi.exportX509(other), () -> capi.importX509(other, PASS, x509));
        try {
            // MSCapi does not check chains; it must throw rather than return any status.
            capi.verifyX509(x509, new byte[][]{x509}, null, false, null);
            fail("a chain reported valid unchecked");
        } catch (UnsupportedOperationException x) {
        }
    }

    @Test
    public void privateStore() throws Exception {
        MSCapiKey key = newKey();
        final byte[] x509 = cert(key);
        capi.setCertToPrivateStore(key.getAlias(), x509);
        boolean found = false;
        for (Object c : capi.getCertsFromPrivateStore()) {
            // The results are ORed over all entries, so other certificates already in the store do
            // not matter.
            found |= Arrays.equals(x509, (byte[]) c);
        }
        assertTrue(found);
        refused(() -> capi.setCertToPrivateStore("no such container", x509));
    }

    private static List<String> aliases(int mode) {
        List<String> list = new ArrayList<String>();
        for (Key k : capi.getKeys(mode)) {
            list.add(k.getAlias());
        }
        return list;
    }

    @Test
    public void getKeys() throws Exception {
        MSCapiKey inContainer = newKey(), inStore = newKey(), bare = newKey();
        capi.importX509(inContainer, PASS, cert(inContainer));
        capi.setCertToPrivateStore(inStore.getAlias(), cert(inStore));
        // The assertions pin the modes: 0 lists keys with a certificate in the container or the
        // private store, 1 only those in the store, and 2 only containers holding a certificate.
        // Mode 3 holds the bare key but not the one with a container certificate.
        List<String> all = aliases(0), store = aliases(1), containers = aliases(2), noCert = aliases(3);
        assertTrue(all.containsAll(Arrays.asList(inContainer.getAlias(), inStore.getAlias())));
        assertTrue(store.contains(inStore.getAlias()) && !store.contains(inContainer.getAlias()));
        assertTrue(containers.contains(inContainer.getAlias()) && !containers.contains(bare.getAlias()));
        assertTrue(noCert.contains(bare.getAlias()) && !noCert.contains(inContainer.getAlias()));
        assertFalse(all.contains(bare.getAlias()));
    }

    @Test
    public void hash() throws Exception {
        byte[] h = capi.hash("abc".getBytes());
        assertEquals("B285056DBF18D7392D7677369524DD14747459ED8143997E163B2986F92FD42C", IOUtil.bytesToHex(h));
        assertArrayEquals(h, capi.hash("abc".getBytes(), Gost.CALG_GR3411));
        // Every one-shot and stream form, with or without an explicit algorithm, must give the
        // same digest.
        assertArrayEquals(h, capi.hash(new ByteArrayInputStream("abc".getBytes()), 2));
        assertArrayEquals(h, capi.hash(new ByteArrayInputStream("abc".getBytes()), 2, Gost.CALG_GR3411));
        Object handle = capi.initHash();
        // Chunks fed with final false are absorbed. The call with null data and final true returns
        // the digest of a followed by bc, which must equal that of abc.
        capi.hash(handle, "a".getBytes(), false);
        capi.hash(handle, "bc".getBytes(), false);
        assertArrayEquals(h, capi.hash(handle, null, true));
        capi.releaseHash(handle);
    }

    @Test
    public void signAndVerify() throws Exception {
        MSCapiKey key = newKey();
        byte[] blob = key.getPubkeyblob(), changed = "changed".getBytes(), hash = capi.hash(DATA), x509 = cert(key);
        // Four signatures: over the data, over a precomputed hash, over that hash with an explicit
        // algorithm, and one made from the certificate bytes. Each must pass every verify form and
        // fail on other data.
        byte[][] sigs = {capi.sign(key, PASS, DATA), capi.signHash(key, PASS, hash),
                capi.signHash(key, PASS, hash, Gost.CALG_GR3411), capi.sign(x509, PASS, DATA, Gost.CALG_GR3411)};
        for (byte[] sig : sigs) {
            assertTrue(capi.verify(blob, DATA, sig));
            assertTrue(capi.verify(blob, DATA, sig, Gost.CALG_GR3411));
            assertTrue(capi.verify(blob, new ByteArrayInputStream(DATA), 7, sig));
            assertTrue(capi.verify(blob, new ByteArrayInputStream(DATA), 7, sig, Gost.CALG_GR3411));
            assertTrue(capi.verifyHash(blob, hash, sig));
            assertTrue(capi.verifyHash(blob, hash, sig, Gost.CALG_GR3411));
            assertFalse(capi.verify(blob, changed, sig));
            assertFalse(capi.verifyHash(blob, capi.hash(changed), sig, Gost.CALG_GR3411));
        }
    }

    private static byte[] encrypt(Object h, byte[] data) throws CryptoException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first 1500 bytes go with final false and the rest with the final call. The first
        // call's output must hold at least 1500 bytes, or the write throws. The two outputs are
        // joined.
        out.write(capi.encrypt(h, Arrays.copyOf(data, 1500), false), 0, 1500);
        byte[] last = capi.encrypt(h, Arrays.copyOfRange(data, 1500, data.length));
        out.write(last, 0, last.length);
        return out.toByteArray();
    }

    @Test
    public void encryptAndDecrypt() throws Exception {
        MSCapiKey sender = newKey(), r1 = newKey(), r2 = newKey();
        byte[] data = new byte[3000];
        new java.util.Random(1).nextBytes(data);
        // Without a sender key two recipients are used; with the sender key, one.
        for (MSCapiKey from : new MSCapiKey[]{null, sender}) {
            MSCapiKey[] to = from == null ? new MSCapiKey[]{r1, r2} : new MSCapiKey[]{r1};
            Object[] blobs = new Object[to.length];
            for (int i = 0; i < to.length; i++) {
                blobs[i] = to[i].getPubkeyblob();
            }
            Object h = capi.initEncrypt(from, blobs, Gost.CALG_PRO_EXPORT);
            byte[] enc = encrypt(h, data), iv = capi.getIv(h);
            // The IV and session keys are read before releaseEncrypt. There is one session key per
            // recipient, in the order of the blobs.
            SessionKey[] sks = capi.getSessionKeys(h);
            capi.releaseEncrypt(h);
            assertEquals(to.length, sks.length);
            assertFalse(Arrays.equals(data, enc));
            // The public key in the key transport must be the sender's when one is given, and some
            // other key when the sender is null.
            byte[] senderKey = new KeyTransport(sks[0].getSessionKey()).getPublicKey();
            assertEquals(from != null, Arrays.equals(senderKey, PublicKeyBlob.parse(sender.getPubkeyblob()).publicKey));
            for (int i = 0; i < to.length; i++) {
                // Each recipient uses the shared IV and its own session key at the same index, and
                // gets all 3000 bytes back.
                Object d = capi.initDecrypt(to[i], PASS, iv, sks[i]);
                assertArrayEquals(data, capi.decrypt(d, enc));
                capi.releaseDecrypt(d);
            }
        }
    }

    @Test
    public void cmsAcrossOpenSSL() throws Exception {
        OpenSSL openssl = new OpenSSL();
        Key other = openssl.createKeyPair("openssl", PASS);
        // The OpenSSL key's exported public key is DER SubjectPublicKeyInfo, so it goes straight
        // into the certificate builder. Both keys get certificates before they sign.
        openssl.importX509(other, PASS, cert(SubjectPublicKeyInfo.getInstance(openssl.exportPubKey(other, PASS)), "openssl"));
        MSCapiKey key = newKey();
        capi.importX509(key, PASS, cert(key));
        // The signatures are detached (false), so DATA is passed to verify separately; each back
        // end must accept the other's.
        assertTrue(new PKCS7(capi).verify(DATA, new PKCS7(openssl).sign(other, PASS, DATA, false)));
        assertTrue(new PKCS7(openssl).verify(DATA, new PKCS7(capi).sign(key, PASS, DATA, false)));
    }

    @Test
    public void sessionKeyForAnotherRecipient() throws Exception {
        final MSCapiKey r1 = newKey(), r2 = newKey();
        Object h = capi.initEncrypt(null, new Object[]{r1.getPubkeyblob()}, Gost.CALG_PRO_EXPORT);
        final byte[] iv = capi.getIv(h);
        final SessionKey sk = capi.getSessionKeys(h)[0];
        capi.releaseEncrypt(h);
        // A session key made for r1 must not open under r2's private key.
        refused(() -> capi.initDecrypt(r2, PASS, iv, sk));
    }
}

/*
 * Models a public-key blob made of a fixed 16-byte header, then a DER SEQUENCE of two OIDs, then
 * the raw key bytes. Instances come from explicit key bytes, from the key and parameters in an
 * X.509 certificate or PKCS#10 request, or from parse, which checks and splits an existing blob.
 * serialize writes the fields in the order that parse reads them. keyLen is held in bits and must
 * match the byte length of publicKey for a written blob to parse back to the same key.
 */
package ru.bravanor.cryptoservice.mscapi;

import com.argos.asn1.ObjectIdentifier;
import com.argos.asn1.Quantum;
import com.argos.asn1.Sequence;

import java.io.ByteArrayOutputStream;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.utils.IOUtil;

public class PublicKeyBlob {
    private static final byte TYPE = 6;
    private static final byte VERSION = 0x20;
    private static final String MAGIC = "MAG1";
    private static final int KEY_ALG = Gost.CALG_GR3410EL;
    private static final String DEFAULT_OID_KEY_EXCH = Gost.OID_GostR3410_2001_CryptoPro_XchA_ParamSet;
    private static final String DEFAULT_OID_CP_PARAM = Gost.OID_GostR3411_94_CryptoProParamSet;
    public byte type;
    public byte version;
    public byte[] reserved = new byte[2];
    public int keyAlg;
    public String magic = null;
    /**
     * Key length in bits, not bytes: a 64-byte key gives 512.
     */
    public int keyLen;
    public String oid_key_exch = null;
    public String oid_cp_param = null;
    public byte[] publicKey = null;

    /**
     * Used only by parse, which fills every field from the input.
     */
    private PublicKeyBlob() {
    }

    /**
     * Stores pubKey by reference; a null pubKey throws NullPointerException when its length is
     * read.
     */
    public PublicKeyBlob(String keyExchOID, String cpParamOID, byte[] pubKey) {
        type = TYPE;
        version = VERSION;
        keyAlg = KEY_ALG;
        magic = MAGIC;
        keyLen = pubKey.length * 8;
        this.oid_key_exch = keyExchOID;
        this.oid_cp_param = cpParamOID;
        publicKey = pubKey;
    }

    /**
     * Same as the three-argument form, but with the default parameter-set OIDs from Gost.
     */
    public PublicKeyBlob(byte[] pubKey) {
        type = TYPE;
        version = VERSION;
        keyAlg = KEY_ALG;
        magic = MAGIC;
        keyLen = pubKey.length * 8;
        this.oid_key_exch = DEFAULT_OID_KEY_EXCH;
        this.oid_cp_param = DEFAULT_OID_CP_PARAM;
        publicKey = pubKey;
    }

    public PublicKeyBlob(com.argos.cipher.asn1ext.X509certificate cert)
            throws CryptoException {
        type = TYPE;
        version = VERSION;
        reserved[0] = 0;
        reserved[1] = 0;
        keyAlg = KEY_ALG;
        magic = MAGIC;
        keyLen = cert.getCertificateInfo().getPublicKey().length * 8;

        // Requires an algorithm OID plus a parameters element; fewer than two entries is rejected
        // with code 18.
        if (cert.getCertificateInfo().getPublicKeyIdentifiers().size() < 2) {
            throw new CryptoException(18, "public key identifiers");
        }

        Quantum params = cert.getCertificateInfo().getPublicKeyIdentifiers().getParameters();

        if (params != null) {
            // 48 is the DER tag of a SEQUENCE and 6 of an OBJECT IDENTIFIER; an element of any
            // other type leaves its OID field null.
            if (params.getType() == 48) {
                Sequence s = (Sequence) params;
                if (s.size() > 0) {
                    if (s.get(0).getType() == 6) {
                        oid_key_exch = ((ObjectIdentifier) s.get(0)).toPrintableString();
                    }
                }
                if (s.size() > 1) {
                    if (s.get(1).getType() == 6) {
                        oid_cp_param = ((ObjectIdentifier) s.get(1)).toPrintableString();
                    }
                }
            }
        }

        publicKey = cert.getCertificateInfo().getPublicKey();
    }

    /**
     * Reads the key bytes and parameter OIDs from the request's SubjectPublicKeyInfo, with the
     * same two-element check and the same tag rules as the certificate constructor.
     */
    public PublicKeyBlob(com.argos.cipher.asn1ext.PKCS10 p10) throws CryptoException {
        type = TYPE;
        version = VERSION;
        reserved[0] = 0;
        reserved[1] = 0;
        keyAlg = KEY_ALG;
        magic = MAGIC;

        com.argos.cipher.asn1ext.notions.SubjectPublicKeyInfo spki = p10.getCertificationRequestInfo()
                .getSubjectPublicKeyInfo();
        publicKey = spki.getPublicKey().getKey();
        keyLen = publicKey.length * 8;

        if (spki.getAlgorithmIdentifier().size() < 2) {
            throw new CryptoException(18, "public key identifiers");
        }
        com.argos.cipher.asn1ext.notions.AlgorithmIdentifier algorithmIdentifier = spki.getAlgorithmIdentifier();
        if (algorithmIdentifier.get(1).getType() == 48) {
            Sequence params = (Sequence) algorithmIdentifier.get(1);
            if (params.size() > 0) {
                if (params.get(0).getType() == 6) {
                    oid_key_exch = ((ObjectIdentifier) params.get(0)).toPrintableString();
                }
            }
            if (params.size() > 1) {
                if (params.get(1).getType() == 6) {
                    oid_cp_param = ((ObjectIdentifier) params.get(1)).toPrintableString();
                }
            }
        }

    }

    /**
     * A write or encoding failure, such as a missing OID, is thrown as IllegalArgumentException.
     */
    public byte[] serialize() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(new byte[]{type});
            os.write(new byte[]{version});
            os.write(reserved);
            os.write(IOUtil.getBytes(keyAlg));
            os.write(magic.getBytes());
            os.write(IOUtil.getBytes(keyLen));
            // The OID sequence sits between the 16-byte header and the key, so parse can find
            // where the key starts from that sequence's encoded length.
            os.write(packParameters().serialize());
            os.write(publicKey);
        } catch (Exception x) {
            throw new IllegalArgumentException(x.getMessage(), x);
        }
        return os.toByteArray();
    }

    private Sequence packParameters() {
        Sequence s = new Sequence();

        s.add(new ObjectIdentifier(oid_key_exch));
        s.add(new ObjectIdentifier(oid_cp_param));

        return s;
    }

    /**
     * Fails with code 19 for null input, input shorter than 36 bytes, an OID block that is not
     * exactly two OIDs, or a keyLen that does not fit in the remaining bytes.
     */
    public static PublicKeyBlob parse(byte[] blob) throws CryptoException {
        if (blob == null) {
            throw new CryptoException(19);
        }
        if (blob.length < 16 + 20) {
            throw new CryptoException(19);
        }

        PublicKeyBlob pkb = new PublicKeyBlob();
        pkb.type = blob[0];
        pkb.version = blob[1];
        pkb.reserved[0] = blob[2];
        pkb.reserved[1] = blob[3];
        // Header fields are read at fixed offsets, with keyAlg at 4, magic at 8 and keyLen at 12,
        // four bytes each; their values are not checked against the constants.
        pkb.keyAlg = IOUtil.getIntValue(blob, 4, 4);
        pkb.magic = IOUtil.getString(blob, 8, 4);
        pkb.keyLen = IOUtil.getIntValue(blob, 12, 4);

        int pkOffset = 16;
        try {
            // Decodes the DER sequence that starts right after the header.
            Sequence seq = new Sequence(blob, pkOffset);
            if (seq.size() != 2) {
                throw new CryptoException(19);
            }
            if (seq.get(0).getType() != 6) {
                throw new CryptoException(19);
            }
            pkb.oid_key_exch = seq.get(0).toPrintableString();

            if (seq.get(1).getType() != 6) {
                throw new CryptoException(19);
            }
            pkb.oid_cp_param = seq.get(1).toPrintableString();

            // The key starts right after the sequence, found from the length of its re-encoding;
            // for example, a 20-byte sequence puts the key at offset 36.
            pkOffset += seq.serialize().length;
        } catch (Exception x) {
            throw new CryptoException(19, x);
        }

        // keyLen/8 bytes must remain: with the key at offset 36 in a 100-byte blob, keyLen 512
        // needs 64 bytes and passes, while 520 needs 65 and fails. Bits beyond a whole byte are
        // dropped by integer division, and bytes after the key are ignored.
        if (pkb.keyLen < 0 || pkb.keyLen / 8 > blob.length - pkOffset) {
            throw new CryptoException(19);
        }

        pkb.publicKey = new byte[pkb.keyLen / 8];
        System.arraycopy(blob, pkOffset, pkb.publicKey, 0, pkb.publicKey.length);

        return pkb;
    }

}

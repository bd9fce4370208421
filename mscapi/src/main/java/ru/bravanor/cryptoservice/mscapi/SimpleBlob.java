/*
 * Models a simple key blob that holds an encrypted session key. Its layout is one byte each of
 * type and version, two reserved bytes, three four-byte ints, an 8-byte vector, a 32-byte
 * encrypted key and a 4-byte MAC, ending at offset 60, followed by a DER SEQUENCE whose first
 * element is an encryption OID. One constructor parses an existing blob and the other builds one
 * from parts; serialize writes the fields back in the same order.
 */
package ru.bravanor.cryptoservice.mscapi;

import com.argos.asn1.ObjectIdentifier;
import com.argos.asn1.Sequence;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import ru.bravanor.cryptoservice.utils.IOUtil;

public class SimpleBlob {
    private static final byte TYPE = 0x01;
    /**
     * Assigned to the byte field version; the constant fits in a byte, so it is written as a
     * single byte.
     */
    private static final int VERSION = 0x0020;
    private static final int SEANCE_VECTOR_LEN = 8;
    private static final int G28147_KEYLEN = 32;
    private static final int EXPORT_IMIT_SIZE = 4;
    private static final int MAGIC = 927617533;
    private static final int ENCRYPT_KEY_ALG_ID = Gost.CALG_G28147;

    public byte type;
    public byte version;
    public byte[] reserved = {0, 0};
    public int algId;
    public int magic;
    public int encryptKeyAlgId;
    public byte[] sv = new byte[SEANCE_VECTOR_LEN];
    public byte[] encryptedKey = new byte[G28147_KEYLEN];
    public byte[] macKey = new byte[EXPORT_IMIT_SIZE];
    public String encryptOID;

    public SimpleBlob(byte[] simpleBlob) {
        parse(simpleBlob);
    }

    /**
     * Stores the three arrays by reference without checking their lengths; both algorithm fields
     * get Gost.CALG_G28147.
     */
    public SimpleBlob(byte[] _sv, byte[] _encryptedKey, byte[] _macKey, String _encryptOID) {
        type = TYPE;
        version = VERSION;
        algId = ENCRYPT_KEY_ALG_ID;
        magic = MAGIC;
        encryptKeyAlgId = ENCRYPT_KEY_ALG_ID;
        sv = _sv;
        encryptedKey = _encryptedKey;
        macKey = _macKey;
        encryptOID = _encryptOID;
    }

    /**
     * No length check is made: where copyOfRange reads past the end it pads with zeros, and once a
     * start offset exceeds the array length it throws ArrayIndexOutOfBoundsException, as does
     * indexing an empty array.
     */
    private void parse(byte[] simpleBlob) {
        int offset = 0;

        type = simpleBlob[offset];
        ++offset;
        version = simpleBlob[offset];
        ++offset;
        reserved = Arrays.copyOfRange(simpleBlob, offset, offset + reserved.length);
        offset += reserved.length;
        algId = IOUtil.bytesToInt(Arrays.copyOfRange(simpleBlob, offset, offset + 4));
        offset += 4;

        magic = IOUtil.bytesToInt(Arrays.copyOfRange(simpleBlob, offset, offset + 4));
        offset += 4;

        encryptKeyAlgId = IOUtil.bytesToInt(Arrays.copyOfRange(simpleBlob, offset, offset + 4));
        offset += 4;

        sv = Arrays.copyOfRange(simpleBlob, offset, offset + SEANCE_VECTOR_LEN);
        offset += SEANCE_VECTOR_LEN;

        encryptedKey = Arrays.copyOfRange(simpleBlob, offset, offset + G28147_KEYLEN);
        offset += G28147_KEYLEN;

        macKey = Arrays.copyOfRange(simpleBlob, offset, offset + EXPORT_IMIT_SIZE);
        offset += EXPORT_IMIT_SIZE;

        try {
            // The OID sequence starts at offset 60. A failed decode sets encryptOID to an empty
            // string, while a sequence that is empty or does not begin with an OID leaves it null.
            Sequence seq = new Sequence(simpleBlob, offset);
            if (seq.size() > 0) {
                if (seq.get(0).getType() == 6) {
                    encryptOID = seq.get(0).toPrintableString();
                }
            }
        } catch (Exception x) {
            encryptOID = "";
        }
    }

    /**
     * A null field or a bad OID is thrown as IllegalArgumentException.
     */
    public byte[] serialize() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(new byte[]{type});
            os.write(new byte[]{version});
            os.write(reserved);
            os.write(IOUtil.getBytes(algId));
            os.write(IOUtil.getBytes(magic));
            os.write(IOUtil.getBytes(encryptKeyAlgId));
            os.write(sv);
            os.write(encryptedKey);
            os.write(macKey);

            // Only the encryption OID is written, so a parsed blob whose sequence held more
            // elements is re-serialized with just the first.
            Sequence s = new Sequence();
            s.add(new ObjectIdentifier(encryptOID));
            os.write(s.serialize());
        } catch (Exception x) {
            throw new IllegalArgumentException(x.getMessage(), x);
        }
        return os.toByteArray();
    }
}

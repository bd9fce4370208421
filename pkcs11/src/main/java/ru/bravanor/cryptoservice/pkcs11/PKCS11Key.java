/*
 * Holds a key's alias, certificate data and thumbprint in fields inherited from Key, plus a
 * cryptoARM flag that only changes how a public key is encoded. getSubjectPublicKeyInfo wraps raw
 * public key bytes into a serialized SubjectPublicKeyInfo whose algorithm OID comes from the given
 * CryptoService.
 */
package ru.bravanor.cryptoservice.pkcs11;

import com.argos.asn1.Asn1Exception;
import com.argos.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.argos.cipher.asn1ext.notions.SubjectPublicKeyInfo;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.CryptoService;
import ru.bravanor.cryptoservice.Key;

/**
 * У объекта ключа есть идентификтор, цепочка сертификатов (может быть пуста) и отпечаток сертификата.
 */
public class PKCS11Key extends Key {
  private boolean cryptoARM = false;

  public PKCS11Key(String alias, byte[] x509ctx, byte[] thumbprint) {
    this.alias = alias;
    this.x509ctx = x509ctx;
    this.thumbprint = thumbprint;
  }
  /**
   * Leaves both the certificate data and the thumbprint null.
   */
  public PKCS11Key(String alias) {
    this(alias, null, null);
  }

  public byte[] getSubjectPublicKeyInfo(byte pubkey[], CryptoService cs) throws CryptoException {
    try {
      // The cryptoARM flag picks the first parameter OID; the second is the same either way. A
      // serialization failure becomes a CryptoException with the Asn1Exception as its cause.
      AlgorithmIdentifier ai = new AlgorithmIdentifier(cs.getGostExportKeys_OID()
          , new String[]{cryptoARM ? "1.2.643.2.2.35.1" : "1.2.643.2.2.36.0", "1.2.643.2.2.30.1"});
      return new SubjectPublicKeyInfo(ai , pubkey).serialize();
    } catch (Asn1Exception e) {
      throw new CryptoException("Ошибка сериализвации пакета.", e);
    }
  }

  public boolean isCryptoARM() {
    return cryptoARM;
  }

  public void setCryptoARM(boolean cryptoARM) {
    this.cryptoARM = cryptoARM;
  }
}

/*
 * Holds the wrap OID, UKM and key value that CK_MECHANISM converts natively; key is
 * package-private, unlike the other two fields.
 */
package ru.bravanor.cryptoservice.pkcs11;

/**
 * Характеристики механизма заворачивания ключа.
 */
public class CK_GOSTR3410_KEY_WRAP_PARAMS {
  public byte[] wrapOID;
  public byte[] ukm;
  long key;

  public CK_GOSTR3410_KEY_WRAP_PARAMS(byte[] wrapOID, byte[] ukm, long key) {
    this.wrapOID = wrapOID;
    this.ukm = ukm;
    this.key = key;
  }
}

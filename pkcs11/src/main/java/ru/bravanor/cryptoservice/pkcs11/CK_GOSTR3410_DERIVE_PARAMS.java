/*
 * Carries the KDF code, public data and UKM bytes that CK_MECHANISM converts natively into derive
 * parameters.
 */
package ru.bravanor.cryptoservice.pkcs11;

/**
 * Характеристики алгоритма согласования ключа через открытый ключ.
 */
public class CK_GOSTR3410_DERIVE_PARAMS {
  public long kdf;
  public byte[] publicData;
  public byte[] ukm;

  public CK_GOSTR3410_DERIVE_PARAMS(long kdf, byte[] publicData, byte[] ukm) {
    this.kdf = kdf;
    this.publicData = publicData;
    this.ukm = ukm;
  }
}

/*
 * Adds GOST key-type (CKK_), attribute (CKA_), mechanism (CKM_) and key-derivation (CKD_) codes to
 * the JDK's PKCS#11 constants, so code using this interface sees both sets under one name.
 */
package ru.bravanor.cryptoservice.pkcs11;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public interface PKCS11ConstantsEx extends PKCS11Constants {
  public static final int CKK_GOST28147 = 0x32;

  public static final int CKK_GOSTR3410 = 0x30;

  public static final int CKK_GOSTR3411 = 0x31;

  public static final int CKA_GOSTR3410_PARAMS = 0x250;

  public static final int CKA_GOSTR3411_PARAMS = 0x251;

  public static final int CKA_GOST28147_PARAMS = 0x252;

  public static final int CKM_GOSTR3410_KEY_PAIR_GEN = 0x1200;

  public static final int CKM_GOSTR3410 = 0x1201;

  public static final int CKM_GOSTR3410_WITH_GOSTR3411 = 0x1202;

  /**
   * CK_MECHANISM.finalize switches on this code and CKM_GOSTR3410_DERIVE to choose which native
   * parameter release to call.
   */
  public static final int CKM_GOSTR3410_KEY_WRAP = 0x1203;

  public static final int CKM_GOSTR3410_DERIVE = 0x1204;

  public static final int CKM_GOSTR3411 = 0x1210;

  public static final int CKM_GOSTR3411_HMAC = 0x1211;

  public static final int CKM_GOST28147_KEY_GEN = 0x1220;

  public static final int CKM_GOST28147_ECB = 0x1221;

  public static final int CKM_GOST28147_CFB = 0x1222;

  public static final int CKM_GOST28147_MAC = 0x1223;

  public static final int CKM_GOST28147_KEY_WRAP = 0x1224;

  public static final int CKD_CPDIVERSIFY_KDF = 0x09;

}

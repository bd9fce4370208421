/*
 * Extends the JDK's PKCS#11 mechanism class so GOST derive and key-wrap parameter objects can be
 * used as mechanism parameters. Each typed constructor passes its parameter object to a native
 * method, and the byte array it returns becomes the mechanism parameter. finalize passes that same
 * parameter to the matching native release method, which it chooses by the mechanism code.
 */
package ru.bravanor.cryptoservice.pkcs11;

public class CK_MECHANISM extends sun.security.pkcs11.wrapper.CK_MECHANISM {
  public CK_MECHANISM(int mechanism) {
    super(mechanism);
  }

  public CK_MECHANISM(int mechanism, byte[] params) {
    super(mechanism, params);
  }

  public CK_MECHANISM(int mechanism, CK_GOSTR3410_DERIVE_PARAMS deriveParams) {
    super(mechanism, Get_CK_GOSTR3410_DERIVE_PARAMS(deriveParams));
  }

  public CK_MECHANISM(int mechanism, CK_GOSTR3410_KEY_WRAP_PARAMS wrapParams) {
    super(mechanism, Get_CK_GOSTR3410_KEY_WRAP(wrapParams));
  }

  private native static byte[] Get_CK_GOSTR3410_DERIVE_PARAMS(CK_GOSTR3410_DERIVE_PARAMS derive);

  private native static byte[] Get_CK_GOSTR3410_KEY_WRAP(CK_GOSTR3410_KEY_WRAP_PARAMS wrap);

  private native static void Release_CK_GOSTR3410_DERIVE_PARAMS(Object params);

  private native static void Release_CK_GOSTR3410_KEY_WRAP(Object params);

  @Override
  protected void finalize() throws Throwable {
    // Mechanisms other than these two have nothing released here, and super.finalize runs in every
    // case after the switch.
    switch ((int) this.mechanism) {
      case PKCS11ConstantsEx.CKM_GOSTR3410_DERIVE:
        Release_CK_GOSTR3410_DERIVE_PARAMS(pParameter);
        break;
      case PKCS11ConstantsEx.CKM_GOSTR3410_KEY_WRAP:
        if (pParameter instanceof byte[]) {
          byte[] p = (byte[]) pParameter;
          // освобождаются только параметры длиннее 8 байт
          if (p.length > 8)
          {
            Release_CK_GOSTR3410_KEY_WRAP(pParameter);
          }
        }
        break;
    }
    super.finalize();
  }
}

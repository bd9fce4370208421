/*
 * Holds shared numeric algorithm identifiers and dotted object-identifier strings as public
 * constants, with no behaviour of its own. The blob classes in this package read them:
 * PublicKeyBlob stamps CALG_GR3410EL as its key algorithm and falls back to the two parameter-set
 * OIDs when no others are given, while SimpleBlob writes CALG_G28147 into both of its algorithm
 * fields.
 */
package ru.bravanor.cryptoservice.mscapi;

public class Gost
{
	public static final int CALG_GR3411 = 32798;
	public static final int CALG_SIMPLE_EXPORT = 26144;
	public static final int CALG_PRO_EXPORT = 26143;
	public static final int CALG_PRO12_EXPORT = 26145;
	public static final int CALG_G28147 = 26142;
	public static final int CALG_GR3410 = 11806;
	public static final int CALG_GR3410EL = 11811;
	public static final int CALG_EPHEM = 43557;
	public static final int CALG_PR3410EL = 43556;
	
	/**
	 * Each OID is kept in dotted-decimal text, the form the blob classes pass to ObjectIdentifier
	 * when they encode one.
	 */
	public static final String OID_ENCRYPT = "1.2.643.2.2.19";
	public static final String OID_HASH = "1.2.643.2.2.9";
	public static final String OID_DH_EL = "1.2.643.2.2.98";
	public static final String OID_GostR3410_2001_CryptoPro_XchA_ParamSet = "1.2.643.2.2.36.0";
	public static final String OID_GostR3411_94_CryptoProParamSet = "1.2.643.2.2.30.1";
	public static final String OID_SIGN_ALG = "1.2.643.2.2.3";
	public static final String OID_AC_CLIENT = "1.2.643.2.2.34.6";
	public static final String OID_CHECK_CLIENT = "1.3.6.1.5.5.7.3.2";
	public static final String OID_MAIL_SIGN = "1.3.6.1.5.5.7.3.4";
	public static final String OID_POLICY_ID = "1.2.643.3.131.1038.0.3.3.1";
	public static final String OID_OWNER_KC1 = "1.2.643.100.113.1";
	public static final String OID_OWNER_KC2 = "1.2.643.100.113.2";
	public static final String OID_CA_KC1 = "1.2.643.100.114.1";
	public static final String OID_CA_KC2 = "1.2.643.100.114.2";
	public static final String OID_SUBJECT_SIGN_TOOL = "1.2.643.100.111";
	
	public static final String OID_GOST_28147_89 = "1.2.643.2.2.21";
}

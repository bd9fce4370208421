/*
 * Extends Key with data for a key reached either through a key container or through a Windows
 * certificate store, chosen by keyType, plus an optional raw public-key blob and the provider name
 * and type. Besides accessors, it turns a public-key blob into a DER SubjectPublicKeyInfo by
 * parsing it with PublicKeyBlob and wrapping the result with the service's export-key OID.
 */
package ru.bravanor.cryptoservice.mscapi;

import com.argos.asn1.Asn1Exception;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.CryptoService;
import ru.bravanor.cryptoservice.Key;

public class MSCapiKey extends Key
{

	/**
	 * Values for keyType; the alias-only and blob constructors pick KT_KEY_CONTAINER, the others
	 * take it from the caller.
	 */
	public static final int KT_KEY_CONTAINER = 1;
	public static final int KT_WINDOWS_STORE = 2;

	private byte[] pubkeyblob = null;
	private int keyType = 0;
	private String cspName = null;
	private int cspType = 0;

	/**
	 * alias, x509ctx and thumbprint are fields inherited from Key; every other constructor
	 * delegates here, and the blob constructor sets pubkeyblob afterwards.
	 */
	public MSCapiKey( String alias, byte[] x509ctx, byte[] thumbprint, int keyType )
	{
		this.alias = alias;
		this.keyType = keyType;
		this.x509ctx = x509ctx;
		this.thumbprint = thumbprint;
		this.pubkeyblob = null;
	}

	public MSCapiKey( String alias, byte[] pubKeyBlob )
	{
		this( alias, null, null, KT_KEY_CONTAINER );
		this.pubkeyblob = pubKeyBlob;
	}

	public MSCapiKey( String alias )
	{
		this( alias, null, null, KT_KEY_CONTAINER );
	}

	public MSCapiKey( byte[] x509ctx, byte[] thumbprint, int keyType )
	{
		this( null, x509ctx, thumbprint, keyType );
	}

	public byte[] getPubkeyblob()
	{
		return pubkeyblob;
	}

	public void setPubkeyblob( byte[] pubkeyblob )
	{
		this.pubkeyblob = pubkeyblob;
	}

	/**
	 * @return the keyType
	 */
	public int getKeyType()
	{
		return keyType;
	}

	/**
	 * @param keyType
	 *            the keyType to set
	 */
	public void setKeyType( int keyType )
	{
		this.keyType = keyType;
	}

	/**
	 * Works on the blob argument rather than this key's stored pubkeyblob. A malformed blob fails
	 * inside PublicKeyBlob.parse with that method's own CryptoException; only ASN.1 encoding
	 * errors are wrapped here, with code 46.
	 */
	public byte[] getSubjectPublicKeyInfo( byte[] blob, CryptoService cryptoService ) throws CryptoException
	{
		try
		{
			PublicKeyBlob pkb = PublicKeyBlob.parse( blob );
			// Parameters for the AlgorithmIdentifier: the key-exchange parameter-set OID first,
			// then the second parameter OID, in the same order as in the blob.
			Object[] encryptParameters = new Object[2]; // Sequence
			encryptParameters[0] = pkb.oid_key_exch;
			encryptParameters[1] = pkb.oid_cp_param;
			com.argos.cipher.asn1ext.notions.AlgorithmIdentifier algorithmIdentifier = new com.argos.cipher.asn1ext.notions.AlgorithmIdentifier( cryptoService.getGostExportKeys_OID(), encryptParameters );
			return new com.argos.cipher.asn1ext.notions.SubjectPublicKeyInfo( algorithmIdentifier, pkb.publicKey ).serialize();
		}
		catch ( Asn1Exception x )
		{
			throw new CryptoException( 46, x );
		}
	}

	/**
	 * @return the cspName
	 */
	public String getCspName()
	{
		return cspName;
	}

	/**
	 * @param cspName
	 *            the cspName to set
	 */
	public void setCspName( String cspName )
	{
		this.cspName = cspName;
	}

	/**
	 * @return the cspType
	 */
	public int getCspType()
	{
		return cspType;
	}

	/**
	 * @param cspType
	 *            the cspType to set
	 */
	public void setCspType( int cspType )
	{
		this.cspType = cspType;
	}

	/**
	 * Text that is not a decimal int, including null, leaves cspType at 0; for example "24" gives
	 * 24 and "x" gives 0.
	 */
	public void setCspType( String cspType )
	{
		this.cspType = 0;
		try
		{
			this.cspType = Integer.parseInt( cspType );
		}
		catch ( NumberFormatException x )
		{
		}
	}

}

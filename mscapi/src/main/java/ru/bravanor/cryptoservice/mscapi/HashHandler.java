package ru.bravanor.cryptoservice.mscapi;

/**
 * Holds a pair of native handles, a provider and a hash, as plain longs; zero in either means not
 * set.
 */
public class HashHandler
{
	private long hProv = 0;
	private long hHash = 0;


	public HashHandler( long hProv, long hHash )
	{
		this.hProv = hProv;
		this.hHash = hHash;
	}

	/**
	 * Both handles start at zero.
	 */
	public HashHandler()
	{
		this( 0, 0 );
	}

	/**
	 * @return the hProv
	 */
	public long getHProv()
	{
		return hProv;
	}

	/**
	 * @param hProv
	 *            the hProv to set
	 */
	public void setHProv( long hProv )
	{
		this.hProv = hProv;
	}

	/**
	 * @return the hHash
	 */
	public long getHHash()
	{
		return hHash;
	}

	/**
	 * @param hHash
	 *            the hHash to set
	 */
	public void setHHash( long hHash )
	{
		this.hHash = hHash;
	}

}

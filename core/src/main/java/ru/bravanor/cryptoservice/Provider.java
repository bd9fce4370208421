package ru.bravanor.cryptoservice;

/**
 * A crypto service provider: its type and name.
 */
public class Provider {
	/**
	 * These fields are public and mutable; nothing here checks the type number.
	 */
	public int type;
	public String name;

	public Provider(int type, String name) {
		this.type = type;
		this.name = name;
	}
}

/*
 * Holds raw key material as a byte array under an alias and builds an ASN.1 SubjectPublicKeyInfo
 * structure from raw public key bytes.
 */
package ru.bravanor.cryptoservice.openssl;

import com.argos.asn1.Asn1Exception;
import com.argos.cipher.asn1ext.notions.SubjectPublicKeyInfo;

import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.CryptoService;
import ru.bravanor.cryptoservice.Key;

public class OpenSSLKey extends Key {
	private byte[] keyMaterial;

	public OpenSSLKey() {
	}

	public OpenSSLKey(String alias, byte[] keyMaterial) {
		this.alias = alias;
		this.keyMaterial = keyMaterial;
	}

	/**
	 * Получить хранилище данных ключа
	 */
	public byte[] getKeyMaterial() {
		// Returns the stored array itself, not a copy, so a caller's changes to it reach this key.
		return keyMaterial;
	}

	/**
	 * Сохранить хранилище данных ключа
	 */
	public void setKeyMaterial(byte[] keyMaterial) {
		this.keyMaterial = keyMaterial;
	}

	/**
	 * Вернуть блоб публичного ключа без изменений
	 *
	 * @param pubkeyblob
	 *            блоб публичного ключа
	 * @return тот же блоб публичного ключа
	 */
	@Override
	public byte[] getSubjectPublicKeyInfo(byte[] pubkeyblob, CryptoService cryptoService) throws CryptoException {

		return pubkeyblob;
	}

	/**
	 * Wraps the raw key bytes in a SubjectPublicKeyInfo with a fixed algorithm identifier and two
	 * parameter identifiers, then serializes it; an Asn1Exception from encoding becomes a
	 * CryptoException with code 47.
	 */
	public byte[] createSubjectPublicKeyInfo(byte[] publickey) throws CryptoException {
		try {
			SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo();
			spki.setSubjectPublicKeyInfo("1.2.643.2.2.19", new String[]{"1.2.643.2.2.36.0", "1.2.643.2.2.30.1"}, publickey);
			return spki.serialize();
		} catch (Asn1Exception x) {
			throw new CryptoException(47, x);
		}
	}
}

package ru.bravanor.cryptoservice;

/**
 * State of a decryption; the back ends keep their own context in subclasses.
 */
public abstract class DecryptHandler {
}

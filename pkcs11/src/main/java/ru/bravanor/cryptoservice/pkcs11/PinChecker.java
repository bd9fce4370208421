/*
 * Declares PIN checks against a session, an optional stored PIN, and queries for session lock and
 * final attempt; isStorePin is overloaded as both getter and setter.
 */
package ru.bravanor.cryptoservice.pkcs11;

public interface PinChecker {

  long check(long hSession, char[] pin);

  boolean isStorePin();
  void isStorePin(boolean store);
  void setPin(char[] pin);
  char[] getPin();

  boolean isFinalAttempt(long hSession);
  boolean isLocked(long hSession);
}

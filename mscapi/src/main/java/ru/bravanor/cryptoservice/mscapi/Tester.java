/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package ru.bravanor.cryptoservice.mscapi;

public class Tester {
}

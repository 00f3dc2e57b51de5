/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.obnonor.notes.provider;

public class ProviderContract {
}

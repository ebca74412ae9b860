/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package org.bradetia.lang;

public class KeyValue {
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.torlavia.barcode.collection;

public class IncidenciaCollection {
}

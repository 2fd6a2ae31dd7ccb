/*
 * Declares a public class with no fields, constructors beyond the default, or methods.
 */
package com.mellavel.geolocation.w3;

public class PositionError {
}

/*
 * Declares an empty class with no fields or methods.
 */
package com.calbetor.client.phone.utils;

public class ParsePalceJson {
}

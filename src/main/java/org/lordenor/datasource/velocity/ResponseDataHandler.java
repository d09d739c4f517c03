/*
 * Declares an empty public class with no fields or methods.
 */
package org.lordenor.datasource.velocity;

public class ResponseDataHandler {
}

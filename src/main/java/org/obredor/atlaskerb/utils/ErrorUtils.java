/*
 * Puts the code before the message: E1 and boom give [E1] boom.
 */
package org.obredor.atlaskerb.utils;

public final class ErrorUtils {
  public static String createErrorMessage(String code, String message) {
    return "[" + code + "] " + message;
  }
}

/*
 * Gives the plug-in's key as one fixed string.
 */
package org.obredor.atlaskerb;

public final class PluginKey {
  public static String getPluginKey() {
    return "org.obredor.atlaskerb";
  }
}

/*
 * Contract for a connector that copies user avatars from an external directory into the host's
 * home directory.
 */
package org.obredor.atlaskerb.connector.api;

import java.nio.file.Path;
import java.util.Map;

import org.obredor.atlaskerb.hostapp.HostApp;

public interface ConnectorAPI {
  void setAvatars(Map<String, String> nameToExternalId, Path homeDirectory, long directoryId, HostApp hostApp)
      throws InterruptedException;
}

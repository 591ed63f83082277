/*
 * Links each directory kind to its behaviour: whether avatars can be fetched and which API client
 * serves the directory.
 */
package org.obredor.atlaskerb.connector;

import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.azure.*;
import org.obredor.atlaskerb.connector.model.Directory;

public enum ConnectorType {
  AZURE;

  public boolean supportsAvatars() {
    return this == AZURE;
  }

  public ConnectorAPI getConnectorApi(Directory directory) {
    return new AzureConnectorAPI((AzureDirectory) directory);
  }
}

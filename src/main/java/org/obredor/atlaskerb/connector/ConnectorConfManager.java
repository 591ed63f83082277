/*
 * Keeps connector directories as a JSON array in connector-directories.json in the host home
 * directory. getDirectories parses the file again on every call. saveOrEdit reads that list, swaps
 * in the given directory and writes the whole array back. The kind map ties each stored kind to
 * the ConnectorType that can call that directory.
 */
package org.obredor.atlaskerb.connector;

import java.io.File;
import java.util.*;

import javax.inject.Inject;

import org.obredor.atlaskerb.connector.azure.AzureDirectory;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

@Component
public class ConnectorConfManager {
  private final File file;
  private final JsonWrapper jsonWrapper;

  @Inject
  public ConnectorConfManager(HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
    this.file = new File(hostAppFactory.getInstance().getHomeDirectory(), "connector-directories.json");
    this.jsonWrapper = jsonWrapper;
  }

  public List<Directory> getDirectories() {
    // A missing file means no directories yet; either way the caller gets a fresh mutable list.
    return file.exists() ? new ArrayList<>(Arrays.asList(jsonWrapper.read(file.toURI(), Directory[].class))) : new ArrayList<>();
  }

  public Map<String, ConnectorType> getConnectorTypes() {
    return Map.of(AzureDirectory.KIND, ConnectorType.AZURE);
  }

  public Directory saveOrEdit(Directory directory) {
    var directories = getDirectories();
    directories.replaceAll(d -> d.getId() == directory.getId() ? directory : d);
    jsonWrapper.write(file, directories.toArray(new Directory[0]));
    return directory;
  }
}

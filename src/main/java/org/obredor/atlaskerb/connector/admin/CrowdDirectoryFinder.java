/*
 * Looks up a host directory by numeric id through the host's directory manager and turns a
 * not-found error into null, so callers must check for null.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;

import org.obredor.atlaskerb.hostapp.HostApp;

public class CrowdDirectoryFinder {
  private final HostApp hostApp;

  public CrowdDirectoryFinder(HostApp hostApp) {
    this.hostApp = hostApp;
  }

  public Directory findDirectory(long id) {
    try {
      return hostApp.getDirectoryManager().findDirectoryById(id);
    } catch (DirectoryNotFoundException e) {
      return null;
    }
  }
}

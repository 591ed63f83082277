/*
 * Builds one HostApp from the host's imported application properties and directory manager, so
 * every component that asks this factory shares that instance.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class HostAppFactory {
  private final HostApp hostApp;

  @Inject
  public HostAppFactory(@ComponentImport ApplicationProperties applicationProperties,
      @ComponentImport DirectoryManager directoryManager) {
    this.hostApp = new HostApp(applicationProperties, directoryManager);
  }

  public HostApp getInstance() {
    return hostApp;
  }
}

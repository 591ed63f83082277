// Stand-in for SAL; Jira's settings are system properties.
package com.atlassian.sal.api;

import java.io.File;

public class ApplicationProperties {
  private final File homeDirectory;

  public ApplicationProperties(File homeDirectory) {
    this.homeDirectory = homeDirectory;
  }

  public File getHomeDirectory() {
    return homeDirectory;
  }

  public String getVersion() {
    // A fixed version unless jira.version is set.
    return System.getProperty("jira.version", "9.12.0");
  }

  public String getPropertyValue(String key) {
    return System.getProperty(key);
  }
}

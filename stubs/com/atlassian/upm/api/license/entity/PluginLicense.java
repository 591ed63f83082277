// Stand-in for UPM.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
  boolean isValid();
}

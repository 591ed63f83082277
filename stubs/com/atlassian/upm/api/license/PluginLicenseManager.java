// Stand-in for Jira's licence manager (UPM): it always refuses.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Optional;

public class PluginLicenseManager {
  public Optional<PluginLicense> getLicense() {
    return Optional.empty();
  }
}

// Stand-in for Crowd.
package com.atlassian.crowd.embedded.api;

public class User {
  /**
   * Neither field is ever set, so both getters return null in this stub, unlike Crowd, where each
   * user has a name.
   */
  private String name;
  private String externalId;

  public String getName() {
    return name;
  }

  public String getExternalId() {
    return externalId;
  }
}

// Stand-in for Crowd.
package com.atlassian.crowd.embedded.api;

import java.util.*;

/**
 * Crowd's Directory has no such user list.
 */
public class Directory {
  private long id;
  private boolean active;
  private List<User> users = new ArrayList<>();

  public Long getId() {
    return id;
  }

  public boolean isActive() {
    return active;
  }

  public List<User> getUsers() {
    return users;
  }
}

// Stand-in for Crowd.
package com.atlassian.crowd.search.query.entity.restriction;

public enum NullRestrictionImpl {
  INSTANCE
}

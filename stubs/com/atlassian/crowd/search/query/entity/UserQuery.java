// Stand-in for Crowd.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;

public record UserQuery<T>(Class<T> returnType, NullRestrictionImpl restriction, int startIndex, int maxResults) {
}

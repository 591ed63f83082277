// Stand-in for Crowd.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.*;
import com.atlassian.crowd.search.query.entity.UserQuery;

import java.util.List;
import java.util.stream.Collectors;

public class DirectoryManager {
  private final List<Directory> directories;

  public DirectoryManager(List<Directory> directories) {
    this.directories = directories;
  }

  public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
    return directories.stream().filter(d -> d.getId() == directoryId).findFirst()
        .orElseThrow(DirectoryNotFoundException::new);
  }

  public <T> List<T> searchUsers(long directoryId, UserQuery<T> query)
      throws DirectoryNotFoundException, OperationFailedException {
    // Unlike Crowd, String.class fails the cast instead of giving names, and maxResults -1 throws.
    return findDirectoryById(directoryId).getUsers().stream().skip(query.startIndex())
        .limit(query.maxResults()).map(query.returnType()::cast).collect(Collectors.toList());
  }
}

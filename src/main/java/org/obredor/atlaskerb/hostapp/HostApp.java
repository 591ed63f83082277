/*
 * Wraps the host's application properties and directory manager for the rest of the plug-in:
 * read-only mode, home directory, major version, directory access, and session and cookie clean-up
 * at logout.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.kantegasso.servlet.http.*;

import java.io.File;
import java.util.*;

import javax.servlet.http.*;

public class HostApp {
  public static final String IDP_SESSION_DATA_COOKIE = "ksso.idp.session";
  private final ApplicationProperties applicationProperties;
  private final DirectoryManager directoryManager;

  HostApp(ApplicationProperties applicationProperties, DirectoryManager directoryManager) {
    this.applicationProperties = applicationProperties;
    this.directoryManager = directoryManager;
  }

  public DirectoryManager getDirectoryManager() {
    return directoryManager;
  }

  /**
   * Fills the caller's map; when two users share a name, the later user's external id overwrites
   * the earlier one.
   */
  public void mapNameToExternalId(List<User> users, Map<String, String> nameToExternalId) {
    users.forEach(user -> nameToExternalId.put(user.getName(), user.getExternalId()));
  }

  public boolean isProductInReadOnlyMode() {
    return Boolean.parseBoolean(applicationProperties.getPropertyValue("jira.readonly"));
  }

  public File getHomeDirectory() {
    return applicationProperties.getHomeDirectory();
  }

  public boolean shouldUseLegacyLoginExperience() {
    // Only the part before the first dot counts: a version starting 8. gives 8, which is below 9,
    // so the legacy experience applies; 10.0 gives 10 and it does not.
    return Integer.parseInt(applicationProperties.getVersion().split("\\.")[0]) < 9;
  }

  public void invalidateSession(HttpServletResponseFacade resp, HttpServletRequestFacade req) {
    // getSession(false) does not create a session just to end it; with no session, nothing
    // happens.
    Optional.ofNullable(req.getSession(false)).ifPresent(HttpSession::invalidate);
  }

  public void deleteIdpSessionDataCookie(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
    var cookie = new Cookie(IDP_SESSION_DATA_COOKIE, "");
    // Max-age 0 tells the browser to drop the cookie; the path is the context path plus a slash,
    // for example /jira/.
    cookie.setPath(req.getContextPath() + "/");
    cookie.setMaxAge(0);
    resp.addCookie(cookie);
  }
}

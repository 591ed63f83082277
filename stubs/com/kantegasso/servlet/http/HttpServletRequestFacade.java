// Stand-in for the maker's servlet library.
package com.kantegasso.servlet.http;

import javax.servlet.http.*;

public class HttpServletRequestFacade extends HttpServletRequestWrapper {
  public HttpServletRequestFacade(HttpServletRequest request) {
    super(request);
  }

  public HttpSessionFacade getSessionKsso(boolean create) {
    var session = getSession(create);
    return session == null ? null : new HttpSessionFacade(session);
  }
}

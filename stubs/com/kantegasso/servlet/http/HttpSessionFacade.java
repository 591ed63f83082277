// Stand-in for the maker's servlet library.
package com.kantegasso.servlet.http;

import javax.servlet.http.HttpSession;

public record HttpSessionFacade(HttpSession session) {
  public Object getAttribute(String name) {
    return session.getAttribute(name);
  }
}

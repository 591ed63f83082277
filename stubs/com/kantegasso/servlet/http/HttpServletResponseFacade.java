// Stand-in for the maker's servlet library.
package com.kantegasso.servlet.http;

import javax.servlet.http.*;

public class HttpServletResponseFacade extends HttpServletResponseWrapper {
  public HttpServletResponseFacade(HttpServletResponse response) {
    super(response);
  }
}

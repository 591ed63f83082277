// Stand-in for the maker's servlet library.
package com.kantegasso.servlet;

import com.kantegasso.servlet.http.*;

import java.io.IOException;

import javax.servlet.*;

public record FilterChainFacade(FilterChain chain) {
  public void doFilterKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    try {
      chain.doFilter(req, resp);
    } catch (ServletException e) {
      throw new IOException(e);
    }
  }
}

// Stand-in for the maker's servlet library.
package com.kantegasso.servlet;

import com.kantegasso.servlet.http.*;

import java.io.IOException;

import javax.servlet.*;
import javax.servlet.http.*;

public abstract class FilterFacade implements Filter {
  public abstract void initKssoFilter(FilterConfigFacade filterConfig);

  public abstract void doFilterKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain)
      throws IOException;

  @Override
  public void init(FilterConfig filterConfig) {
    initKssoFilter(new FilterConfigFacade(filterConfig));
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException {
    doFilterKsso(new HttpServletRequestFacade((HttpServletRequest) req),
        new HttpServletResponseFacade((HttpServletResponse) resp), new FilterChainFacade(chain));
  }
}

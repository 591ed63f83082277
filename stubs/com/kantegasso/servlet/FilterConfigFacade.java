// Stand-in for the maker's servlet library.
package com.kantegasso.servlet;

import javax.servlet.FilterConfig;

public record FilterConfigFacade(FilterConfig filterConfig) {
}

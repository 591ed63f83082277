package org.obredor.atlaskerb.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public final class HttpUrlUtils {
  public static String getRequestBaseUrl(HttpServletRequest req) {
    String url = req.getRequestURL().toString();
    // Cuts the request URI off the full request URL and adds the context path, so scheme and host
    // are kept and, under context /jira, /jira follows them.
    return url.substring(0, url.length() - req.getRequestURI().length()) + req.getContextPath();
  }

  public static String encode(String value) {
    // Form encoding: a space becomes +.
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}

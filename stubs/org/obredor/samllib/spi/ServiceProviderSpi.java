// Stand-in for the maker's SAML library.
package org.obredor.samllib.spi;

import com.kantegasso.servlet.http.*;

public interface ServiceProviderSpi {
  String getEntityId(HttpServletRequestFacade req);

  String getIdpSingleLogoutServiceUrl();

  void logoutLocally(HttpServletRequestFacade req, HttpServletResponseFacade resp);

  String getLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade resp);
}

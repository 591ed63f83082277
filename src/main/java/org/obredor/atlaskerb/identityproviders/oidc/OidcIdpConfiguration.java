/*
 * OIDC provider settings: the issuer, used to find the discovery document, and the client id sent
 * at logout.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

public class OidcIdpConfiguration extends IdpConfiguration {
  private String issuer;
  private String clientId;

  @Override
  public boolean isOidc() {
    return true;
  }

  public String getIssuer() {
    return issuer;
  }

  public String getClientId() {
    return clientId;
  }
}

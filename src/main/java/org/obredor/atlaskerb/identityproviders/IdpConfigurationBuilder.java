/*
 * Gives metadata code a narrow setter view of a SAML provider; of returns the same object, so each
 * setter changes that configuration in place and build hands it back.
 */
package org.obredor.atlaskerb.identityproviders;

import java.util.List;

import org.obredor.atlaskerb.saml.SamlIdpConfiguration;

public class IdpConfigurationBuilder {
  public static Saml of(SamlIdpConfiguration idp) {
    return idp;
  }

  // What metadata sets on a SAML provider.
  public interface Saml {
    void setIdpUrl(String idpUrl);

    void setUsePostBinding(boolean usePostBinding);

    void setIdpSingleLogoutServiceURL(String idpSingleLogoutServiceURL);

    void setSigningCerts(List<byte[]> signingCerts);

    SamlIdpConfiguration build();
  }
}

/*
 * Builds the URL that sends a user to the OIDC provider's logout, or straight back when the
 * provider has none.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import static org.obredor.atlaskerb.utils.HttpUrlUtils.encode;

import com.atlassian.sal.api.ApplicationProperties;

import org.obredor.atlaskerb.hostapp.HostApp;

public final class InitiateOidcLogout {
  public static String run(OidcIdpConfiguration oidcConf, ApplicationProperties applicationProperties,
      OidcLibWrapper oidcLibWrapper, HostApp hostApp, String idToken, String returnUrl) {
    // With endpoint E this gives E?id_token_hint=tok&post_logout_redirect_uri=R&client_id=jira; it
    // uses & when E already has a query and leaves out the hint when idToken is null.
    return oidcLibWrapper.getEndSessionEndpoint(oidcConf).map(endpoint -> endpoint + (endpoint.contains("?") ? "&" : "?")
        + (idToken == null ? "" : "id_token_hint=" + encode(idToken) + "&") + "post_logout_redirect_uri="
        + encode(returnUrl) + "&client_id=" + encode(oidcConf.getClientId())).orElse(returnUrl);
  }
}

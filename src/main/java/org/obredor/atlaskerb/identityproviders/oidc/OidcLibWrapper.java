/*
 * Reads the provider's OpenID discovery document again on every call, with no caching, to find its
 * end-session endpoint.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import java.net.URI;
import java.util.*;

import org.obredor.atlaskerb.utils.JsonWrapper;

public class OidcLibWrapper {
  private final JsonWrapper jsonWrapper;

  public OidcLibWrapper(JsonWrapper jsonWrapper) {
    this.jsonWrapper = jsonWrapper;
  }

  public Optional<String> getEndSessionEndpoint(OidcIdpConfiguration oidcConf) {
    // Only one trailing slash is removed, so issuers X/ and X both give
    // X/.well-known/openid-configuration.
    var discovery = URI.create(oidcConf.getIssuer().replaceAll("/$", "") + "/.well-known/openid-configuration");
    return Optional.ofNullable((String) jsonWrapper.read(discovery, Map.class).get("end_session_endpoint"));
  }
}

/*
 * Creates a new OidcLibWrapper on each call, bound to the JSON reader it is given.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

@Component
public class OidcFactory {
  public OidcLibWrapper createOidcLibWrapper(JsonWrapper jsonWrapper) {
    return new OidcLibWrapper(jsonWrapper);
  }
}

/*
 * Base type of stored identity providers: the JSON property "kind" picks SamlIdpConfiguration for
 * "saml" or OidcIdpConfiguration for "oidc". Subclasses override isSaml or isOidc so callers can
 * branch without instanceof; both default to false.
 */
package org.obredor.atlaskerb.identityproviders;

import com.fasterxml.jackson.annotation.*;

import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({@JsonSubTypes.Type(value = SamlIdpConfiguration.class, name = "saml"),
    @JsonSubTypes.Type(value = OidcIdpConfiguration.class, name = "oidc")})
public abstract class IdpConfiguration {
  private String id;
  private String name;
  private boolean active;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isSaml() {
    return false;
  }

  public boolean isOidc() {
    return false;
  }
}

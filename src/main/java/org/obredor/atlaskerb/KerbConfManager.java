/*
 * Supplies fixed English labels for the login page: the SAML username placeholder, the Next
 * button, the username field and the provider list title.
 */
package org.obredor.atlaskerb;

import org.springframework.stereotype.Component;

@Component
public class KerbConfManager {
  public String getSamlLoginUsernamePlaceholder() {
    return "name@example.com";
  }

  public String getNextButtonText() {
    return "Next";
  }

  public String getUsernameFieldText() {
    return "Username";
  }

  public String getIdpListTitleText() {
    return "Log in with";
  }
}

/*
 * Holds one SingleLogoutAppHelper per factory and gives the same instance to every caller.
 */
package org.obredor.atlaskerb.saml.logout;

import org.springframework.stereotype.Component;

@Component
public class SingleLogoutAppHelperFactory {
    private final SingleLogoutAppHelper singleLogoutAppHelper = new SingleLogoutAppHelper();

    public SingleLogoutAppHelper getInstance() {
        return singleLogoutAppHelper;
    }
}

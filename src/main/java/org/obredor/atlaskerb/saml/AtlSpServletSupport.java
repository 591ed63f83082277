/*
 * Serves the SAML servlets per request. It takes the provider id from the request path, finds that
 * provider's stored configuration, and builds a ServiceProviderSpi that ties the SAML library to
 * the host's logout steps. Provider lookups read the store again on every call. The helpers come
 * from their factories once, at construction.
 */
package org.obredor.atlaskerb.saml;

import com.kantegasso.servlet.http.*;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;

import org.obredor.atlaskerb.hostapp.*;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.logout.*;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.springframework.stereotype.Component;

@Component
public class AtlSpServletSupport {
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final SingleLogoutAppHelper logoutAppHelper;

    @Inject
    public AtlSpServletSupport(IdpConfManager idpConfManager, HostAppFactory hostAppFactory,
            SingleLogoutAppHelperFactory singleLogoutAppHelperFactory) {
        this.idpConfManager = idpConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
    }

    public static Optional<String> getSpId(HttpServletRequestFacade req, String prefix, String postfix) {
        // Works on the path after the context path: with prefix /sp/ and postfix /logout,
        // /jira/sp/s1/logout under context /jira gives s1.
        String path = req.getRequestURI().substring(req.getContextPath().length());
        // The length test rejects an empty id: /sp//logout has 11 characters, which is not more
        // than 4 plus 7.
        return path.startsWith(prefix) && path.endsWith(postfix) && path.length() > prefix.length() + postfix.length()
                ? Optional.of(path.substring(prefix.length(), path.length() - postfix.length())) : Optional.empty();
    }

    public Optional<IdpConfiguration> getIdpConfig(String id) {
        // The first provider with an equal id wins.
        return idpConfManager.getIdentityProviders().stream().filter(idp -> idp.getId().equals(id)).findFirst();
    }

    public Optional<ServiceProviderSpi> getServiceProviderSpi(String id) {
        // Only SAML providers get an SPI; an OIDC or unknown id gives an empty result.
        return getIdpConfig(id).filter(IdpConfiguration::isSaml).map(idp -> new ServiceProviderSpi() {
            public String getEntityId(HttpServletRequestFacade req) {
                // The entity id is the request's scheme, host and context path.
                return HttpUrlUtils.getRequestBaseUrl(req);
            }

            public String getIdpSingleLogoutServiceUrl() {
                return ((SamlIdpConfiguration) idp).getIdpSingleLogoutServiceURL();
            }

            public void logoutLocally(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
                hostApp.invalidateSession(resp, req);
                hostApp.deleteIdpSessionDataCookie(req, resp);
            }

            public String getLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
                // Appends the helper's path to the entity id, so under context /jira the user
                // lands on /jira/login.jsp.
                return getEntityId(req)
                        + logoutAppHelper.getDefaultLogoutReturnUrl(req, resp, SingleLogoutAppHelper.Protocol.SAML);
            }
        });
    }

    public void renderNotFound(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.sendError(404);
    }
}

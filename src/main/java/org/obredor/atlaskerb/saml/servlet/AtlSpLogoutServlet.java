/*
 * Handles service-provider logout at URLs built from PATH_PREFIX, an SP id and PATH_POSTFIX. GET
 * resolves the id to an identity-provider configuration and branches to an OIDC or a SAML
 * single-logout flow. POST first checks that a ServiceProviderSpi exists for the id and only then
 * delegates to the SpLogoutServlet superclass. Unknown ids render the not-found page in both
 * methods. Collaborators are resolved once in the constructor and shared across requests.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;
import com.kantegasso.servlet.http.HttpSessionFacade;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogout;
import org.obredor.atlaskerb.identityproviders.oidc.OidcFactory;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.saml.AtlSpServletSupport;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelper;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelperFactory;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.samllib.SpLogoutServlet;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class AtlSpLogoutServlet extends SpLogoutServlet {

    private final static Logger log = LoggerFactory.getLogger(AtlSpLogoutServlet.class);

    /**
     * Both constants are passed with the request to AtlSpServletSupport.getSpId in every lookup,
     * so GET and POST read the id from the same URL layout.
     */
    private final static String PATH_POSTFIX = "/logout";
    private final static String PATH_PREFIX = "/plugins/servlet/no.obredor.saml/sp/";

    /**
     * Query parameter that carries "init" for a user-started SAML logout, or "idp_slo_done" when
     * the browser comes back from the OIDC provider.
     */
    private static final String PARAM_ACTION="action";

    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final AtlSpServletSupport atlSpServletSupport;
    private final SingleLogoutAppHelper logoutAppHelper;
    private final OidcLibWrapper oidcLibWrapper;

    @Inject
    public AtlSpLogoutServlet(
            @ComponentImport ApplicationProperties applicationProperties,
            HostAppFactory hostAppFactory,
            AtlSpServletSupport atlSpServletSupport,
            SingleLogoutAppHelperFactory singleLogoutAppHelperFactory,
            JsonWrapper jsonWrapper, OidcFactory oidcFactory) {
        this.applicationProperties = applicationProperties;
        this.hostApp = hostAppFactory.getInstance();
        this.atlSpServletSupport = atlSpServletSupport;
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.oidcLibWrapper = oidcFactory.createOidcLibWrapper(jsonWrapper);
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The result is empty both when no id can be read from the path and when the id has no
        // configuration; either case leads to not-found.
        Optional<IdpConfiguration> maybeIdpConfig = AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getIdpConfig);

        if (!maybeIdpConfig.isPresent()) {
            atlSpServletSupport.renderNotFound(req, resp);
        } else {
            IdpConfiguration idpConfig = maybeIdpConfig.get();

            if (idpConfig.isOidc()) {
                performOidcSingleLogout(req, resp, (OidcIdpConfiguration) idpConfig);
            } else if (idpConfig.isSaml()) {
                performSamlSingleLogout(req, resp);
            } else {
                // A configuration that is neither OIDC nor SAML aborts the request with an
                // unchecked exception instead of rendering a page.
                throw new RuntimeException("Does not recognize the identity provider type.");
            }
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A POST for an id without a ServiceProviderSpi gets the not-found page and never reaches
        // the superclass.
        if (!checkExists(req)) {
            atlSpServletSupport.renderNotFound(req, resp);
        } else {
            super.doPostKsso(req, resp);
        }
    }

    /**
     * Returns null rather than an empty Optional, which is the value checkExists tests for.
     */
    protected ServiceProviderSpi getServiceProviderSpi(HttpServletRequestFacade req) {
        return AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getServiceProviderSpi)
                .orElse(null);
    }

    private boolean checkExists(HttpServletRequestFacade req) {
        return getServiceProviderSpi(req) != null;
    }

    private void performOidcSingleLogout(HttpServletRequestFacade req, HttpServletResponseFacade resp, OidcIdpConfiguration oidcConf) throws IOException {
        // if there is a valid session, get IdToken, invalidate the session and delete the idp session cookie;
        // unless coming back from the OIDC OP, redirect there to initiate the OIDC logout,
        // otherwise redirect to the default logout return url.
        HttpSessionFacade session = req.getSessionKsso(false);
        String IDP_SLO_DONE = "idp_slo_done";


        if (session == null) {
            log.warn("Session is null, unable to invalidate session during OIDC logout");
        } else {
            // The ID token is read before the session is invalidated on the next line, so it can
            // still be handed to the OIDC logout.
            String idTokenSessionFromSession = (String) session.getAttribute("ksso.oidc.idtoken");
            hostApp.invalidateSession(resp, req);
            hostApp.deleteIdpSessionDataCookie(req, resp);

            String action = req.getParameter(PARAM_ACTION);
            // First visit: redirect to the provider with a return URL of the request URL plus
            // "?action=idp_slo_done", for example ".../sp/abc/logout?action=idp_slo_done".
            // getRequestURL excludes the query string, so no other parameters are carried over.
            // That marked return is the second phase and falls through.
            if (!IDP_SLO_DONE.equals(action)) {
                // 1st phase, initiate OIDC logout
                resp.sendRedirect(InitiateOidcLogout.run(
                        oidcConf,
                        applicationProperties,
                        oidcLibWrapper,
                        hostApp,
                        idTokenSessionFromSession, req.getRequestURL().toString() + "?" + PARAM_ACTION + "=" + IDP_SLO_DONE));
                // Returns so that the default-return redirect below is not sent after this one.
                return;
            } // else 2nd phase, redirect to the default logout return url

        }

        // Reached when there is no session or on the second phase; the app's default OIDC logout
        // path is appended to the request's base URL.
        final String defaultReturnUrl = HttpUrlUtils.getRequestBaseUrl(req) + logoutAppHelper.getDefaultLogoutReturnUrl(req, resp, SingleLogoutAppHelper.Protocol.OIDC);
        resp.sendRedirect(defaultReturnUrl);
    }
    private void performSamlSingleLogout(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The XSRF check runs only for user-initiated logout; other SAML logout GETs skip it.
        if ("init".equals(req.getParameter(PARAM_ACTION))) {
            // SLO has been initiated by the user -> XSRF token check
            if (!logoutAppHelper.optionallyValidateXsrfToken(req, resp)) {
                log.debug("Invalid XSRF token, aborting");
                // A failed token check ends here, so the superclass logout does not run and the
                // IdP session cookie is left in place.
                atlSpServletSupport.renderNotFound(req, resp);
                return;
            }
        }
        // if there is a stored identity provider session index in the cookie, it is put in the session here
        logoutAppHelper.getIdpSessionIdFromCookieAndSetInSession(req, resp);
        // The superclass handles the SAML logout using the session index copied from the cookie
        // just before.
        super.doGetKsso(req, resp);
        // The cookie is deleted only after the superclass returns; if the superclass throws an
        // IOException, the cookie remains.
        hostApp.deleteIdpSessionDataCookie(req, resp);

    }
}

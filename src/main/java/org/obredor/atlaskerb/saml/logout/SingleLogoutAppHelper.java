/*
 * Host-side helpers for single logout: the page to return to, the XSRF check before starting a
 * logout, and moving the IdP session data from its cookie into the HTTP session under
 * SpLogoutServlet's attribute names.
 */
package org.obredor.atlaskerb.saml.logout;

import com.kantegasso.servlet.http.*;

import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.servlet.http.*;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.samllib.SpLogoutServlet;

public class SingleLogoutAppHelper {
    public enum Protocol { SAML, OIDC }

    public String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade resp, Protocol protocol) {
        return "/login.jsp";
    }

    public boolean optionallyValidateXsrfToken(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        // With no XSRF cookie the check passes; with one, the atl_token parameter must equal it,
        // and a missing parameter fails.
        return cookie(req, "atlassian.xsrf.token").map(token -> token.equals(req.getParameter("atl_token"))).orElse(true);
    }

    // The cookie holds base64url of the NameID and SessionIndex, on two lines.
    public void getIdpSessionIdFromCookieAndSetInSession(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        cookie(req, HostApp.IDP_SESSION_DATA_COOKIE).ifPresent(value -> {
            // Splits at the first newline only: alice and idx on two lines give NameID alice and
            // index idx; with no newline the index is null.
            var idpSession = new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8).split("\n", 2);
            var session = req.getSession();
            session.setAttribute(SpLogoutServlet.SESSION_NAME_ID, idpSession[0]);
            session.setAttribute(SpLogoutServlet.SESSION_INDEX, idpSession.length > 1 ? idpSession[1] : null);
        });
    }

    private static Optional<String> cookie(HttpServletRequestFacade req, String name) {
        // getCookies may be null when the request has none; the first cookie with the name wins.
        return Optional.ofNullable(req.getCookies()).stream().flatMap(Arrays::stream)
                .filter(cookie -> cookie.getName().equals(name)).map(Cookie::getValue).findFirst();
    }
}

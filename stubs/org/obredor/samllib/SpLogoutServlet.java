// Stand-in for the maker's SAML library: SAML 2.0 single logout over HTTP-Redirect, unsigned.
package org.obredor.samllib;

import com.kantegasso.servlet.http.*;

import java.io.*;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import java.util.zip.*;

import javax.servlet.http.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.obredor.samllib.spi.ServiceProviderSpi;
import org.w3c.dom.Element;

public abstract class SpLogoutServlet extends HttpServlet {
  public static final String SESSION_NAME_ID = "ksso.saml.nameid";
  public static final String SESSION_INDEX = "ksso.saml.sessionindex";

  protected abstract ServiceProviderSpi getServiceProviderSpi(HttpServletRequestFacade req);

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    doGetKsso(new HttpServletRequestFacade(req), new HttpServletResponseFacade(resp));
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    doPostKsso(new HttpServletRequestFacade(req), new HttpServletResponseFacade(resp));
  }

  protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    handle(req, resp, true);
  }

  protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    handle(req, resp, false);
  }

  // The user's logout sends the IdP a LogoutRequest, the IdP's gets a LogoutResponse; by GET they are deflated.
  private void handle(HttpServletRequestFacade req, HttpServletResponseFacade resp, boolean deflated) throws IOException {
    var spi = getServiceProviderSpi(req);
    var url = spi.getIdpSingleLogoutServiceUrl();
    var idpRequest = req.getParameter("SAMLRequest");
    var session = req.getSessionKsso(false);
    var nameId = session == null ? null : session.getAttribute(SESSION_NAME_ID);
    var sessionIndex = session == null ? null : session.getAttribute(SESSION_INDEX);
    String type = null;
    String content = null;
    if (req.getParameter("SAMLResponse") == null) {
      spi.logoutLocally(req, resp);
      if (idpRequest != null) {
        type = "LogoutResponse";
        content = "<samlp:Status><samlp:StatusCode Value='urn:oasis:names:tc:SAML:2.0:status:Success'/></samlp:Status>";
      } else if (nameId != null && url != null) {
        type = "LogoutRequest";
        content = "<saml:NameID>" + nameId + "</saml:NameID>"
            + (sessionIndex == null ? "" : "<samlp:SessionIndex>" + sessionIndex + "</samlp:SessionIndex>");
      }
    }
    if (type == null) {
      resp.sendRedirect(spi.getLogoutReturnUrl(req, resp));
      return;
    }
    var out = new ByteArrayOutputStream();
    try (var deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
      deflater.write(("<samlp:" + type + " xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' xmlns:saml='urn:oasis:"
          + "names:tc:SAML:2.0:assertion' Version='2.0' ID='_" + UUID.randomUUID() + "' IssueInstant='" + Instant.now()
          + "' Destination='" + url + "'" + (idpRequest == null ? "" : " InResponseTo='" + parse(idpRequest, deflated)
          .getAttribute("ID") + "'") + "><saml:Issuer>" + spi.getEntityId(req) + "</saml:Issuer>" + content + "</samlp:"
          + type + ">").getBytes(StandardCharsets.UTF_8));
    }
    // Only SAMLRequest or SAMLResponse goes on the query; the SAML redirect binding also returns
    // any RelayState received, which this stub drops.
    resp.sendRedirect(url + (url.contains("?") ? "&" : "?") + (idpRequest == null ? "SAMLRequest=" : "SAMLResponse=")
        + URLEncoder.encode(Base64.getEncoder().encodeToString(out.toByteArray()), "UTF-8"));
  }

  public static Element parse(String message, boolean deflated) throws IOException {
    var in = new ByteArrayInputStream(Base64.getMimeDecoder().decode(message));
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(deflated ? new InflaterInputStream(in, new Inflater(true)) : in).getDocumentElement();
    } catch (Exception e) {
      throw new IOException("Unreadable SAML message", e);
    }
  }
}

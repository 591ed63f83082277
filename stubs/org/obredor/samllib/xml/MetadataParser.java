// Stand-in for the maker's SAML library.
package org.obredor.samllib.xml;

import java.io.InputStream;
import java.util.*;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.*;

import obredor.shaded.org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

import org.w3c.dom.*;

public class MetadataParser {
  private static final String BINDING = "'urn:oasis:names:tc:SAML:2.0:bindings:HTTP-";

  public record IdpSsoLocation(String getLocation, boolean usePostBinding) {
  }

  public Element parse(InputStream in) throws Exception {
    var factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    try (in) {
      return factory.newDocumentBuilder().parse(in).getDocumentElement();
    }
  }

  public IDPSSODescriptor getIDPDescriptorForSaml(Element metadata) {
    var descriptor = (Element) find(metadata, "//*[local-name()='IDPSSODescriptor']"
        + "[contains(@protocolSupportEnumeration, 'urn:oasis:names:tc:SAML:2.0:protocol')]", XPathConstants.NODE);
    return new IDPSSODescriptor(Objects.requireNonNull(descriptor, "No SAML 2.0 IdP"));
  }

  public List<byte[]> getSigningCerts(IDPSSODescriptor descriptor) {
    var certs = (NodeList) find(descriptor.element(), "*[local-name()='KeyDescriptor'][not(@use) or @use='signing']"
        + "//*[local-name()='X509Certificate']", XPathConstants.NODESET);
    List<byte[]> signingCerts = new ArrayList<>();
    for (int i = 0; i < certs.getLength(); i++) {
      signingCerts.add(Base64.getMimeDecoder().decode(certs.item(i).getTextContent()));
    }
    return signingCerts;
  }

  public IdpSsoLocation getIdpSsoLocation(IDPSSODescriptor descriptor) {
    var sso = (Element) find(descriptor.element(), "*[local-name()='SingleSignOnService'][@Binding=" + BINDING
        + "Redirect' or @Binding=" + BINDING + "POST']", XPathConstants.NODE);
    return new IdpSsoLocation(sso.getAttribute("Location"), sso.getAttribute("Binding").endsWith("POST"));
  }

  public String getIdpSingleLogoutServiceURL(IDPSSODescriptor descriptor) {
    var slo = (Element) find(descriptor.element(), "*[local-name()='SingleLogoutService']", XPathConstants.NODE);
    return slo == null ? null : slo.getAttribute("Location");
  }

  private static Object find(Element element, String expression, QName type) {
    try {
      return XPathFactory.newInstance().newXPath().evaluate(expression, element, type);
    } catch (XPathExpressionException e) {
      throw new IllegalArgumentException(e);
    }
  }
}

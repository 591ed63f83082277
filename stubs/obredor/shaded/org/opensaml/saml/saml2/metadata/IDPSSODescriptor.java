// Stand-in for the shaded OpenSAML type.
package obredor.shaded.org.opensaml.saml.saml2.metadata;

import org.w3c.dom.Element;

public record IDPSSODescriptor(Element element) {
}

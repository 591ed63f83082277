/*
 * Stored SAML provider settings, including what a metadata refresh fills in: sign-on URL, POST
 * binding flag, single-logout URL and signing certificates. It is its own
 * IdpConfigurationBuilder.Saml, so the refresh edits this object and build returns it. Fields
 * without getters are still saved, because JSON is mapped by field.
 */
package org.obredor.atlaskerb.saml;

import java.util.List;

import org.obredor.atlaskerb.identityproviders.*;

public class SamlIdpConfiguration extends IdpConfiguration implements IdpConfigurationBuilder.Saml {
    private boolean autoRefreshMetadata;
    private String metadataUrl;
    private String tlsFingerprint;
    private String idpUrl;
    private boolean usePostBinding;
    private String idpSingleLogoutServiceURL;
    /**
     * Raw certificate bytes; in JSON each entry is a base64 string.
     */
    private List<byte[]> signingCerts;

    @Override
    public boolean isSaml() {
        return true;
    }

    public boolean isAutoRefreshMetadataEnabled() {
        return autoRefreshMetadata;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public String getTlsFingerprint() {
        return tlsFingerprint;
    }

    public String getIdpSingleLogoutServiceURL() {
        return idpSingleLogoutServiceURL;
    }

    @Override
    public void setIdpUrl(String idpUrl) {
        this.idpUrl = idpUrl;
    }

    @Override
    public void setUsePostBinding(boolean usePostBinding) {
        this.usePostBinding = usePostBinding;
    }

    @Override
    public void setIdpSingleLogoutServiceURL(String idpSingleLogoutServiceURL) {
        this.idpSingleLogoutServiceURL = idpSingleLogoutServiceURL;
    }

    @Override
    public void setSigningCerts(List<byte[]> signingCerts) {
        this.signingCerts = signingCerts;
    }

    @Override
    public SamlIdpConfiguration build() {
        return this;
    }
}

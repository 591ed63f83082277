/*
 * Stores identity providers and two login-page settings in identity-providers.json in the host
 * home directory. Every getter loads and parses the whole file again. updateIdpConfiguration reads
 * the file, edits one entry and writes it back, so no cached copy has to be kept in step.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.File;
import java.util.*;

import javax.inject.Inject;

import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

@Component
public class IdpConfManager {
    private final File file;
    private final JsonWrapper jsonWrapper;
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * Mirror of the file's top-level object; JsonWrapper fills these private fields directly, and
     * a missing key keeps the default, such as the empty provider list.
     */
    private static class Store {
        private int redirectProgressDelay;
        private boolean useIdpPriority;
        private List<IdpConfiguration> identityProviders = new ArrayList<>();
    }

    @Inject
    public IdpConfManager(HostAppFactory hostAppFactory, JsonWrapper jsonWrapper,
            @ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.file = new File(hostAppFactory.getInstance().getHomeDirectory(), "identity-providers.json");
        this.jsonWrapper = jsonWrapper;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    private Store load() {
        // With no file yet, an empty store means no providers, zero delay and no priority.
        return file.exists() ? jsonWrapper.read(file.toURI(), Store.class) : new Store();
    }

    public List<IdpConfiguration> getIdentityProviders() {
        return load().identityProviders;
    }

    public void updateIdpConfiguration(IdpConfiguration idpConfiguration) {
        var store = load();
        // Matches by id string; an unknown id changes no entry, yet the file is still rewritten.
        store.identityProviders.replaceAll(idp -> idp.getId().equals(idpConfiguration.getId()) ? idpConfiguration : idp);
        jsonWrapper.write(file, store);
    }

    public long countActiveProviders() {
        return getIdentityProviders().stream().filter(IdpConfiguration::isActive).count();
    }

    public int getRedirectProgressDelay() {
        return load().redirectProgressDelay;
    }

    public boolean isUseIdpPriority() {
        return load().useIdpPriority;
    }

    public boolean isLicenseValid() {
        // An absent licence counts as invalid.
        return pluginLicenseManager.getLicense().map(PluginLicense::isValid).orElse(false);
    }
}

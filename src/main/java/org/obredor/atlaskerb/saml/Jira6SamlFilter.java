/*
 * Adds SAML login markup to gadget login pages. It acts only when the request's "url" parameter
 * contains gadgets/login.xml, idpConfManager reports a valid license, and at least one provider is
 * active; otherwise the request passes through unchanged. In that case it builds an HTML snippet
 * of script and stylesheet tags, a context-path global and a rendered Velocity template. It then
 * hands the chain a response whose writer inserts that snippet before each "</body>". The host app
 * is resolved once in the constructor and reused for every request.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.FilterConfigFacade;
import com.kantegasso.servlet.FilterFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;

/**
 * This filter intercepts requests for gadgets/login.xml to include the SAML login resources
 */
@UnrestrictedAccess
public class Jira6SamlFilter extends FilterFacade {
    private final TemplateRenderer templateRenderer;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;

    @Inject
    public Jira6SamlFilter(@ComponentImport TemplateRenderer templateRenderer, HostAppFactory hostAppFactory, IdpConfManager idpConfManager, KerbConfManager kerbConfManager) {
        this.templateRenderer = templateRenderer;
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
    }

    /**
     * Does nothing, because every collaborator is supplied through the constructor.
     */
    public void initKssoFilter(FilterConfigFacade filterConfig) {
    }

    /**
     * Resources are addressed under the download path; for example, context "/jira" and file
     * "k:e/a.js" give src "/jira/download/resources/k:e/a.js".
     */
    private void appendScript(StringWriter inject, String contextPath, String file) {
        String src = contextPath + "/download/resources/" + file;
        inject.append("<script src=\"").append(src).append("\"></script>");
    }

    private void appendLink(StringWriter inject, String contextPath, String file) {
        String src = contextPath + "/download/resources/" + file;
        inject.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"").append(src).append("\">");
    }

    public void doFilterKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain) throws IOException {
        String url = req.getParameter("url");
        // A missing "url" parameter is null and falls through to the plain pass-through branch.
        if (url != null && url.contains("gadgets/login.xml")) {
            if (idpConfManager.isLicenseValid() && idpConfManager.countActiveProviders() != 0) {

                // Collects the injected markup in this order: the entrypoint script, the dropdown
                // script, the two stylesheets, the contextPath global, then the template output.
                StringWriter inject = new StringWriter();
                // The same host-app flag picks the entrypoint here and is also passed to the
                // template, so script and template agree on the login variant.
                if (hostApp.shouldUseLegacyLoginExperience()) {
                    appendScript(inject, req.getContextPath(), PluginKey.getPluginKey() + ":entrypoint-saml-legacy-login/saml-legacy-login.js");
                } else {
                    appendScript(inject, req.getContextPath(), PluginKey.getPluginKey() + ":entrypoint-saml-login/saml-login.js");
                }
                appendScript(inject, req.getContextPath(), "com.atlassian.auiplugin:aui-dropdown2/dropdown2.js");

                appendLink(inject, req.getContextPath(), "com.atlassian.auiplugin:aui-buttons/aui-buttons.css");
                appendLink(inject, req.getContextPath(), "com.atlassian.auiplugin:aui-dropdown2/dropdown2.css");

                // Exposes the context path to the injected scripts as window.contextPath.
                inject.append("<script>window.contextPath = \"").append(req.getContextPath()).append("\";</script>");

                Map<String, Object> model = new HashMap<>();
                model.put("samlLoginUsernamePlaceholder", kerbConfManager.getSamlLoginUsernamePlaceholder());
                model.put("nextButtonText", kerbConfManager.getNextButtonText());
                model.put("usernameFieldText", kerbConfManager.getUsernameFieldText());
                model.put("idpListTitleText", kerbConfManager.getIdpListTitleText());
                model.put("shouldUseLegacyLoginExperience", hostApp.shouldUseLegacyLoginExperience());
                model.put("shouldLoginManually", false);
                // The delay is turned into a CSS-style duration string; a value of 3 becomes "3s".
                model.put("redirectProgressDelay", idpConfManager.getRedirectProgressDelay() + "s");
                model.put("useIdpPriority", idpConfManager.isUseIdpPriority());


                // The template output is appended to the same writer, after the tags built above.
                templateRenderer.render("templates/atlaskerb/login-page/saml-login-condition.vm", model, inject);

                // Wrap the response writer, so the injected markup is inserted before the end of body.
                chain.doFilterKsso(req, new HttpServletResponseFacade(resp) {
                    // Created lazily on the first getWriter call and then reused, so every caller
                    // writes through the same wrapping writer.
                    PrintWriter w;
                    public PrintWriter getWriter() throws IOException {
                        if (w == null) {
                            w = new PrintWriter(super.getWriter()) {
                                @Override
                                public void write(String s) {
                                    // Only strings passed to write(String) are scanned. Each
                                    // "</body>" inside a single string gets the snippet in front
                                    // of it, and the snippet is re-read from inject on each call.
                                    super.write(s.replace("</body>", inject + "</body>"));
                                }
                            };
                        }
                        return w;
                    }
                });
            } else {
                // Not licensed or no active providers, pass through
                chain.doFilterKsso(req, resp);
            }

        } else {
            // pass through if conditions not met
            chain.doFilterKsso(req, resp);
        }
    }

    public void destroy() {

    }

}

/*
 * Runs the plug-in's jobs, gadget login filter and SAML and OIDC logout against files in a
 * temporary home directory. setUp writes the stored directories and providers, starts an HTTP
 * server for the Graph calls and starts an HTTPS server for metadata. Each test then builds the
 * plug-in from that home and checks both the results and the files it rewrites.
 */
package org.obredor.atlaskerb;

import static org.junit.Assert.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.*;

import java.io.File;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.*;

import javax.servlet.http.Cookie;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.obredor.atlaskerb.jobs.*;
import org.obredor.atlaskerb.saml.servlet.AtlSpLogoutServlet;
import org.obredor.samllib.SpLogoutServlet;
import org.springframework.mock.web.*;

import standin.*;

public class JobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File home;
  private HttpServer graph;
  private HttpsServer metadataServer;
  private String cert;
  /**
   * Shared across logout calls, so state one call leaves in the session is seen by the next.
   */
  private MockHttpSession session = new MockHttpSession();

  private Path write(String file, String json) throws Exception {
    return Files.writeString(home.toPath().resolve(file), json.replace('\'', '"'));
  }

  // Metadata naming the certificate it is served with, for its fingerprint, another one, HTTP or no refresh.
  @Before
  public void setUp() throws Exception {
    home = tmp.getRoot();
    // a's photo bytes, stored under a's external id; c has no such file, so only avatars/7/a
    // should exist after a fetch.
    write("id-a", "A");
    // Host directory 7 with users a and c, matching the id of the connector directory that
    // fetchAvatars writes.
    write("crowd-directories.json", "[{'id':7,'active':true,'users':[{'name':'a','externalId':'id-a'},{'name':'c','externalId':'id-c'}]}]");
    graph = GraphStandIn.start(0, "secret", home.toPath());
    var ssl = new SslContextFactory.Server();
    ssl.setKeyStorePath(getClass().getResource("/localhost.p12").toString());
    ssl.setKeyStorePassword("changeit");
    ssl.start();
    // The certificate's DER bytes give both the base64 text put into the metadata and, below, the
    // SHA-256 fingerprint.
    byte[] der = ssl.getKeyStore().getCertificate("localhost").getEncoded();
    cert = Base64.getEncoder().encodeToString(der);
    byte[] metadata = ("<EntityDescriptor xmlns='urn:oasis:names:tc:SAML:2.0:metadata'><IDPSSODescriptor protocolSupport"
        + "Enumeration='urn:oasis:names:tc:SAML:2.0:protocol'><KeyDescriptor><X509Certificate>" + cert + "</X509Certificate>"
        + "</KeyDescriptor><SingleLogoutService Location='/slo'/><SingleSignOnService Binding='urn:oasis:names:tc:SAML:2.0:"
        + "bindings:HTTP-POST' Location='/sso'/></IDPSSODescriptor></EntityDescriptor>").getBytes();
    metadataServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    metadataServer.setHttpsConfigurator(new HttpsConfigurator(ssl.getSslContext()));
    // The same handler also answers /md on the plain HTTP server, so the http provider gets
    // identical metadata and any failure comes from how it is fetched.
    graph.createContext("/md", metadataServer.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, metadata.length);
      exchange.getResponseBody().write(metadata);
      exchange.close();
    }).getHandler());
    metadataServer.start();
    String url = "https://localhost:" + metadataServer.getAddress().getPort();
    String saml = "{'kind':'saml','autoRefreshMetadata':true,'metadataUrl':'" + url + "','id':";
    // Provider order: ok pins the real fingerprint as upper-case hex pairs joined by colons, pin a
    // wrong one, http a plain-HTTP URL, s1 has no auto-refresh, and o1 is OIDC with the home
    // folder as issuer.
    write("identity-providers.json", "{'identityProviders':[" + saml + "'ok','tlsFingerprint':'" + HexFormat.ofDelimiter(":")
        .withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(der)) + "'}," + saml + "'pin','tlsFingerprint':"
        + "'AB'}," + saml + "'http','metadataUrl':'http://localhost:" + graph.getAddress().getPort() + "/md'},{'kind':'saml','id':"
        + "'s1','active':true,'idpUrl':'/old','idpSingleLogoutServiceURL':'https://idp/slo'},{'kind':'oidc','id':'o1','issuer':'"
        + home.toURI() + "','clientId':'jira'}]}");
    // Because the issuer is the home folder's file URI, the discovery lookup reads this file.
    Files.createDirectories(home.toPath().resolve(".well-known"));
    write(".well-known/openid-configuration", "{'end_session_endpoint':'https://op/end'}");
  }

  @After
  public void tearDown() {
    graph.stop(0);
    metadataServer.stop(0);
  }

  // Runs the avatar fetch for Crowd users a, with a photo, and c; tells its outcome and the saved directory.
  private String fetchAvatars(String directoryFields) throws Exception {
    String url = "http://localhost:" + graph.getAddress().getPort();
    var file = write("connector-directories.json", "[{'kind':'azure','id':7,'avatarFetchActive':true,'avatarFetchFrequency'"
        + ":6,'clientId':'c','clientSecret':'secret','loginUrl':'" + url + "','graphUrl':'" + url + "'" + directoryFields + "}]");
    // The run's outcome name followed by the rewritten file, so one string can be matched for
    // both.
    return JiraStandIn.context(home).getBean(AvatarFetchJobRunner.class).runJob(null).outcome() + Files.readString(file);
  }

  @Test
  public void avatarFetchSavesThePhotosAndItsStatusSkipsUntilDueAbortsInReadOnlyMode() throws Exception {
    // A due first run reports SUCCESS and saves an ISO last-fetch date and status SUCCESS.
    assertTrue(fetchAvatars("").matches("(?s)SUCCESS.*\"avatarLastFetchDate\" : \"20.*\"avatarFetchStatus\" : \"SUCCESS\".*"));
    assertEquals("A", Files.readString(home.toPath().resolve("avatars/7/a")));
    assertFalse(new File(home, "avatars/7/c").exists());
    String hourAgo = ",'avatarLastFetchDate':'" + LocalDateTime.now().minusHours(1) + "'";
    // Fetched one hour ago with a six-hour frequency, so the run is not due and nothing reports
    // SUCCESS.
    assertFalse(fetchAvatars(hourAgo).contains("\"SUCCESS\""));
    // Read-only mode aborts the run; the property is cleared at once so the next step fetches
    // normally.
    System.setProperty("jira.readonly", "true");
    assertTrue(fetchAvatars("").startsWith("ABORTED"));
    System.clearProperty("jira.readonly");
    // A wrong secret makes the fetch throw, and the directory is still saved with status FAILED.
    assertThrows(RuntimeException.class, () -> fetchAvatars(",'clientSecret':'wrong'"));
    assertTrue(Files.readString(home.toPath().resolve("connector-directories.json")).contains("\"FAILED\""));
  }

  @Test
  public void metadataRefreshStoresWhatTheMetadataGivesAndReportsTheProvidersThatFail() throws Exception {
    var job = JiraStandIn.context(home).getBean(UpdateCertMetadataJobRunner.class);
    // pin and http fail while ok succeeds; no provider has a name, so each is listed as null
    // followed by its id.
    assertEquals("Failed to update SAML metadata for IdP(s): [null (pin), null (http)]", job.runJob(null).message());
    var stored = new ObjectMapper().readTree(new File(home, "identity-providers.json"));
    var ok = stored.findParent("tlsFingerprint");
    assertEquals("\"/sso\" true \"/slo\" [\"" + cert + "\"]", ok.get("idpUrl") + " " + ok.get("usePostBinding") + " "
        + ok.get("idpSingleLogoutServiceURL") + " " + ok.get("signingCerts"));
    // idpUrl per provider in stored order: ok refreshed to /sso, pin and http still null, s1
    // unchanged at /old; o1 has no such field.
    assertEquals("[\"/sso\", null, null, \"/old\"]", stored.findValues("idpUrl").toString());
  }

  @Test
  public void loginFilterPassesGadgetPagesThroughUnchangedWhileTheLicenceIsRefused() throws Exception {
    var jira = JiraStandIn.start(home, 0);
    try {
      // Both the login gadget and another gadget URL must come back as the gadget page, unchanged.
      for (String url : new String[] {"http://localhost/gadgets/login.xml", "http://localhost/other.xml"}) {
        var gadget = new URL(jira.getURI() + "/plugins/servlet/gadgets/ifr?url=" + url);
        assertEquals(JiraStandIn.GADGET_PAGE, new String(gadget.openStream().readAllBytes()));
      }
    } finally {
      jira.stop();
    }
  }

  // Calls the logout servlet as Jira builds it, with the user's cookies.
  private MockHttpServletResponse logout(String method, String id, Map<String, String> parameters) throws Exception {
    var req = new MockHttpServletRequest(method, "/jira/plugins/servlet/no.obredor.saml/sp/" + id + "/logout");
    req.setContextPath("/jira");
    req.setSession(session);
    // XSRF token t, and the IdP session cookie holding alice and idx on two lines in base64url.
    req.setCookies(new Cookie("atlassian.xsrf.token", "t"), new Cookie("ksso.idp.session",
        Base64.getUrlEncoder().encodeToString("alice\nidx".getBytes())));
    req.setParameters(parameters);
    var resp = new MockHttpServletResponse();
    JiraStandIn.context(home).getAutowireCapableBeanFactory().createBean(AtlSpLogoutServlet.class).service(req, resp);
    return resp;
  }

  @Test
  public void samlLogoutSendsTheIdpTheUsersLogoutRequestGivenTheXsrfToken() throws Exception {
    // An unknown provider and a wrong atl_token both get 404.
    assertEquals(404, logout("GET", "nope", Map.of()).getStatus());
    assertEquals(404, logout("GET", "s1", Map.of("action", "init", "atl_token", "wrong")).getStatus());
    var resp = logout("GET", "s1", Map.of("action", "init", "atl_token", "t"));
    // The request value is URL-encoded, so base64 padding shows as %3D and only the parameter's
    // own = splits the URL.
    String[] redirect = resp.getRedirectedUrl().split("=");
    assertEquals("https://idp/slo?SAMLRequest", redirect[0]);
    // The request's text nodes run together: the entity id with /jira, then NameID alice, then
    // session index idx.
    assertEquals("http://localhost/jiraaliceidx", SpLogoutServlet.parse(URLDecoder.decode(redirect[1], "UTF-8"), true).getTextContent());
    assertEquals(0, resp.getCookie("ksso.idp.session").getMaxAge());
  }

  @Test
  public void oidcLogoutGoesToTheEndSessionEndpointThenToTheReturnPage() throws Exception {
    assertEquals(404, logout("POST", "o1", Map.of()).getStatus());
    session.setAttribute("ksso.oidc.idtoken", "tok");
    // The return URL is this same logout path with action=idp_slo_done, so the provider sends the
    // user back here to finish.
    assertEquals("https://op/end?id_token_hint=tok&post_logout_redirect_uri=" + URLEncoder.encode("http://localhost/jira/"
        + "plugins/servlet/no.obredor.saml/sp/o1/logout?action=idp_slo_done", "UTF-8") + "&client_id=jira",
        logout("GET", "o1", Map.of()).getRedirectedUrl());
    assertTrue(session.isInvalid());
    session = new MockHttpSession();
    // Finishing the logout, in a new session, goes to the login page under the context path.
    assertEquals("http://localhost/jira/login.jsp", logout("GET", "o1", Map.of("action", "idp_slo_done")).getRedirectedUrl());
  }
}

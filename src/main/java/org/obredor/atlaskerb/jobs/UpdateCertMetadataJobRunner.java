/*
 * Runs as a scheduled job that refreshes SAML identity provider settings from each provider's
 * metadata URL. refreshSamlCertificatesFromMetadata loads the configured providers and keeps the
 * SAML ones with automatic refresh on. For each of those it opens the metadata URL over HTTPS with
 * a fingerprint-checking socket factory, parses the metadata and stores the new SSO location,
 * binding, logout URL and signing certificates through idpConfManager. Fetch or parse failures for
 * one provider are logged and recorded as Left instead of stopping the others. runJob turns the
 * overall result into a job response, and formatMessageReport summarises the per-provider
 * outcomes.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.kantegasso.runtimetrust.FingerprintSSLSocketFactory;

import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import obredor.shaded.org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.samllib.xml.MetadataParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpdateCertMetadataJobRunner implements JobRunner {
  /**
   * As with the other job keys, the Class toString gives "class " plus the qualified name,
   * followed by ".job".
   */
  public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey
      .of(UpdateCertMetadataJobRunner.class + ".job");
  private static final Logger log = LoggerFactory.getLogger(UpdateCertMetadataJobRunner.class);
  private final IdpConfManager idpConfManager;

  @Inject
  public UpdateCertMetadataJobRunner(IdpConfManager idpConfManager) {
    this.idpConfManager = idpConfManager;
  }

  /** Performs SAML metadata refresh for any configured IdPs where automatic refresh is enabled.
   *
   * @return On success, returns a non-null list of refreshed SAML configurations in Right Eithers (or Left for failure).
   * On failure, returns the wrapped exception cause of failure.
   */
  public Try<List<Either<SamlIdpConfiguration, SamlIdpConfiguration>>>
      refreshSamlCertificatesFromMetadata() {
    // One parser serves the whole call, both to parse each document and to read descriptor data
    // from the result.
    MetadataParser metadataParser = new MetadataParser();

    return Try.of(idpConfManager::getIdentityProviders)
        .mapTry(List::ofAll)
        .mapTry(idps -> idps.filter(idpConfiguration -> idpConfiguration instanceof SamlIdpConfiguration)
        .map(SamlIdpConfiguration.class::cast)
        .filter(SamlIdpConfiguration::isAutoRefreshMetadataEnabled)

        // If a reachable metadata url is configured, pull in certificate and idp endpoint data from it,
        // against the user's configured admin-specified fingerprint:
        .map(idp -> {
          // A provider with no stored fingerprint gets an empty string passed to the socket
          // factory rather than null.
          String fingerprint = Option.of(idp.getTlsFingerprint()).getOrElse("");
          // Wrapping the getter lets a throwing getter fail only this provider's chain, and lets
          // the log message fall back to an empty URL.
          Try<String> maybeMetadataURLSaved = Try.of(idp::getMetadataUrl);

          // Each step runs under mapTry, so bad URI syntax, a non-HTTP scheme failing the cast, a
          // plain HTTP URL, connection errors and parse errors all become a failed Try. The
          // failure is logged, and the chain then folds to Left(idp) on failure or Right(idp) on
          // success.
          return maybeMetadataURLSaved
                  .mapTry(URI::new)
                  .mapTry(URI::toURL)
                  .mapTry(URL::openConnection)
                  .mapTry(HttpURLConnection.class::cast)
                  .flatMapTry(
                      maybeConnection -> checkHttpURLConnectionSSL(fingerprint, maybeConnection))
                  .mapTry(URLConnection::getInputStream)
                  .mapTry(metadataParser::parse)
                  .onFailure(e -> log.warn(
                      ErrorUtils.createErrorMessage("KSSO-2N243PO7IF", String.format(
                          "Failed to automatically update metadata for IdP %s (%s), requesting metadata URL %s",
                          idp.getName(), idp.getId(), maybeMetadataURLSaved.getOrElse(""))), e))
                  .onSuccess(metadata -> {

                      // Reads the IdP descriptor and takes its signing certificates, SSO location,
                      // binding and single logout URL. These replace the corresponding fields of
                      // the stored configuration.
                      IDPSSODescriptor idpDesc = metadataParser
                          .getIDPDescriptorForSaml(metadata);
                      java.util.List<byte[]> signingCerts = metadataParser
                          .getSigningCerts(idpDesc);
                      MetadataParser.IdpSsoLocation idpLocation = metadataParser.getIdpSsoLocation(idpDesc);
                      String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idpDesc);

                      IdpConfigurationBuilder.Saml builder = IdpConfigurationBuilder.of(idp);
                      builder.setIdpUrl(idpLocation.getLocation());
                      builder.setUsePostBinding(idpLocation.usePostBinding());
                      builder.setIdpSingleLogoutServiceURL(idpSingleLogoutServiceURL);
                      builder.setSigningCerts(signingCerts);
                      idpConfManager.updateIdpConfiguration(builder.build());

                      log.debug(String.format("Successfully updated SAML metadata for %s (%s)",
                          idp.getName(), idp.getId()));
                    })
                  .fold(throwable -> Either.left(idp), result -> Either.right(idp))
                  .bimap(SamlIdpConfiguration.class::cast, SamlIdpConfiguration.class::cast);
        }))
        .onFailure(e -> log.error(ErrorUtils.createErrorMessage("KSSO-IT8GST58N7",
            "Exception updating SAML certificate metadata: "), e));
  }

  /**
   * The fingerprint factory is set only on this connection, so nothing else is affected. An http
   * URL fails here before any input stream is opened.
   */
  private Try<HttpURLConnection> checkHttpURLConnectionSSL(String fingerprint, HttpURLConnection maybeConnection) {
    return Try.of(() -> maybeConnection)
        .mapTry(connection -> {
          // Only HTTPS connections are taken, with the fingerprint-checking socket factory.
          if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            httpsConnection.setSSLSocketFactory(new FingerprintSSLSocketFactory(fingerprint));
            return httpsConnection;
          } else {
            throw new IllegalArgumentException("Metadata URL is not HTTPS");
          }});
  }

  @Nullable
  @Override
  public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
    Try<List<Either<SamlIdpConfiguration, SamlIdpConfiguration>>> refreshedIdps = refreshSamlCertificatesFromMetadata();

    // Success means the provider list was processed, even if every provider ended up as Left;
    // those failures show up only in the report text.
    if (refreshedIdps.isSuccess()) {
      List<Either<SamlIdpConfiguration, SamlIdpConfiguration>> idpsUpdated = refreshedIdps.get();
      return JobRunnerResponse.success(formatMessageReport(idpsUpdated));
    } else {
      // The failure text carries the cause's class and message, since no stack trace reaches the
      // job response.
      Throwable e = refreshedIdps.getCause();
      return JobRunnerResponse.failed(
          "Exception updating SAML certificate metadata: " +
          e.getClass() + ": " + e.getMessage());
    }
  }

  /**
   * Failures take priority over successes in the report. If A (id1) fails and B succeeds, the
   * result is "Failed to update SAML metadata for IdP(s): [A (id1)]". Three successes give
   * "Successfully updated SAML metadata for 3 IdP(s)", and an empty list gives "". Any exception
   * while formatting also yields "".
   */
  private String formatMessageReport(List<Either<SamlIdpConfiguration, SamlIdpConfiguration>> idpsUpdated) {
    return Try.of(() -> {
      List<String> failedIdps = idpsUpdated.filter(Either::isLeft)
          .map(Either::getLeft)
          .map(failedIdp -> String.format("%s (%s)", failedIdp.getName(), failedIdp.getId()));

      List<String> successIdps = idpsUpdated.filter(Either::isRight)
          .map(Either::get)
          .map(idp -> String.format("%s (%s)", idp.getName(), idp.getId()));

      // Interspersing ", " and folding with concat joins the failed names into one comma-separated
      // string.
      if (failedIdps.nonEmpty()) {
        return String.format("Failed to update SAML metadata for IdP(s): [%s]",
            failedIdps.intersperse(", ").foldLeft("", String::concat));
      } else if (successIdps.nonEmpty()) {
        return String.format("Successfully updated SAML metadata for %d IdP(s)", successIdps.size());
      } else {
        return "";
      }
    })
    .getOrElse("");
    }
}

/*
 * Copies profile photos from Microsoft Graph for one Azure directory. It first gets an app token
 * with the directory's client credentials, then requests each user's photo by external id. Each
 * photo is written to avatars/<directory id>/<user name> under the home directory, replacing any
 * older file. Any I/O failure, including an HTTP error on the token request, ends the whole run as
 * an UncheckedIOException.
 */
package org.obredor.atlaskerb.connector.azure;

import static org.obredor.atlaskerb.utils.HttpUrlUtils.encode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.Map;

import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.hostapp.HostApp;

public class AzureConnectorAPI implements ConnectorAPI {
  private final AzureDirectory directory;

  public AzureConnectorAPI(AzureDirectory directory) {
    this.directory = directory;
  }

  @Override
  public void setAvatars(Map<String, String> nameToExternalId, Path homeDirectory, long directoryId, HostApp hostApp) {
    try {
      var tokenRequest = new URL(directory.loginUrl + "/" + directory.tenantId + "/oauth2/v2.0/token").openConnection();
      tokenRequest.setDoOutput(true);
      // Form-encoded client-credentials body; every value is URL-encoded so reserved characters in
      // the id or secret keep the form intact.
      tokenRequest.getOutputStream().write(("grant_type=client_credentials&scope=" + encode("https://graph.microsoft.com/.default")
          + "&client_id=" + encode(directory.clientId) + "&client_secret=" + encode(directory.clientSecret)).getBytes());
      var token = new ObjectMapper().readTree(tokenRequest.getInputStream()).get("access_token").asText();
      var folder = Files.createDirectories(homeDirectory.resolve("avatars").resolve(String.valueOf(directoryId)));
      for (Map.Entry<String, String> user : nameToExternalId.entrySet()) {
        var photo = (HttpURLConnection) new URL(directory.graphUrl + "/users/" + user.getValue() + "/photo/$value").openConnection();
        photo.setRequestProperty("Authorization", "Bearer " + token);
        // A 404 means the user has no photo, so no file is written; other error codes make
        // getInputStream throw.
        if (photo.getResponseCode() != 404) {
          Files.copy(photo.getInputStream(), folder.resolve(user.getKey()), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

/*
 * Stored settings and avatar-fetch state of one Azure connector directory, mapped to JSON through
 * its fields. AzureConnectorAPI reads the package-private credentials and endpoint URLs directly.
 * The status and last-fetch date are what gets saved after a run.
 */
package org.obredor.atlaskerb.connector.azure;

import java.time.LocalDateTime;

import org.obredor.atlaskerb.connector.model.Directory;

public class AzureDirectory extends Directory {
  public static final String KIND = "azure";

  public enum AvatarFetchStatus { RUNNING, SUCCESS, FAILED }

  private boolean avatarFetchActive;
  /**
   * Hours between fetches; 24 unless the stored JSON sets another value.
   */
  private int avatarFetchFrequency = 24;
  private LocalDateTime avatarLastFetchDate;
  private AvatarFetchStatus avatarFetchStatus;
  String tenantId;
  String clientId;
  String clientSecret;
  String loginUrl = "https://login.microsoftonline.com";
  String graphUrl = "https://graph.microsoft.com/v1.0";

  @Override
  public String getKind() {
    return KIND;
  }

  public boolean isAvatarFetchActive() {
    return avatarFetchActive;
  }

  public int getAvatarFetchFrequency() {
    return avatarFetchFrequency;
  }

  public LocalDateTime getAvatarLastFetchDate() {
    return avatarLastFetchDate;
  }

  public void setAvatarLastFetchDateToCurrentDate() {
    avatarLastFetchDate = LocalDateTime.now();
  }

  /**
   * A null status, as before the first run, counts as not running.
   */
  public boolean isAvatarFetchRunning() {
    return avatarFetchStatus == AvatarFetchStatus.RUNNING;
  }

  public void setAvatarFetchStatus(AvatarFetchStatus avatarFetchStatus) {
    this.avatarFetchStatus = avatarFetchStatus;
  }
}

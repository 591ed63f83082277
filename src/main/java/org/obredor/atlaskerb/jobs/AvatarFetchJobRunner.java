/*
 * Runs as a scheduled job that fetches user avatars for each configured connector directory whose
 * type supports avatars. runJob walks the connector directories and asks skipDirectory whether the
 * matching Crowd directory is due, based on its last fetch date, fetch frequency and stored
 * running status. For a due directory it pages every Crowd user into a map through
 * getUserDataFromDir and hands that map to the connector API. The directory's status is saved as
 * RUNNING before the API call and as SUCCESS or FAILED after it, and skipDirectory reads that
 * status on later runs.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.azure.AzureDirectory;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AvatarFetchJobRunner implements JobRunner, Runnable {

  /**
   * Concatenating the Class object uses its toString, so the key text is "class " plus the fully
   * qualified name plus ".job".
   */
  public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(AvatarFetchJobRunner.class + ".job");
  private static final Logger log = LoggerFactory.getLogger(AvatarFetchJobRunner.class);
  private HostApp hostApp;
  private ConnectorConfManager connectorConfManager;
  private CrowdDirectoryFinder crowdDirectoryFinder;

  @Inject
  public AvatarFetchJobRunner(
      HostAppFactory hostAppFactory,
      ConnectorConfManager connectorConfManager) {
    // The host app is resolved once here and shared with the directory finder and every later job
    // run.
    this.hostApp = hostAppFactory.getInstance();
    this.crowdDirectoryFinder = new CrowdDirectoryFinder(hostApp);
    this.connectorConfManager = connectorConfManager;
  }

  // method only declared to conform to Runnable interface:
  public void run() {
  }

  /**
   * Returns true to skip the directory. With frequency 6 and a last fetch at 10:00, a run at 14:00
   * skips because the next fetch is due at 16:00, and a run at 17:00 proceeds. A directory still
   * marked running is skipped until 24 hours after its last fetch date. After that it proceeds
   * with a warning, and it proceeds the same way if it is marked running with no last fetch date.
   */
  private boolean skipDirectory(AzureDirectory aDir, Directory cDir) {
    if (cDir == null || !cDir.isActive() || !aDir.isAvatarFetchActive()) {
      return true;
    }

    int fetchHourInterval = aDir.getAvatarFetchFrequency(); // in hours
    LocalDateTime timeNow = LocalDateTime.now();

    LocalDateTime lastFetchDate = aDir.getAvatarLastFetchDate();
    LocalDateTime nextFetchDate = null;
    // A directory that has never been fetched keeps nextFetchDate null, so the interval check
    // cannot skip it.
    if (lastFetchDate != null) {
      nextFetchDate = lastFetchDate.plusHours(fetchHourInterval);
    }

    if (aDir.isAvatarFetchRunning()) {
      LocalDateTime time24hAfterLastFetch = null;
      if (lastFetchDate != null) {
        time24hAfterLastFetch = lastFetchDate.plusHours(24);
      }
      if (time24hAfterLastFetch != null && timeNow.isBefore(time24hAfterLastFetch)) {
        log.info("Previous avatar sync job appears to still be running. Skipping fetch for now. " +
            "The 'running' status will be ignored after >24 hours, " +
            "and a new avatar sync will be run on a new thread.");
        return true;
      } else {
        log.warn("Avatar sync has had 'running' status in directory {} for >24 hours or is in an invalid state. " +
            "A new avatar sync will be run on a new thread.", aDir.getId());
      }
    } else if (nextFetchDate != null && nextFetchDate.isAfter(timeNow)) {
      return true;
    }

    return false;
  }

  /**
   * Builds the map by querying users in pages of 1000 from a moving start index until a page comes
   * back short. For example, 2500 users take three queries (1000, 1000, 500), and exactly 2000
   * users take a third query that returns none. Crowd's checked exceptions are rethrown unchecked.
   */
  private Map<String, String> getUserDataFromDir(Directory crowdDirectory) {
    Map<String, String> userData = new HashMap<>();
    try {
      DirectoryManager directoryManager = hostApp.getDirectoryManager();
      int index = 0;
      int BATCH_SIZE = 1000;
      List<User> userBatch;

      do {
        userBatch = directoryManager.searchUsers(
            crowdDirectory.getId(),
            new UserQuery<>(User.class, NullRestrictionImpl.INSTANCE, index, BATCH_SIZE));
        hostApp.mapNameToExternalId(userBatch, userData);
        index += BATCH_SIZE;
      } while (userBatch.size() == BATCH_SIZE);
    } catch (DirectoryNotFoundException | OperationFailedException e) {
      throw new RuntimeException(e);
    }
    return userData;
  }

  @Nullable
  @Override
  public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
    // Returns before any directory is read, so no fetch date or status is written in read-only
    // mode.
    if (hostApp.isProductInReadOnlyMode()) {
      log.warn("Product is in read-only mode. Skipping avatar fetch job.");
      return JobRunnerResponse.aborted("Product is in read-only mode. Skipping avatar fetch job.");
    }

    List<org.obredor.atlaskerb.connector.model.Directory> directories = connectorConfManager.getDirectories();
    for (org.obredor.atlaskerb.connector.model.Directory directory : directories) {
      // The connector type is looked up by the directory's kind and decides whether avatars apply
      // at all.
      ConnectorType connectorType = connectorConfManager.getConnectorTypes().get(directory.getKind());
      if (!connectorType.supportsAvatars()) {
        continue;
      }

      ConnectorAPI api = connectorType.getConnectorApi(directory);
      Directory crowdDirectory = crowdDirectoryFinder.findDirectory(directory.getId());
      AzureDirectory azureDir = (AzureDirectory) directory;
      if (skipDirectory(azureDir, crowdDirectory)) {
        continue;
      }

      // Stamping the date before the fetch makes the next interval and the 24-hour running window
      // count from the start of this attempt; the save that follows persists it.
      azureDir.setAvatarLastFetchDateToCurrentDate();
      Map<String, String> userData = getUserDataFromDir(crowdDirectory);

      try {
        azureDir.setAvatarFetchStatus(AzureDirectory.AvatarFetchStatus.RUNNING);
        // Saving RUNNING before the long API call lets a run that starts in the meantime see the
        // status and skip this directory. The instance returned by the save replaces the local
        // one.
        azureDir = (AzureDirectory) connectorConfManager.saveOrEdit(azureDir);

        api.setAvatars(userData, hostApp.getHomeDirectory().toPath(), azureDir.getId(), hostApp);

        azureDir.setAvatarFetchStatus(AzureDirectory.AvatarFetchStatus.SUCCESS);
      } catch (InterruptedException | RuntimeException e) {
        azureDir.setAvatarFetchStatus(AzureDirectory.AvatarFetchStatus.FAILED);
        log.warn("Failed to fetch avatars for directory {}: {}", directory.getId(), e.getMessage());
        // Rethrowing ends the whole job, so the remaining directories wait for the next run, while
        // the finally block still saves FAILED.
        throw new RuntimeException(e);
      } finally {
        // Saves the final status, SUCCESS or FAILED, on both paths.
        connectorConfManager.saveOrEdit(azureDir);
      }
    }

    return JobRunnerResponse.success();
  }
}

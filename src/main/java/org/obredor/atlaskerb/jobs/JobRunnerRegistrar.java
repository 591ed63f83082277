/*
 * Hooks the plug-in's two background jobs into the host scheduler when the plug-in starts. Each
 * runner is registered under its key first, so a runner exists for that key when its job is
 * scheduled.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class JobRunnerRegistrar implements LifecycleAware {
  private final SchedulerService schedulerService;
  private final AvatarFetchJobRunner avatarFetchJobRunner;
  private final UpdateCertMetadataJobRunner updateCertMetadataJobRunner;

  @Inject
  public JobRunnerRegistrar(@ComponentImport SchedulerService schedulerService,
      AvatarFetchJobRunner avatarFetchJobRunner, UpdateCertMetadataJobRunner updateCertMetadataJobRunner) {
    this.schedulerService = schedulerService;
    this.avatarFetchJobRunner = avatarFetchJobRunner;
    this.updateCertMetadataJobRunner = updateCertMetadataJobRunner;
  }

  @Override
  public void onStart() {
    schedulerService.registerJobRunner(AvatarFetchJobRunner.JOB_RUNNER_KEY, avatarFetchJobRunner);
    schedulerService.registerJobRunner(UpdateCertMetadataJobRunner.JOB_RUNNER_KEY, updateCertMetadataJobRunner);
    // Intervals are in milliseconds: 3,600,000 for the hourly avatar job and 86,400,000 for the
    // daily metadata refresh; each directory's own frequency decides whether an hourly run
    // fetches.
    schedulerService.scheduleJob(AvatarFetchJobRunner.JOB_RUNNER_KEY, TimeUnit.HOURS.toMillis(1));
    schedulerService.scheduleJob(UpdateCertMetadataJobRunner.JOB_RUNNER_KEY, TimeUnit.DAYS.toMillis(1));
  }
}

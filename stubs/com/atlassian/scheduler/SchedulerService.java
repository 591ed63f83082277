// Stand-in for Jira's scheduler: runs each job at once, then on its interval.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Map;
import java.util.concurrent.*;

import org.slf4j.*;

public class SchedulerService {
  private static final Logger log = LoggerFactory.getLogger(SchedulerService.class);
  private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
    runners.put(key, runner);
  }

  /**
   * Takes a runner key and interval where the scheduler takes a JobId and JobConfig.
   */
  public void scheduleJob(JobRunnerKey key, long intervalMillis) {
    executor.scheduleAtFixedRate(() -> {
      try {
        log.info("Job {}: {}", key, runners.get(key).runJob(new JobRunnerRequest()));
      } catch (RuntimeException e) {
        log.error("Job {} failed", key, e);
      }
    }, 0, intervalMillis, TimeUnit.MILLISECONDS);
  }
}

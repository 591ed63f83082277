// Stand-in for Atlassian Scheduler.
package com.atlassian.scheduler;

public interface JobRunner {
  JobRunnerResponse runJob(JobRunnerRequest request);
}

// Stand-in for Atlassian Scheduler.
package com.atlassian.scheduler;

/**
 * A string outcome here, not the scheduler's RunOutcome.
 */
public record JobRunnerResponse(String outcome, String message) {
  public static JobRunnerResponse success() {
    return success("");
  }

  public static JobRunnerResponse success(String message) {
    return new JobRunnerResponse("SUCCESS", message);
  }

  public static JobRunnerResponse failed(String message) {
    return new JobRunnerResponse("FAILED", message);
  }

  public static JobRunnerResponse aborted(String message) {
    return new JobRunnerResponse("ABORTED", message);
  }
}

// Stand-in for Atlassian Scheduler.
package com.atlassian.scheduler;

/**
 * Empty here; the scheduler's request gives job id, start time and config.
 */
public class JobRunnerRequest {
}

// Stand-in for Crowd.
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {
}

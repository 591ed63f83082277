// Stand-in for Crowd.
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {
}

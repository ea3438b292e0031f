package com.dordavia.sling.status;

/**
 * Task progress status
 */
public enum TaskStatus {
    NOT_STARTED, IN_PROGRESS, COMPLETED, ERROR
}

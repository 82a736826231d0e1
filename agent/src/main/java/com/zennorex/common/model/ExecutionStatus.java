/*
 * Lists the four states an execution can be recorded in.
 */
package com.zennorex.common.model;

public enum ExecutionStatus {
    RUNNING,
    COMPLETED,
    FAILED,
    ABANDONED
}

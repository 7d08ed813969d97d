/*
 * Lists the states a resource download can be in.
 */
package com.ss.ugc.effectplatform.algorithm.download;

public enum ResourceDownloadState {
    QUEUED,
    DOWNLOADING,
    VERIFYING,
    PAUSED,
    SUCCEEDED,
    FAILED,
    CANCELED
}

/*
 * Download lifecycle states. isTerminal is true only for SUCCEEDED, FAILED and CANCELED, so PAUSED
 * still counts as ongoing.
 */
package com.bytedance.android.input.download.resource.api;

/**
 * 统一资源下载状态（不依赖 Android 类型）。
 */
public enum ResourceDownloadState {
    QUEUED,
    DOWNLOADING,
    VERIFYING,
    PAUSED,
    SUCCEEDED,
    FAILED,
    CANCELED;

    public boolean isTerminal() {
        return this == SUCCEEDED || this == FAILED || this == CANCELED;
    }
}

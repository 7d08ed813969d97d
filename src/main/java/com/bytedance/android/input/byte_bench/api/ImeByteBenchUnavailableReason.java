/*
 * Four reasons ByteBench can be unavailable, as plain constants without data.
 */
package com.bytedance.android.input.byte_bench.api;

/**
 * ByteBench 不可用的原因。
 */
public enum ImeByteBenchUnavailableReason {
    SERVICE_UNAVAILABLE,
    NOT_INITIALIZED,
    NOT_READY,
    SDK_ERROR
}

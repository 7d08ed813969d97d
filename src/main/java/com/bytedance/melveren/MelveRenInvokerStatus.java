/*
 * Status codes returned by invoker operations: 0 for success and a distinct negative value for
 * each failure kind.
 */
package com.bytedance.melveren;

public enum MelveRenInvokerStatus {
    SUCCESS(0),
    INVALID_ARGUMENT(-1),
    CALLBACK_REQUIRED(-2),
    CALLBACK_EXECUTOR_REQUIRED(-3),
    INVALID_PARAMS(-4),
    METHOD_NOT_SUPPORTED(-5),
    CALL_MODE_NOT_SUPPORTED(-6),
    NOT_READY(-7),
    CLOSED(-8),
    API_UNAVAILABLE(-9),
    LISTENER_ALREADY_REGISTERED(-10),
    LISTENER_NOT_REGISTERED(-11),
    EVENT_NOT_SUPPORTED(-12);

    /**
     * Cached once, so fromValue does not copy the constant array on every lookup.
     */
    private static final MelveRenInvokerStatus[] VALUES = values();
    private final int mValue;

    MelveRenInvokerStatus(int i) {
        this.mValue = i;
    }

    /**
     * Linear search by code; unknown codes such as -99 or 1 map to API_UNAVAILABLE rather than
     * throwing.
     */
    public static MelveRenInvokerStatus fromValue(int i) {
        for (MelveRenInvokerStatus melveRenInvokerStatus : VALUES) {
            if (melveRenInvokerStatus.mValue == i) {
                return melveRenInvokerStatus;
            }
        }
        return API_UNAVAILABLE;
    }

    public int getValue() {
        return this.mValue;
    }
}

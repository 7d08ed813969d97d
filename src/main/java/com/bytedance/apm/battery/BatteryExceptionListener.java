/*
 * Three battery issue kinds: alarm, wake lock and location.
 */
package com.bytedance.apm.battery;

public enum BatteryExceptionListener$IssueType {
    ALARM,
    WAKELOCK,
    LOCATION;
}

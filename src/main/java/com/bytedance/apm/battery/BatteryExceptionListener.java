/*
 * Three battery issue kinds: alarm, wake lock and location.
 */
package com.bytedance.apm.battery;

public interface BatteryExceptionListener {
    enum IssueType {
        ALARM,
        WAKELOCK,
        LOCATION;
    }
}

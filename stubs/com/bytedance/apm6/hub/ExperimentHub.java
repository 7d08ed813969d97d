/*
 * Stand-in for the APM SDK's experiment hub, which no registry serves. The app has no experiment
 * service to fill it, so each key answers its default's value.
 */
package com.bytedance.apm6.hub;

import java.util.function.Supplier;

public class ExperimentHub {
    public static Object getValue(Object key, Supplier<?> fallback) {
        return fallback.get();
    }
}

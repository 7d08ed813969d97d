/*
 * Stand-in for an obfuscated service lookup helper of the original build, not decoded (it only
 * shares Gson's package name): h finds the implementation in the app's service registry.
 */
package com.google.gson.internal;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;
import services.SafeServiceManager;

public final class c {
    private c() {
    }

    public static <T> T h(KClass<T> type) {
        return SafeServiceManager.get(JvmClassMappingKt.getJavaClass(type));
    }
}

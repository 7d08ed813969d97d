/*
 * Prepares the key-value store at startup. It gives KevaBuilder the context, forces Keva
 * initialization, and then notifies ByteBenchCollectionExperiment when it is enabled.
 */
package com.evnoza;

import android.content.Context;

import com.evnoza.runtime.ByteBenchCollectionExperiment;
import com.bytedance.keva.Keva;
import com.bytedance.keva.KevaBuilder;

public class BXRepoCenter {
    public static void init(Context context) {
        // Setup Context for KevaBuilder.
        KevaBuilder.getInstance().setContext(context);
        // Initialize Keva.
        Keva.forceInit();

        // Comes after forceInit, so onKevaReady is never reached before initialization.
        if (ByteBenchCollectionExperiment.isEnabled()) {
            ByteBenchCollectionExperiment.onKevaReady();
        }
    }
}

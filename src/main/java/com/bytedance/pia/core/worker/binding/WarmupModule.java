/*
 * Lets script code call finishWarmup, which marks the owning PiaWorker's warmup as done and runs
 * its completion callback if one is set.
 */
package com.bytedance.pia.core.worker.binding;

import android.content.Context;

import com.bytedance.pia.core.worker.PiaWorker;
import com.bytedance.vmsdk.jsbridge.JSModule;
import com.bytedance.vmsdk.jsbridge.JsBridgeMethod;

public class WarmupModule extends JSModule {
    public static final String NAME = "WarmupModule";
    private final PiaWorker worker;

    public WarmupModule(Context context, Object object) {
        super(context, object);
        // The second constructor argument must be a PiaWorker, or this cast throws
        // ClassCastException.
        this.worker = (PiaWorker) object;
    }

    @JsBridgeMethod
    public void finishWarmup() {
        // The timestamp, the flag and the callback run all happen together under the worker's
        // lock.
        synchronized (worker) {
            worker.warmupFinishTime = System.currentTimeMillis();
            worker.warmupFinished = true;
            if (worker.onWarmupFinished != null) {
                worker.onWarmupFinished.run();
            }
        }
    }
}

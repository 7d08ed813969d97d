/* Stand-in for the PIA SDK's script worker: its warmup state and the callback run when warmup finishes. */
package com.bytedance.pia.core.worker;

public class PiaWorker {
    public long warmupFinishTime;
    public boolean warmupFinished;
    public Runnable onWarmupFinished;
}

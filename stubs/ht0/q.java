/*
 * Stand-in for an obfuscated download snapshot type of the effect platform SDK, not decoded: a is
 * the task id, c_3 the state, d the bytes so far, e the total, f the attempt, g whether the file
 * came from the cache, h its path, i the SDK error code and j the time of the snapshot.
 */
package ht0;

import com.ss.ugc.effectplatform.algorithm.download.ResourceDownloadState;

public final class q {
    public final String a;
    public final ResourceDownloadState c_3;
    public final long d;
    public final long e;
    public final int f;
    public final boolean g;
    public final String h;
    public final int i;
    public final long j;

    public q(String taskId, ResourceDownloadState state, long bytes, long total, int attempt, boolean fromCache,
             String path, int errorCode, long time) {
        a = taskId;
        c_3 = state;
        d = bytes;
        e = total;
        f = attempt;
        g = fromCache;
        h = path;
        i = errorCode;
        j = time;
    }
}

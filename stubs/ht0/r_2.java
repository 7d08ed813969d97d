/*
 * Stand-in for an obfuscated download task of the effect platform SDK, not decoded: a is its id,
 * a() its snapshot, b() its id again, c() resumes it.
 */
package ht0;

public abstract class r_2 {
    public final String a;

    protected r_2(String taskId) {
        a = taskId;
    }

    public abstract q a();

    public String b() {
        return a;
    }

    public abstract boolean c();

    public abstract boolean cancel();

    public abstract boolean pause();
}

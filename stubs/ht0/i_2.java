/*
 * Stand-in for an obfuscated download listener of the effect platform SDK, not decoded: a
 * progress, b failed, c started, d paused, e canceled, f succeeded.
 */
package ht0;

public abstract class i_2 {
    public void a(q snapshot) {
    }

    public void b(q snapshot, Exception error) {
    }

    public void c(q snapshot) {
    }

    public void d(q snapshot) {
    }

    public void e(q snapshot) {
    }

    public void f(q snapshot) {
    }
}

/*
 * Stand-in for an obfuscated TTNet retrofit response type of the original build, not decoded:
 * a() tells whether the request succeeded and b holds the body.
 */
package com.bytedance.retrofit2;

public class p0_2<T> {
    private final boolean successful;
    public final T b;

    public p0_2(boolean successful, T body) {
        this.successful = successful;
        this.b = body;
    }

    public boolean a() {
        return successful;
    }
}

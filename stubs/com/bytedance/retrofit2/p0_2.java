/*
 * Stand-in for an obfuscated TTNet retrofit response type of the original build, not decoded:
 * a is the raw response, b the body of a successful call and c the error body; a() tells whether
 * the call succeeded.
 */
package com.bytedance.retrofit2;

public class p0_2<T> {
    public final RawResponse a;
    public final T b;
    public final T c;

    public p0_2(RawResponse raw, T body, T errorBody) {
        this.a = raw;
        this.b = body;
        this.c = errorBody;
    }

    public boolean a() {
        return a.getStatusCode() >= 200 && a.getStatusCode() < 300;
    }
}

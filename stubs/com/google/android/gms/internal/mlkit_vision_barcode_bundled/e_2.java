/*
 * Stand-in for an obfuscated helper of the original build, which is not decoded: it wraps a
 * throwable as a failed xu0.Result.
 */
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

import xu0.Result;

public final class e_2 {
    private e_2() {}

    public static Object j(Throwable e) {
        return new Result.Failure(e);
    }
}

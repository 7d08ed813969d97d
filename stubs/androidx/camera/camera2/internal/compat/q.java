/*
 * Stand-in for an obfuscated helper of the original build, which is not decoded: it keeps the
 * typeface call running by handing the typeface back unchanged.
 */
package androidx.camera.camera2.internal.compat;

import android.graphics.Typeface;

public final class q {
    private q() {}

    public static Typeface c(Typeface typeface) {
        return typeface;
    }
}

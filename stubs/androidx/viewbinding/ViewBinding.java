/*
 * Stand-in for AndroidX's view binding runtime (androidx.viewbinding), which no registry serves:
 * the type every generated binding implements.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}

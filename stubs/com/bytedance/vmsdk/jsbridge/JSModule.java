/* Stand-in for the VMSDK's script module base: the context and the object the module serves. */
package com.bytedance.vmsdk.jsbridge;

import android.content.Context;

public abstract class JSModule {
    protected final Context context;
    protected final Object owner;

    protected JSModule(Context context, Object owner) {
        this.context = context;
        this.owner = owner;
    }
}

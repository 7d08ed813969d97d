/*
 * A zero-argument function that returns a fixed message for a failed dictionary save at shutdown.
 */
package com.bytedance.android.input.manager

object SaveFailureMessage : () -> Any {
    override fun invoke(): Any {
        return "shutdown dictionary save failed"
    }
}

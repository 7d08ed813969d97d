package com.bytedance.android.doubaoime.activity

import logging.ImeLog

object ErrorLogger {
    /** Logs [message] followed by [error] under [tag]. */
    fun logError(error: Throwable, message: String, tag: String) = ImeLog.error(tag, message + error, error)
}

package com.bytedance.android.doubaoime

/** Work posted to an executor; [id] names the post in the logs. */
class RunnableTask(val id: Int, private val block: Runnable) : Runnable {
    override fun run() = block.run()
}

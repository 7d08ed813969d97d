package handler

/** What an [com.bytedance.android.input.manager.ActionReceiver] runs for its broadcast. */
fun interface BroadcastActionHandler {
    fun onAction()
}

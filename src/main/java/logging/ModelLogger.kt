/*
 * Writes offline model lines under the OfflineModel tag: events at info level, failures at error
 * level with the throwable attached.
 */
package logging

import com.bytedance.android.input.speech.offline_model.storage.EnabledModelRecord

/** The offline model's log lines. */
object ModelLogger {
    private const val TAG = "OfflineModel"

    fun i(message: String) = ImeLog.info(TAG, message)

    fun log(message: String) = i(message)

    fun logFailure(event: String, error: Throwable) = ImeLog.error(TAG, "event = $event, error = $error", error)

    /**
     * A null record prints null for model, version and path.
     */
    fun logModelEvent(record: EnabledModelRecord?, event: String) =
        i("event = $event, model = ${record?.model}, version = ${record?.version}, path = ${record?.path}")
}

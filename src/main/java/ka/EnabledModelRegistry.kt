package ka

import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.bytedance.android.input.speech.offline_model.storage.EnabledModelRecord
import com.google.gson.Gson

/** The enabled offline model's record, kept as JSON in ImeKv. */
object EnabledModelRegistry {
    const val KEY = "offline_model_enabled_record"
    private val gson = Gson()

    @Synchronized
    fun enabledRecord(): EnabledModelRecord? =
        ImeKv.get(KvRepoStrategy.DEFAULT_MULTI_PROCESS, KEY, "").takeIf { it.isNotEmpty() }
            ?.let { gson.fromJson(it, EnabledModelRecord::class.java) }

    @Synchronized
    fun save(record: EnabledModelRecord) = ImeKv.put(KvRepoStrategy.DEFAULT_MULTI_PROCESS, KEY, gson.toJson(record))

    @Synchronized
    fun clear() = ImeKv.put(KvRepoStrategy.DEFAULT_MULTI_PROCESS, KEY, "")

    /** Runs [block] with the enabled record, while no other thread reads the registry. */
    @Synchronized
    fun <T> withEnabledRecord(block: (EnabledModelRecord?) -> T): T = block(enabledRecord())
}

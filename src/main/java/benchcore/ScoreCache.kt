package benchcore

import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.google.gson.Gson

/** The last scores read, kept in ImeKv for queries that cannot reach the benchmark. */
object ScoreCache {
    private const val KEY = "byte_bench_scores"
    private val gson = Gson()

    fun read(): ByteBenchFeatures.Scores? =
        ImeKv.get(KvRepoStrategy.DEFAULT, KEY, "").takeIf { it.isNotEmpty() }
            ?.let { gson.fromJson(it, ByteBenchFeatures.Scores::class.java) }

    /** Stores [scores]; false when they were stored already. */
    fun save(scores: ByteBenchFeatures.Scores): Boolean {
        val json = gson.toJson(scores)
        if (ImeKv.get(KvRepoStrategy.DEFAULT, KEY, "") == json) return false
        ImeKv.put(KvRepoStrategy.DEFAULT, KEY, json)
        return true
    }
}

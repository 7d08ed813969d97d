package e5

/** The common input config: the apps whose fields take host pinyin, and the benchmark score cache. */
data class CommonConfig(
    val pinyinEnabledHosts: List<String>?,
    val pinyinDisabledHosts: List<String>?,
    val pinyinAllowedHosts: List<String>?,
    val isPinyinEnabledByDefault: Boolean,
    val isByteBenchEnabled: Boolean,
)

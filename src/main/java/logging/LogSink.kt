package logging

/** Where the effect platform's debug lines go: the app's debug log. */
object LogSink : (String) -> Unit {
    override fun invoke(line: String) = ImeLog.debug("EffectPlatform", line)
}

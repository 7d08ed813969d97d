package asrmodel

/** Called when the offline model is released. */
typealias ModelReleaseListener = () -> Unit

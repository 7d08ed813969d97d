package ia

/** Told when the enabled offline model changed, or when the model in use was released. */
interface EnabledModelCallbacks {
    fun onEnabledChanged()

    fun onOperationReleased()
}

package cloud.miridex.lume

/**
 * One host audio source. [id] identifies the source; [name] is only presentation copy.
 */
data class AudioOutputInfo(
    val id: String,
    val name: String,
    val isDefault: Boolean,
    val selectable: Boolean
)

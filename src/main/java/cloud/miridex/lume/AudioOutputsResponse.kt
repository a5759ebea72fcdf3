package cloud.miridex.lume

/** Audio sources listed by the host, with the active selection. */
data class AudioOutputsResponse(
    val activeSelectionId: String,
    val outputs: List<AudioOutputInfo>
)

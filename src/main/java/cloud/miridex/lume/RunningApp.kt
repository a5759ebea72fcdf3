package cloud.miridex.lume

/** A running app window as reported by the agent. */
data class RunningApp(
    val hwnd: Long,
    val title: String,
    val processName: String,
    val pid: Int,
    val minimized: Boolean,
) {
    /** The window's trimmed title, or the process name when the title is empty. */
    val displayTitle: String
        get() = title.trim().ifEmpty { processName }
}

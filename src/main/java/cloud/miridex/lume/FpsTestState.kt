/*
 * Holds one guided FPS test run's state and renders it as a French plain-text report through
 * report().
 */
package cloud.miridex.lume

data class FpsTestState(
    val runId: String,
    val elapsedMs: Long,
    val stage: Int,
    val message: String,
    val finished: Boolean = false,
    val cleanup: String = "Pas encore demandée",
    val observations: List<String> = emptyList(),
) {
    fun report(): String = buildString {
        appendLine("LUME — test FPS guidé")
        appendLine("Exécution : $runId")
        appendLine(message)
        // Integer division truncates, so 999 ms shows as 0s and 2500 ms as 2s.
        appendLine("Durée observée : ${elapsedMs / 1_000}s")
        appendLine("Restauration : $cleanup")
        appendLine("Les commandes émises ne sont pas des acquittements Helio. Ces observations ne prouvent pas une cause matérielle ni une latence physique.")
        appendLine()
        // Observations follow the blank line, one per line, with no trailing newline.
        append(observations.joinToString("\n"))
    }
}

/*
 * Maps a previously chosen monitor onto a fresh monitor list. It matches by captureIdentity when
 * that is non-blank, and otherwise by equality. It throws ActionRefuseeException unless exactly
 * one output matches and its index is non-negative and unique in the fresh list.
 */
package cloud.miridex.lume

internal fun resolveDisplaySelection(
    selected: MonitorInfo,
    fresh: MonitorsResponse,
): MonitorInfo {
    val matches = selected.captureIdentity
        ?.takeIf { it.isNotBlank() }
        ?.let { identity -> fresh.outputs.filter { it.captureIdentity == identity } }
        ?: fresh.outputs.filter { it == selected }
    val resolved = matches.singleOrNull()
        ?: throw ActionRefuseeException(
            "Cet écran a disparu ou son identité a changé. Actualise la liste et choisis à nouveau."
        )
    // L'index retenu doit être valide et unique dans la nouvelle liste.
    if (resolved.index < 0 || fresh.outputs.count { it.index == resolved.index } != 1) {
        throw ActionRefuseeException(
            "La liste des écrans est ambiguë. Aucun changement demandé."
        )
    }
    return resolved
}

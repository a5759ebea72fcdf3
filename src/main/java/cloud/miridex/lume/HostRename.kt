/*
 * Validates a new host name, then renames a host through supplied discovery and rename calls. The
 * rename counts as done only when a fresh read of the inventory shows the new name. Every read and
 * the write first check that the coroutine is still active.
 */
package cloud.miridex.lume

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Trims the name, then accepts 1 to 64 code points with no control characters, or returns null.
 * For example, "  PC  " becomes "PC", and a name containing a newline is rejected.
 */
internal fun normalizedHostName(raw: String): String? =
    raw.trim().takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= 64 && it.none(Char::isISOControl) }

/** Lecture → écriture si nécessaire → relecture ; aucune réussite locale sans confirmation du serveur. */
internal suspend fun renameHostConfirmed(
    hostId: String,
    rawName: String,
    discover: suspend () -> List<CloudDevice>,
    rename: suspend (String, String) -> Unit,
): CloudDevice {
    val name = requireNotNull(normalizedHostName(rawName)) { "Nom invalide" }
    suspend fun read(): CloudDevice {
        currentCoroutineContext().ensureActive()
        val devices = discover()
        currentCoroutineContext().ensureActive()
        val matches = devices.filter { it.id == hostId && it.deviceKind == CloudDeviceKind.HELIO }
        // Exactly one HELIO device with this id must exist, so zero matches or a duplicate id both
        // throw.
        return matches.singleOrNull() ?: error("PC absent de l’inventaire")
    }
    val before = read()
    // An unchanged name returns the current device without calling rename, so repeating a finished
    // rename sends nothing.
    if (before.name == name) return before
    // A cancellation during the first read stops the call here, before anything is written.
    currentCoroutineContext().ensureActive()
    rename(hostId, name)
    val after = read()
    return after.takeIf { it.name == name } ?: error("Nom non confirmé par le serveur")
}

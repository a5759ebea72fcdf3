package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Journals the request before calling start so that the client id sent matches a recorded
 * operation.
 */
internal suspend fun createTrackedVirtualDisplay(
    journal: VirtualDisplayJournal,
    scope: String,
    verify: suspend () -> Unit = {},
    start: suspend (String) -> VirtualPlayResult,
): VirtualPlayResult {
    verify()
    val operation =
        withContext(Dispatchers.IO) {
            journal.beginCreation(scope)
        }
    val result = start(operation.clientId)
    val createdId = result.activeSession?.clientId
    // A session carrying another request's id throws before anything is journaled. A null session
    // passes this check.
    check(createdId == null || createdId == operation.clientId) {
        "La réponse Helio correspond à une autre demande. Aucune bascule autorisée."
    }

    if (result.ok) {
        withContext(Dispatchers.IO) {
            journal.created(scope, operation, result.activeSession)
        }
    }
    return result
}

internal suspend fun restoreTrackedVirtualDisplay(
    journal: VirtualDisplayJournal,
    scope: String,
    restore: suspend () -> VirtualRestoreResult,
): VirtualRestoreResult {
    val operation =
        withContext(Dispatchers.IO) {
            journal.beginRestoration(scope)
        }
    val result = restore()
    // Unverified restores leave the restoration entry open.
    if (result.verified) {
        withContext(Dispatchers.IO) {
            journal.restored(scope, operation)
        }
    }
    return result
}

/*
 * Keeps one VirtualOperation per scope in SharedPreferences as JSON, so virtual display requests
 * can be tracked per account and host. Creation calls beginCreation, hands the new client id to
 * the start call, then confirms with created. Restoration calls beginRestoration, then restored
 * removes the entry. observe reconciles the stored entry with the session the host reports. Every
 * journal method runs under one process-wide lock, and a failed commit throws.
 */
package cloud.miridex.lume

import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class VirtualDisplayJournal(private val preferences: SharedPreferences) {
  /**
   * Returns null only when no entry exists. A wrong schema, missing field or unknown phase all
   * fall to the catch.
   */
  fun read(scope: String): VirtualOperation? = synchronized(lock) {
    preferences.getString(key(scope), null)?.let {
      try {
        val value = JSONObject(it)
        require(value.getInt("schema") == 1)
        // optString turns a stored JSONObject.NULL into the text "null", so that text and blank
        // values become a null session.
        VirtualOperation(
          value.getString("client"),
          value.getLong("revision"),
          VirtualOperationPhase.valueOf(value.getString("phase")),
          value.getLong("started"),
          value.optString("session").takeIf { session -> session.isNotBlank() && session != "null" },
        )
      } catch (_: Exception) {
        // A corrupt entry is kept as a blocking placeholder instead of being dropped
        VirtualOperation("unreadable", 0, VirtualOperationPhase.CREATING, 0, null)
      }
    }
  }

  fun beginCreation(scope: String): VirtualOperation = synchronized(lock) {
    val current = read(scope)
    if (current?.blocksCreation == true) error("Une demande virtuelle reste à vérifier sur ce PC.")
    // At most 128 tracked scopes may be stored at once
    if (!preferences.contains(key(scope)) && preferences.all.keys.count { it.startsWith(PREFIX) } >= 128)
      error("Le suivi des écrans est plein. Vérifie les demandes précédentes avant de créer un écran.")
    // The entry is committed before the client id is returned, so it exists before the start call
    // is sent.
    VirtualOperation(UUID.randomUUID().toString(), 1, VirtualOperationPhase.CREATING, System.currentTimeMillis(), null)
      .also { write(scope, it) }
  }

  /**
   * Keeps the existing client id, start time and session, and raises the revision: revision 1
   * becomes 2. With no entry, it uses a fresh id at revision 1.
   */
  fun beginRestoration(scope: String, release: Boolean = false): VirtualOperation = synchronized(lock) {
    val current = read(scope)
    VirtualOperation(
      current?.clientId ?: UUID.randomUUID().toString(),
      (current?.revision ?: 0L) + 1,
      if (release) VirtualOperationPhase.RELEASING else VirtualOperationPhase.RESTORING,
      current?.startedMs ?: System.currentTimeMillis(),
      current?.sessionId,
    ).also { write(scope, it) }
  }

  fun created(scope: String, ticket: VirtualOperation, active: VirtualActiveSession?) = synchronized(lock) {
    // Data-class equality means any later write, such as a restoration bump, turns this into a
    // no-op.
    if (read(scope) == ticket && (active == null || active.clientId == ticket.clientId)) {
      write(scope, ticket.copy(phase = VirtualOperationPhase.ACTIVE, sessionId = active?.sessionId))
    }
  }

  fun restored(scope: String, ticket: VirtualOperation) = synchronized(lock) {
    // If the entry no longer equals the ticket, nothing is removed and no error is raised.
    if (read(scope) == ticket && !preferences.edit().remove(key(scope)).commit())
      error("Restauration confirmée, mais mise à jour du suivi local impossible.")
  }

  fun observe(scope: String, active: VirtualActiveSession?): VirtualOperation? = synchronized(lock) {
    val current = read(scope) ?: return null
    val next = when {
      // For example, a CREATING entry with no session, seeing client-matching session "s1",
      // becomes ACTIVE with "s1". Other phases keep their phase.
      active != null && active.clientId == current.clientId && (current.sessionId == null || current.sessionId == active.sessionId) ->
        current.copy(
          phase = if (current.phase == VirtualOperationPhase.CREATING) VirtualOperationPhase.ACTIVE else current.phase,
          sessionId = active.sessionId,
        )
      // A session recorded as ACTIVE or RELEASING that the host no longer reports is marked
      // ABSENT.
      active == null && current.sessionId != null && current.phase in setOf(VirtualOperationPhase.ACTIVE, VirtualOperationPhase.RELEASING) ->
        current.copy(phase = VirtualOperationPhase.ABSENT)
      else -> current
    }
    if (next != current) write(scope, next)
    next
  }

  private fun key(scope: String): String {
    // Any scope other than 64 lowercase hex characters throws, even on read.
    require(Regex("[0-9a-f]{64}").matches(scope))
    return PREFIX + scope
  }

  private fun write(scope: String, operation: VirtualOperation) {
    if (!preferences.edit().putString(
        key(scope),
        JSONObject()
          .put("schema", 1)
          .put("client", operation.clientId)
          .put("revision", operation.revision)
          .put("phase", operation.phase.name)
          .put("started", operation.startedMs)
          .put("session", operation.sessionId ?: JSONObject.NULL)
          .toString(),
      ).commit()) error("Impossible de conserver le suivi de l’écran. Aucune nouvelle commande ne doit être envoyée.")
  }

  companion object {
    private const val PREFIX = "virtual_operation_v1_"
    /**
     * The lock is shared by every journal instance, even those using different preferences.
     */
    private val lock = Any()

    // Hex SHA-256 of the normalized account and the host
    fun scope(account: String?, host: String) = MessageDigest.getInstance("SHA-256")
      .digest("${(account ?: "").trim().lowercase()}\u0000$host".toByteArray())
      .joinToString("") { "%02x".format(it.toInt() and 255) }
  }
}

internal suspend fun createTrackedVirtualDisplay(
    journal: VirtualDisplayJournal,
    scope: String,
    verify: suspend () -> Unit = {},
    start: suspend (String) -> VirtualPlayResult,
): VirtualPlayResult {
    // verify runs before anything is written, so a failed check leaves the journal untouched.
    verify()
    val operation =
        withContext(Dispatchers.IO) {
            journal.beginCreation(scope)
        }
    val result = start(operation.clientId)
    val createdId = result.activeSession?.clientId
    // On a mismatch this throws after the CREATING entry was written, and that entry stays.
    check(createdId == null || createdId == operation.clientId) {
        "La réponse Helio correspond à une autre demande. Aucune bascule autorisée."
    }

    // A failed start leaves the entry in CREATING.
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
    // An unverified restore keeps the entry with its raised revision and RESTORING phase.
    if (result.verified) {
        withContext(Dispatchers.IO) {
            journal.restored(scope, operation)
        }
    }
    return result
}

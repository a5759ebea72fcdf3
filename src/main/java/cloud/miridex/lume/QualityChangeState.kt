/*
 * Tracks at most one in-flight quality change, which finalizeQualityChange drives to its end:
 * begin creates the Request, then finalizeQualityChange checks it is still current, applies it for
 * the session, optionally persists it, and calls finish. Requests are compared by identity, so a
 * flow holding an older Request can no longer clear or reword a newer one. The saving flag set by
 * saving() only changes which message cancel() shows.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException

/**
 * Tracks one pending quality change until it is confirmed, declined or
 * cancelled, along with the feedback message shown for it.
 */
class QualityChangeState {
    /**
     * Not a data class, so two requests with the same values still differ; == checks identity.
     */
    class Request(val quality: QualityPreset, val remember: Boolean)

    var pending: Request? = null
        private set
    var message: String? = null
        private set
    var failedQuality: QualityPreset? = null
        private set
    private var saving = false

    fun begin(quality: QualityPreset, remember: Boolean): Request? {
        // A second begin while one is pending returns null and leaves the current request and
        // message untouched.
        if (pending != null) return null
        val request = Request(quality, remember)
        pending = request
        message = "Demande ${quality.libelle} en cours… Le profil précédent reste la référence jusqu’à la réponse."
        failedQuality = null
        saving = false
        return request
    }

    /** Returns false when the request is no longer pending or is not to be remembered. */
    fun saving(request: Request): Boolean {
        if (pending != request || !request.remember) return false
        saving = true
        message = "Offre acceptée par Helio. Choix actif pour cette session ; enregistrement du profil en cours…"
        return true
    }

    /** A stale flow loses all permission to clear a newer request or update feedback. */
    fun finish(request: Request, accepted: Boolean, saved: Boolean = false): Boolean {
        if (pending != request) return false
        pending = null
        // A declined IMAGE request sets failedQuality to IMAGE; any accepted request sets it to
        // null.
        failedQuality = request.quality.takeIf { !accepted }
        saving = false
        message = if (accepted) "Offre acceptée par Helio. " + (
            if (!request.remember) "Choix limité à cette session."
            else if (saved) "Préférence mémorisée pour la portée choisie."
            else "Enregistrement non confirmé. Le choix reste actif pour cette session ; vérifie le profil avant la prochaine connexion."
            ) + " La qualité reçue doit être vérifiée dans les mesures."
        else "Changement non confirmé. La préférence précédente est conservée. Choisis à nouveau un profil pour réessayer."
        return true
    }

    fun cancel() {
        if (pending != null) {
            // With nothing pending, the message is left as it was, while the other fields are
            // still reset.
            message = if (saving) {
                "Suivi de l’enregistrement interrompu. L’écriture peut avoir abouti ; relis le profil. État du flux à vérifier."
            } else {
                "Changement interrompu. Aucun nouveau profil mémorisé ; état du flux à vérifier."
            }
        }
        pending = null
        failedQuality = null
        saving = false
    }

    fun clear() {
        pending = null
        message = null
        saving = false
        failedQuality = null
    }
}

/** Guard persistence only while the caller's session is still current. */
suspend fun finalizeQualityChange(
    state: QualityChangeState,
    request: QualityChangeState.Request,
    accepted: Boolean,
    isCurrent: () -> Boolean,
    applyForSession: () -> Unit,
    persist: suspend () -> Unit,
    onSaved: () -> Unit,
    onSaving: () -> Unit = {},
): Boolean {
    fun current(): Boolean = state.pending == request && isCurrent()
    if (!current()) return false
    if (!accepted) return state.finish(request, accepted = false)
    applyForSession()
    if (!request.remember) return state.finish(request, accepted = true)
    state.saving(request)
    onSaving()
    val saved = try {
        persist()
        true
    } catch (cancellation: CancellationException) {
        if (state.pending == request) state.cancel()
        throw cancellation
    } catch (exception: Exception) {
        false
    }
    // persist may suspend, so ownership and session are checked again before reporting the
    // outcome.
    if (!current()) {
        if (state.pending == request) state.cancel()
        return false
    }
    if (saved) onSaved()
    return state.finish(request, accepted = true, saved = saved)
}

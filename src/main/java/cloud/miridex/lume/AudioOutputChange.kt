/*
 * Holds at most one pending audio source change together with the status message shown to the
 * user. A caller runs begin, then verify, then either reject or finish; cancel and clear abort at
 * any point. Each step compares pending with the given Request, and most steps also ask the
 * caller's current(), so results from a stale attempt are ignored. sessionOutputId keeps an
 * accepted choice that is not persisted, and finish clears it only after persist returns normally.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Tracks one explicit audio-source change from source verification to acceptance of the
 * offer and preference persistence.
 */
class AudioOutputChange {
    /**
     * Has no equals override, so pending comparisons match by identity: two requests with equal
     * fields are still different attempts.
     */
    class Request(val outputId: String, val label: String, val remember: Boolean)

    var pending: Request? = null
        private set
    var message: String? = null
        private set
    var sessionOutputId: String? = null
        private set
    /**
     * Tells cancel whether persist may already have written the preference.
     */
    private var saving = false

    /** Starts an attempt; returns null while another one is pending or the id is not normalized. */
    fun begin(id: String, label: String, remember: Boolean): Request? {
        // The id must already equal its normalized form; otherwise the attempt is refused.
        if (pending != null ||
            id != normalizeAndroidAudioOutputId(id)
        ) {
            return null
        }
        return Request(id, label, remember).also {
            pending = it
            saving = false
            message =
                "Source demandée : $label. " +
                    "Vérification avant reconnexion ; le choix précédent reste la référence."
        }
    }

    /** Checks that the requested source is listed exactly once as selectable. */
    suspend fun verify(
        request: Request,
        current: () -> Boolean,
        read: suspend () -> AudioOutputsResponse
    ) {
        // Checked again after the suspending read, because another attempt or a lost connection
        // may have replaced this one meanwhile. A failed check throws IllegalStateException with
        // the message.
        check(pending == request && current()) { "Demande audio périmée" }
        val outputs = read()
        // Throws CancellationException if the coroutine was cancelled during the read.
        currentCoroutineContext().ensureActive()
        check(pending == request && current()) { "Demande audio périmée" }
        if (request.outputId == "default") return
        // A count of zero means the source is absent or not selectable, and two or more means
        // duplicate ids. Both cases fail.
        check(
            outputs.outputs.count { it.id == request.outputId && it.selectable } == 1
        ) { "Source audio indisponible ou ambiguë. Actualise les sorties avant de choisir." }
    }

    /** Ends an attempt that the current connection could not confirm. */
    fun reject(request: Request, reason: String =
        "Changement non confirmé. Le choix précédent est conservé ; vérifie la connexion avant de réessayer."
    ) {
        // A request that is no longer current leaves the state untouched.
        if (pending != request) return
        pending = null
        saving = false
        message = reason
    }

    /**
     * Settles an answered attempt and, when asked, persists the choice. Returns false if the
     * attempt is no longer the current one.
     */
    suspend fun finish(
        request: Request,
        accepted: Boolean,
        current: () -> Boolean,
        persist: suspend () -> Unit,
        onSaved: () -> Unit,
        changed: () -> Unit = {}
    ): Boolean {
        fun owned() = pending == request && current()

        if (!owned()) return false
        if (!accepted) {
            reject(request)
            return true
        }
        val displayed = "Source demandée dans l’offre acceptée : ${request.label}."
        // Set before the remember test, so a session-only choice is also recorded.
        sessionOutputId = request.outputId
        if (!request.remember) {
            message = "$displayed Choix limité à cette session ; écoute et route effective à vérifier."
            pending = null
            return true
        }
        saving = true
        message = "Offre acceptée pour ${request.label}. Mémorisation en cours ; réception audio à vérifier."
        // Lets the caller show the saving message before persist suspends.
        changed()
        val persisted = try {
            persist()
            true
        } catch (e: CancellationException) {
            if (pending == request) cancel()
            throw e
        } catch (e: Exception) {
            false
        }
        // When another attempt took over, its state is left alone; cancel runs only if this
        // request is still pending.
        if (!owned()) {
            if (pending == request) cancel()
            return false
        }
        if (persisted) {
            onSaved()
            // The stored preference now carries the choice, so the session override is dropped.
            sessionOutputId = null
        }
        message = "$displayed " + if (persisted) {
            "Préférence mémorisée pour la portée choisie. "
        } else {
            "Enregistrement non confirmé ; choix conservé pour cette session seulement. Relis le profil. "
        } + "La réponse ne prouve ni la réception ni la sortie du son sur Android."
        pending = null
        saving = false
        return true
    }

    fun cancel() {
        // The message changes only when something was pending; otherwise the reset is silent.
        if (pending != null) {
            message = if (saving) {
                "Suivi de mémorisation interrompu. L’écriture peut avoir abouti ; relis le profil."
            } else {
                "Demande audio interrompue. Aucun nouveau choix mémorisé ; état du flux à vérifier."
            }
        }
        pending = null
        saving = false
    }

    fun clear() {
        cancel()
        sessionOutputId = null
        message = null
    }
}

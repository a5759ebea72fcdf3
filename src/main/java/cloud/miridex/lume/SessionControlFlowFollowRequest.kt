/*
 * Follows one control-transfer request until it can be acted on. It re-reads a known request or
 * opens a new one, then polls its status until approval, a final refusal state, or the time or
 * attempt limit. Each suspending call is followed by flow.checkpoint(token). The latest reference
 * shares the last status seen, so the retry button can follow the same request again.
 */
package cloud.miridex.lume

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal class SessionControlFlowFollowRequest(
    private val existing: NativeControlTransferRequest?,
    private val flow: SessionControlFlow,
    private val latest: Ref.ObjectRef<NativeControlTransferRequest>
) : suspend (Long) -> Unit {
    override suspend fun invoke(token: Long) {
        // A supplied request is re-read, not trusted, and the reply must carry the same id.
        val existingStatus = existing?.let { observed ->
            val status = checkNotNull(flow.service.status(observed.requestId))
            flow.checkpoint(token)
            check(status.requestId == observed.requestId)
            status
        }
        // A null from requestOrFree means control was already handed over, so there is nothing to
        // follow.
        val initial = existingStatus ?: requestOrFree(flow, token) ?: return
        val deadline = SystemClock.elapsedRealtime() + 65_000L
        var current = initial
        var attempt = 0
        var transientFailures = 0
        // Polling ends at whichever comes first: 65 seconds elapsed or 65 loop passes.
        while (attempt < 65) {
            flow.checkpoint(token)
            check(usableControlRequest(current) || current.state in setOf(
                NativeControlTransferState.DENIED,
                NativeControlTransferState.EXPIRED,
                NativeControlTransferState.CONSUMED
            ))
            // Recorded before branching, so the retry button below resumes from the most recent
            // status.
            latest.element = current
            when (current.state) {
                NativeControlTransferState.APPROVED -> {
                    // Tokens that are blank or longer than 512 characters become null and fail the
                    // check below.
                    val transfer = current.transferToken.takeUnless { t ->
                        t.isNullOrBlank() || t.length > 512
                    }
                    check(transfer != null && usableControlRequest(current))
                    val connect = flow.consume
                    flow.close()
                    connect(transfer)
                    return
                }

                NativeControlTransferState.PENDING -> {
                    // After a failed read the status is unchanged, so skipping this keeps the
                    // disruption notice on screen.
                    if (transientFailures == 0) {
                        flow.panel.notice(
                            "Demande envoyée · accord attendu sur l’autre appareil " +
                                "(${current.expiresInSeconds} s). Si tu fermes son flux, " +
                                "utilise Vérifier pour demander à Helio si les commandes sont libres."
                        )
                    }
                }

                else -> {
                    val cause = when (current.state) {
                        NativeControlTransferState.DENIED -> "L’autre appareil a refusé."
                        NativeControlTransferState.EXPIRED -> "L’autre appareil n’a pas répondu à temps."
                        else -> "Cette autorisation a déjà été utilisée."
                    }
                    flow.panel.notice("$cause Tu restes spectateur.")
                    // controlRequested is cleared before ask() so that a fresh request can be
                    // started.
                    flow.button("Faire une nouvelle demande") {
                        flow.controlRequested = false
                        flow.ask()
                    }
                    return
                }
            }
            // Checked only after the state is handled, so an approval read near the deadline is
            // still used.
            if (SystemClock.elapsedRealtime() >= deadline) break
            flow.pause()
            flow.checkpoint(token)
            try {
                val requestId = current.requestId
                val refreshed = checkNotNull(flow.service.status(requestId))
                flow.checkpoint(token)
                check(refreshed.requestId == requestId)
                current = refreshed
                transientFailures = 0
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                flow.checkpoint(token)
                val retryableNetwork = e is IOException ||
                    (e as? SignalingException)?.statusCode in setOf(408, 429, 500, 502, 503, 504)
                // Consecutive retryable failures raise the counter to 1, then 2. A third one is
                // rethrown. Any successful read resets the counter.
                if (!retryableNetwork || transientFailures >= 2) throw e
                transientFailures += 1
                DiagLog.add(
                    "controle: lecture temporairement indisponible, reprise bornee " +
                        "$transientFailures/3"
                )
                flow.panel.notice(
                    "Connexion momentanément perturbée · suivi de la même demande " +
                        "en cours ($transientFailures/3)."
                )
            }
            // Failed reads also use up an attempt.
            attempt += 1
        }
        flow.panel.notice("Attente terminée sans autorisation exploitable. Tu restes spectateur.")
        flow.button("Réessayer le suivi") {
            latest.element?.let { flow.observe(it) }
        }
    }

    // Opens a new request; when the server reports control as free, hands over without a token.
    private suspend fun requestOrFree(flow: SessionControlFlow, token: Long): NativeControlTransferRequest? {
        try {
            val request = flow.service.request()
            flow.checkpoint(token)
            return request
        } catch (e: SignalingException) {
            flow.checkpoint(token)
            // Only an error that reports control as available leads to a handover with a null
            // token. Other errors propagate.
            if (!e.isControlAvailable) throw e
            DiagLog.add("controle: Helio confirme le bail libre, nouvelle offre demandee")
            val connect = flow.consume
            flow.close()
            connect(null)
            return null
        }
    }

}

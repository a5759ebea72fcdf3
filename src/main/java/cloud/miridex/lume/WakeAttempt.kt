package cloud.miridex.lume

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Envoie une demande de réveil pour le PC [id] puis interroge l'inventaire
 * jusqu'à ce qu'il apparaisse en ligne ou que [timeoutMs] soit écoulé.
 * [current] doit rester vrai tant que cette tentative est la tentative active.
 */
internal suspend fun observeWake(
    id: String,
    read: suspend () -> List<CloudDevice>,
    send: suspend (String) -> WakeResult,
    local: suspend (String) -> Unit,
    current: () -> Boolean,
    progress: (String) -> Unit,
    now: () -> Long = SystemClock::elapsedRealtime,
    pause: suspend (Long) -> Unit = { delay(it) },
    timeoutMs: Long = 90_000L,
): WakeObservation {
    fun checkpoint() {
        check(current()) { "Tentative de réveil remplacée" }
    }

    coroutineContext.ensureActive()
    checkpoint()
    // Two matching entries also yield null and fail like a missing PC.
    val device = read().singleOrNull {
        it.id == id && it.deviceKind == CloudDeviceKind.HELIO && !it.inventoryCached
    } ?: error("PC absent du périmètre actualisé")
    coroutineContext.ensureActive()
    checkpoint()
    // An already online PC returns at once without sending a request, so requestId stays null.
    if (device.online) return WakeObservation(device, null, false)
    check(device.wakeAvailable || device.wakeLocalAvailable) {
        "Réveil indisponible : " + wakeUnavailableReason(device.wakeStatus)
    }

    val result = send(id)
    coroutineContext.ensureActive()
    checkpoint()
    if (!result.delivered) {
        // Aucun relais distant : repli sur le réveil local si une adresse MAC est connue.
        val localMac = result.localMac ?: error("Aucun relais n'a reçu la demande")
        local(localMac)
        coroutineContext.ensureActive()
        checkpoint()
    }
    // A blank requestId is reported as null.
    val requestId = result.requestId.ifBlank { null }

    val started = now()
    val observed = withTimeoutOrNull(timeoutMs) {
        // The injected clock is checked as well as the coroutine timeout, since pause and now may
        // run on different time.
        while (now() - started < timeoutMs) {
            val remaining = timeoutMs - (now() - started)
            progress(
                "Demande envoyée · attente du PC (" +
                    ((now() - started) / 1000).coerceAtLeast(0L) + " s / " +
                    timeoutMs / 1000 + " s)."
            )
            // The wait is capped at the time left, so the last pause cannot overshoot the
            // deadline.
            pause(minOf(2_000L, remaining))
            currentCoroutineContext().ensureActive()
            checkpoint()
            // A pause or read that ends past the deadline is not counted.
            if (now() - started >= timeoutMs) break

            // Une lecture en échec est ignorée ; la boucle réessaie au tour suivant.
            val devices = try {
                read()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            currentCoroutineContext().ensureActive()
            checkpoint()
            if (now() - started >= timeoutMs) break

            // An ambiguous match keeps polling rather than returning.
            devices?.singleOrNull {
                it.id == id && it.online && !it.inventoryCached && it.deviceKind == CloudDeviceKind.HELIO
            }?.let { return@withTimeoutOrNull it }
        }
        null
    }
    return WakeObservation(observed, requestId, true)
}

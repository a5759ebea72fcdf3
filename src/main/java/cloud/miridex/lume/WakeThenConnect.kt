/*
 * Wakes a cloud device and connects to it once it is seen again, as an extension on MainActivity.
 * observeWake is given callbacks to list devices, send a remote wake, send a local Wake-on-LAN
 * packet, check that the attempt is still current and report progress. Its result is used only
 * while the scope is active and the attempt epoch still accepts this attempt.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout

internal suspend fun MainActivity.runWakeThenConnect(
    scope: CoroutineScope,
    device: CloudDevice,
    attempt: Long,
) {
    try {
        val observation = observeWake(
            id = device.id,
            read = {
                withTimeout(20_000) {
                    observeDevices(scope, attempt)
                }
            },
            send = { deviceId ->
                withTimeout(20_000) {
                    wakeDevice(deviceId)
                }
            },
            local = { target ->
                sendLocalWakeOnLan(target)
            },
            current = { scope.isActive && connectionAttemptEpoch.accepts(attempt) },
            progress = { message ->
                status.text = message
                mettreAJourPreparation(message)
            },
        )

        // Checked again after suspending, because cancellation or a newer attempt may have
        // replaced this one, and stale results must not touch the UI.
        if (!scope.isActive || !connectionAttemptEpoch.accepts(attempt)) return
        val observed = observation.device
        if (observed != null) {
            wakingDeviceId = null
            status.text = device.name + " est joignable · connexion…"
            connectTo(observed)
        } else {
            status.text = device.name + " ne s'est pas présenté après 90 s. Vérifie le BIOS et le type de veille."
            mettreAJourPreparation(
                "Le PC n’est pas revenu en ligne après 90 s. Le réveil n’est pas confirmé.",
                immersif = true,
            )
            personalLaunchQueue.clear()
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing it as a wake error.
        // This includes the timeout exception from withTimeout.
        if (error is CancellationException) throw error
        // Errors from an attempt that has been replaced are ignored, so they cannot overwrite a
        // newer attempt's status.
        if (connectionAttemptEpoch.accepts(attempt)) {
            personalLaunchQueue.clear()
            status.text = MessageErreur.pour(this , error, "réveiller ce PC")
            mettreAJourPreparation(
                "La demande de réveil n’a pas pu être confirmée. Consulte la configuration Wake du PC.",
                immersif = true,
            )
        }
    } finally {
        // Clears the waking marker on every exit path, but only for the current attempt, so a
        // newer wake keeps its marker.
        if (connectionAttemptEpoch.accepts(attempt)) wakingDeviceId = null
    }
}

/*
 * Runs one login attempt tagged with a generation number. On success, it clears the password,
 * updates the login panel and loads devices with session priority. On failure, it logs the error
 * type and status, then shows the message in the panel and a toast. A newer generation makes older
 * attempts drop their results.
 */
package cloud.miridex.lume

import android.widget.Toast

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.loginAttempt(
    activity: MainActivity,
    mail: String,
    pwd: String,
    generation: Long
) {
    try {
        DiagLog.add("login: requête démarrée")
        activity.cloud.login(mail, pwd)
        // Leaves the UI untouched if the scope was cancelled or a newer attempt changed
        // loginGeneration.
        if (!isActive || generation != activity.loginGeneration) return@loginAttempt
        DiagLog.add("login: compte connecté")
        activity.passwordInput.setText("")
        activity.loginPanel.update("Compte connecté · recherche de tes PC…", true)
        activity.loadDevices(sessionPriority = true)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is never shown as a login failure.
        throw e
    } catch (e: Exception) {
        // Une tentative plus récente a pris la main : rien n'est affiché.
        if (generation != activity.loginGeneration) return@loginAttempt
        DiagLog.add("login: échec type=${e.javaClass.simpleName} status=${(e as? CloudException)?.status ?: "inconnu"}")
        val message = MessageErreur.pour(activity, e, "te connecter")
        activity.loginPanel.showFailure(message)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}

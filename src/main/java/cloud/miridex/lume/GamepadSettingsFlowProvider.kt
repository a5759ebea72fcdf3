/*
 * Supplies a factory that builds a GamepadSettingsFlow tied to MainActivity, passing the
 * activity's helpers and lambdas that save controller corrections, switch the gyro-aim preference,
 * clear input state, refocus the visible settings panel, suppress menu key events and run a
 * recenter action.
 */
package cloud.miridex.lume

import android.view.InputDevice
import android.view.KeyEvent
import android.view.View

internal class GamepadSettingsFlowProvider(private val activity: MainActivity) : () -> GamepadSettingsFlow {

    /**
     * The correction lambda saves only when the endpoint's device still exists and its profile key
     * matches, and applies the correction live only after a confirmed save; otherwise it returns
     * false.
     */
    override fun invoke(): GamepadSettingsFlow =
        GamepadSettingsFlow(activity, GamepadSettingsKeyProvider(activity), activity::supportedControllerEndpoints, ControllerOptionsFactory(activity), ReglageLoader(activity), { endpoint, value -> val device = InputDevice.getDevice(endpoint.id); if (device != null && CorrespondanceManette.cle(device) == endpoint.profile) CorrespondanceManette.enregistrerConfirme(activity, endpoint.profile, value).also { if (it) activity.gamepad.setCorrectionForDevice(device, value) } else false }, { enabled ->
            val scope = activity.sessionPreferenceScope
            // The gyro toggle returns a user-facing message and changes nothing when there is no
            // preference scope or a switch is refused.
            if (scope == null || activity.refuserSiBasculeEnCours()) "Contexte non disponible. Aucun changement." else {
                // Gyro aim is stopped even when enabling, so the new setting takes effect only on
                // return to the session.
                val preferences = activity.sessionPreferences.copy(gyroAimEnabled = enabled); activity.sessionPreferences = preferences; activity.gyroAim.stop()
                // Preferences are updated in memory before saving, so a failed save still leaves
                // the change active for this session.
                if (activity.sessionPreferencesStore.save(scope, preferences)) "Préférence gyroscope enregistrée. Active seulement au retour à la session." else "Préférence active dans cette session, mais enregistrement non confirmé."
            }
        }, { activity.gamepad.reset(); activity.physicalInput.releaseAll(); activity.gyroAim.stop() }, { if (activity.reglages.visibility == View.VISIBLE) activity.reglages.donnerLeFocus() }, { event -> activity.menuInputBoundary.suppress(event.deviceId, event.keyCode, event.action == KeyEvent.ACTION_DOWN, wholeDevice = true, controllerCandidate = event.repeatCount > 0) }) { GamepadRecenterAction(activity)() }
}

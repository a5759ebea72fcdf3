/*
 * Builds a TouchSettingsFlow whose lambdas read the activity's current session state each time
 * they run, rather than values captured when the flow is built. The owner lambda lists the account
 * email, login generation, session, UI generation and preference scope. The state lambda offers a
 * TouchContext only for a controllable, connected session with no switch in progress. The apply
 * lambda changes the live touch settings first and then tries to save them. The closed and
 * observeKey lambdas return focus to the settings panel and pass key events to the menu input
 * boundary; only ACTION_DOWN is consumed, and repeated keys are flagged as controller candidates.
 */
package cloud.miridex.lume

import android.view.KeyEvent
import android.view.View

/** Construit le flux des réglages tactiles de la session en cours. */
internal class TouchSettingsFlowProvider(
    private val activity: MainActivity,
) : Function0<TouchSettingsFlow> {

    override fun invoke(): TouchSettingsFlow = TouchSettingsFlow(
        activity,
        owner = {
            listOf(
                activity.cloud.email,
                activity.loginGeneration,
                activity.session,
                activity.sessionUiGeneration,
                activity.sessionPreferenceScope,
            )
        },
        state = {
            val scope = activity.sessionPreferenceScope
            scope?.takeIf {
                // The comparisons use == true, so a null session counts as not controllable and
                // yields no context.
                activity.session?.canControl == true &&
                    activity.session?.estConnectee() == true &&
                    !activity.basculeEnCours
            }?.let {
                val device = activity.activeCloudDevice
                // With a device named "Bureau" and a usage label "Jeu", this gives "Bureau · Jeu".
                // An application-specific scope adds " · cette application", and a missing device
                // falls back to "Ce PC".
                val label = "${device?.name ?: "Ce PC"} · ${activity.sessionUsage.label}" +
                    if (it.isApplicationSpecific) " · cette application" else ""
                TouchContext(
                    scope = label,
                    allowed = buildSet {
                        // Using != false means null permissions allow every mode. CLICK is offered
                        // unless both mouse and keyboard are explicitly false.
                        if (activity.activeFriendPermissions?.mouse != false || activity.activeFriendPermissions?.keyboard != false) {
                            add(AndroidSessionControlMode.CLICK)
                        }
                        // A null gamepad flag or null permissions also allow GAMEPAD, and only an
                        // explicit false removes it.
                        if (activity.activeFriendPermissions?.gamepad != false) {
                            add(AndroidSessionControlMode.GAMEPAD)
                        }
                    },
                    current = TouchChoices(
                        mode = activity.sessionPreferences.controlMode,
                        speed = activity.sessionPreferences.pointerSpeed,
                    ),
                    defaults = TouchChoices(
                        mode = activity.valeursMigrationSession(activity.sessionUsage).controlMode,
                        speed = 1.0f,
                    ),
                    remembered = it.usage.persists,
                )
            }
        },
        apply = { choices ->
            val scope = activity.sessionPreferenceScope
            when {
                // Because of short-circuiting, refuserSiBasculeEnCours runs only when a scope
                // exists.
                scope == null || activity.refuserSiBasculeEnCours() -> "Contexte indisponible : aucun réglage appliqué."

                else -> {
                    val saved = activity.sessionPreferences.copy(
                        controlMode = choices.mode,
                        pointerSpeed = choices.speed,
                    )
                    // The in-memory preferences, click mode and pointer speed change before the
                    // save. A failed save therefore still leaves the choice active, which the
                    // first message reports.
                    activity.sessionPreferences = saved
                    // clickMode is true only for CLICK, and every other mode clears it.
                    activity.clickMode = saved.controlMode == AndroidSessionControlMode.CLICK
                    activity.desktopTouch.pointerSpeed = saved.pointerSpeed
                    // A successful save is still described as not remembered when the scope's
                    // usage does not persist.
                    if (!activity.sessionPreferencesStore.save(scope, saved)) {
                        "Choix actif au retour au flux, mais enregistrement local non confirmé. Tu peux réessayer Appliquer."
                    } else if (scope.usage.persists) {
                        "Réglages tactiles enregistrés pour cette portée. Actifs au retour au flux."
                    } else {
                        "Réglages tactiles appliqués à cette session de diagnostic, sans mémorisation."
                    }
                }
            }
        },
        closed = {
            if (activity.reglages.visibility == View.VISIBLE) activity.reglages.donnerLeFocus()
        },
        observeKey = { event ->
            activity.menuInputBoundary.suppress(
                deviceId = event.deviceId,
                keyCode = event.keyCode,
                consume = event.action == KeyEvent.ACTION_DOWN,
                wholeDevice = true,
                controllerCandidate = event.repeatCount > 0,
            )
        },
    )
}

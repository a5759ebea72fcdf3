/*
 * Lists the gamepads and joysticks that Android reports, and runs a dialog menu where the user
 * picks one, swaps its A/B and X/Y mapping, toggles gyro aim and tests buttons and axes locally.
 * Every dialog event first checks through current() that the owner captured by open() is still the
 * owner, and closes the menu if it is not. Each screen is rebuilt by render() from fresh devices()
 * and options() results. Writes and gyro actions compare the values shown on screen with freshly
 * read values and refuse to act if they differ. An epoch counter lets the dismiss listener tell a
 * close() it started itself from an outside dismissal.
 */
package cloud.miridex.lume

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.util.Locale

/**
 * Keeps only devices with a gamepad or joystick source. Motion ranges are filtered the same way
 * and deduplicated, because one axis can appear once per source. The list is capped at 24 axes per
 * device.
 */
internal fun controllerEndpoints(): List<ControllerEndpoint> =
    InputDevice.getDeviceIds().toList().mapNotNull { identifier ->
        InputDevice.getDevice(identifier)
            ?.takeIf { controllerSource(it.sources) }
            ?.let { device ->
                ControllerEndpoint(
                    id = device.id,
                    name = device.name,
                    profile = CorrespondanceManette.cle(device),
                    axes = device.motionRanges
                        .filter { controllerSource(it.source) }
                        .map { it.axis }
                        .distinct()
                        .take(24),
                )
            }
    }

/**
 * Each source constant combines a class bit with a device bit, so the check requires all bits of
 * the constant, not just any overlap; infix `and` binds tighter than `==` here.
 */
internal fun controllerSource(source: Int): Boolean =
    source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
        source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK

/**
 * Contextual controller menu. Each screen is rebuilt from a fresh device list,
 * and losing the bound target closes the menu after releasing hardware resources.
 */
class GamepadSettingsFlow(
    context: Context,
    private val owner: () -> Any?,
    private val devices: () -> List<ControllerEndpoint>,
    private val options: () -> ControllerOptions,
    private val read: (String) -> CorrespondanceManette.Reglage,
    private val save: (ControllerEndpoint, CorrespondanceManette.Reglage) -> Boolean,
    private val gyro: (Boolean) -> String,
    private val release: () -> Unit,
    private val onClosed: () -> Unit,
    private val observeKey: (KeyEvent) -> Unit = {},
    private val recenter: () -> Unit = {}
) {
    // Content view of the dialog; each page or notice is written into it, and close() clears it.
    internal val panel = LumeFormPanel(context)
    // Turns stick or hat motion into discrete navigation keys outside the test; it is reset on
    // close and when a test stops.
    private val navigation = ConsoleStickNavigation()
    // Buttons held during the test, as deviceId-to-keyCode pairs; the linked set keeps press order
    // for display, and repeated DOWN events collapse into one entry.
    private val held = linkedSetOf<Pair<Int, Int>>()
    // Main-thread handler used only to post the throttled repaint.
    private val ui = Handler(Looper.getMainLooper())
    // Owner captured by open(); current() compares it with owner() on every event, so a changed or
    // null owner closes the menu.
    private var bound: Any? = null
    // Endpoint whose mapping is shown; render() resolves it again against each fresh device list.
    private var selected: ControllerEndpoint? = null
    private var testing = false
    // Bumped by open() and by every close(); the dismiss listener acts only while it still equals
    // the value captured at open.
    private var epoch = 0L
    // elapsedRealtime of the last repaint, used by updateEvents() to space paints 100 ms apart.
    private var lastPaint = 0L
    // Non-null only while the test page is shown, so a late paint after stopTest() or close()
    // writes nothing.
    private var events: TextView? = null
    private val paint = Runnable {
        lastPaint = SystemClock.elapsedRealtime(); paintEvents()
    }
    private var lastButton = "Aucun bouton reçu."; private var axes = "Aucun axe reçu."

    internal val dialog: Dialog = object : Dialog(context, R.style.Theme_Lume_Dialog) {
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Keys are consumed while the menu is stale, and current() has already closed it
            // without calling onClosed.
            if (!current()) return true; observeKey(event)
            if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                // Acts on UP only and swallows DOWN, so one press of Back or B either ends the
                // test or closes the menu, never both.
                if (event.action == KeyEvent.ACTION_UP) if (testing) stopTest() else close()
                return true
            }
            if (testing && controllerSource(event.source)) {
                // Actions other than DOWN or UP leave the held set unchanged.
                if (event.action == KeyEvent.ACTION_DOWN) held.add(event.deviceId to event.keyCode)
                else if (event.action == KeyEvent.ACTION_UP) held.remove(event.deviceId to event.keyCode)
                // A device id that is missing or matches more than one endpoint gives no name and
                // no mapping preview.
                val endpoint = devices().singleOrNull { it.id == event.deviceId }
                val bit = XInputDepuisKeyCode.bit(event.keyCode)
                // The preview needs both a known endpoint and an XInput bit for the key code; it
                // applies the stored setting for that endpoint's profile.
                val mapped = endpoint?.let { bit?.let { input -> CorrespondanceManette.appliquer(input, read(it.profile)) } }
                lastButton = "${endpoint?.name ?: "Périphérique non identifié"} · ${KeyEvent.keyCodeToString(event.keyCode)}\n${mapped?.let { "Correspondance prévue : ${CorrespondanceManette.nomDuBit(it)}" } ?: "Correspondance non disponible"}"
                updateEvents(); return true
            }
            // Physical volume keys stay available for media volume during the test.
            if (testing && event.keyCode != KeyEvent.KEYCODE_VOLUME_UP && event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return true
            // Outside the test, A confirms the focused view on UP, and disabled views ignore it.
            if (event.keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                if (event.action == KeyEvent.ACTION_UP) currentFocus?.takeIf(View::isEnabled)?.performClick()
                return true
            }
            // All other keys reach default dialog handling, such as focus movement.
            return super.dispatchKeyEvent(event)
        }

        override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
            if (!current()) return true
            // Touch and other non-controller motion keeps its normal handling.
            if (!controllerSource(event.source)) return super.dispatchGenericMotionEvent(event)
            if (testing) {
                // Reads only the axes declared for the sending endpoint. Locale.ROOT keeps a dot
                // as the decimal separator, so AXIS_X at 0.5 reads "X=0.50".
                val declared = devices().singleOrNull { it.id == event.deviceId }?.axes.orEmpty()
                axes = declared.joinToString(" · ") { axis ->
                    "${MotionEvent.axisToString(axis).removePrefix("AXIS_")}=${String.format(Locale.ROOT, "%.2f", event.getAxisValue(axis))}"
                }.ifEmpty { "Aucun axe déclaré pour ce périphérique ; valeurs non disponibles." }
                updateEvents()
            } else {
                // The hat wins unless it reads exactly zero. With hat 0 and stick 0.8, x is 0.8;
                // with hat -1, the stick is ignored.
                val x = event.getAxisValue(MotionEvent.AXIS_HAT_X).let { if (it == 0f) event.getAxisValue(MotionEvent.AXIS_X) else it }
                val y = event.getAxisValue(MotionEvent.AXIS_HAT_Y).let { if (it == 0f) event.getAxisValue(MotionEvent.AXIS_Y) else it }
                // The synthetic DOWN/UP pair goes to super, so it skips this override's Back, A
                // and test handling and only moves focus.
                navigation.step(x, y, event.eventTime)?.let { key -> super.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)); super.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key)) }
            }
            // Controller motion is always consumed, even when no step is produced.
            return true
        }
    }.apply { setContentView(panel); setCanceledOnTouchOutside(false) }

    val isShowing: Boolean get() = dialog.isShowing

    internal val isTesting: Boolean get() = testing

    /** True while the dialog is showing for the current owner; otherwise closes it. */
    private fun current(): Boolean { return if (isShowing && bound != null && bound == owner()) true else { close(false); false } }

    // close(false) drops earlier state without calling onClosed; if owner() is null, open() stops
    // there and nothing is shown.
    fun open() {
        close(false); bound = owner() ?: return
        release(); epoch++; val expected = epoch
        // A dismissal that did not come from close() still runs close(), release and onClosed
        // once. close() bumps epoch before it dismisses, so this listener skips its own
        // dismissals.
        dialog.setOnDismissListener { if (epoch == expected) { close(); release(); onClosed() } }
        dialog.show()
        // Colour 0 is fully transparent, so only the panel draws. Each side is the screen size
        // minus a margin, capped at 720 by 760 in panel.dp units, whichever is smaller.
        dialog.window?.apply { setBackgroundDrawable(ColorDrawable(0)); val m = panel.resources.displayMetrics; setLayout(minOf(m.widthPixels - panel.dp(20), panel.dp(720)), minOf(m.heightPixels - panel.dp(48), panel.dp(760))) }
        render()
    }

    // epoch is bumped before dismiss so the listener from open() ignores this dismissal. release
    // and onClosed run only if the dialog was showing, and restore=false skips onClosed when
    // called from open() or current().
    fun close(restore: Boolean = true) {
        val wasShowing = isShowing; epoch++; testing = false; held.clear(); events = null; selected = null; bound = null; navigation.reset(); panel.clear(); ui.removeCallbacks(paint)
        if (wasShowing) { release(); dialog.dismiss(); if (restore) onClosed() }
    }

    // Does nothing unless the menu is shown and still owned. Held keys are dropped because their
    // device may be gone; a running test is stopped, with a notice added after stopTest() has
    // re-rendered.
    fun devicesChanged() { if (isShowing && current()) { held.clear(); axes = "Périphériques modifiés : axes à relire."; release(); if (testing) { stopTest(); panel.notice("Périphérique ajouté, retiré ou modifié. Test arrêté ; vérifie la liste avant de reprendre.") } else render() } }

    // Rebuilds the whole page from scratch, so every label reflects devices() and options() at
    // this moment.
    private fun render() {
        if (!current()) return
        panel.page("Manette et gyroscope", "Réglages locaux · aucun test transmis au PC", true)
        val registry = devices()
        // Keeps the previous selection if an equal endpoint is still listed, otherwise takes the
        // first endpoint, or null when the list is empty.
        selected = selected?.let { id -> registry.singleOrNull { it == id } ?: registry.firstOrNull() } ?: registry.firstOrNull()
        panel.message(if (registry.isEmpty()) "Aucune manette détectée. Connecte-la dans Android, ou utilise les commandes tactiles de Lume." else "Android peut exposer les boutons et les axes d’une console comme deux périphériques. Cette liste ne compte pas les joueurs.")
        // The dot marks the selected device, and the focus identity is keyed by device id.
        for (device in registry) LumeMenuChrome.focusIdentity(panel.button((if (device == selected) "● " else "") + device.name) { selected = device; render() }, "controller:${device.id}")
        panel.message("Dans ce menu : croix ou stick pour se déplacer, bouton de validation Android pour choisir, Retour pour sortir. Les lettres imprimées peuvent différer selon la manette.")
        if (registry.isNotEmpty()) panel.button("Tester les boutons et sticks ici", primary = true) { startTest() }
        selected?.let { device ->
            val current = read(device.profile)
            panel.message("Correspondance : ${device.name}. Mémorisée sur cet appareil pour ce modèle, pas pour un seul exemplaire ; les autres modèles restent inchangés.")
            LumeMenuChrome.focusIdentity(panel.button("Échanger A/B : ${if (current.echangerAB) "oui" else "non"}", quiet = true) { change(device, current, current.copy(echangerAB = !current.echangerAB)) }, "mapping:ab")
            LumeMenuChrome.focusIdentity(panel.button("Échanger X/Y : ${if (current.echangerXY) "oui" else "non"}", quiet = true) { change(device, current, current.copy(echangerXY = !current.echangerXY)) }, "mapping:xy")
            // Reset goes through a confirmation page: keeping returns to render(), and confirming
            // writes a default Reglage through the same checked change().
            panel.button("Rétablir la correspondance de ce modèle") {
                if (!current()) return@button
                panel.page("Rétablir ${device.name} ?", "Ce modèle de manette sur cet appareil seulement")
                panel.message("Supprime les échanges A/B et X/Y de ce modèle. Ne touche pas aux autres modèles, au gyro ni aux profils vidéo.")
                panel.button("Conserver mes réglages", primary = true, action = ::render)
                panel.button("Confirmer le rétablissement", quiet = true) { change(device, current, CorrespondanceManette.Reglage()) }
                panel.focusEntry()
            }
        }

        // support is a snapshot taken at render time; gyro actions compare it with a new options()
        // read before acting.
        val support = options(); panel.message("Vibrations : le retour tactile de Lume se règle dans Commandes. Ce panneau ne prétend pas mesurer les moteurs de la manette.")
        if (!support.gyroAvailable) panel.message("Aucun gyroscope compatible détecté dans cet appareil Android.")
        else if (!support.gyroAllowed) panel.message("Gyroscope de l’appareil disponible ; son réglage nécessite une session Jeu avec les commandes autorisées.")
        else {
            panel.message("Gyroscope de cet appareil, pas de la manette. Portée : ${support.scope}. Suspendu dans les menus.")
            LumeMenuChrome.focusIdentity(panel.button("Visée gyroscope : ${if (support.gyroEnabled) "activée" else "désactivée"}", quiet = true) {
                if (!current()) return@button
                val latest = options()
                // If availability, permission or scope changed since the page was drawn, nothing
                // is toggled and the page is redrawn with a notice.
                if (!latest.gyroAvailable || !latest.gyroAllowed || latest.scope != support.scope) { render(); panel.notice("Contexte modifié. Aucun réglage appliqué."); return@button }
                // gyro gets the inverse of the latest state, not the rendered one; the notice is
                // posted after render so it sits on the rebuilt page.
                val message = gyro(!latest.gyroEnabled); render(); panel.notice(message)
            }, "controller:gyro")
            if (support.gyroEnabled) panel.button("Recentrer la visée") {
                if (!current()) return@button
                val latest = options()
                // If the context changed, the recenter button does nothing and shows no notice.
                if (latest.gyroAvailable && latest.gyroAllowed && latest.scope == support.scope) { recenter(); panel.notice("Au retour au flux, garde cet appareil immobile une seconde pour recalibrer la visée.") }
            }
        }
        // Refresh reuses devicesChanged(), so it releases hardware state and re-renders like an
        // external change.
        panel.button("Actualiser les périphériques") { devicesChanged() }; panel.button("Retour") { close() }; panel.focusEntry()
    }

    // The save is refused when the device is no longer listed or its stored setting no longer
    // matches the one shown. A throwing save counts as false, and success is reported only when
    // save returns true and a re-read equals the new value.
    private fun change(device: ControllerEndpoint, expected: CorrespondanceManette.Reglage, new: CorrespondanceManette.Reglage) {
        if (!current()) return
        if (device !in devices() || read(device.profile) != expected) { render(); panel.notice("Périphérique ou réglage modifié. Aucun changement enregistré ; vérifie la sélection."); return }
        val saved = runCatching { save(device, new) }.getOrDefault(false); release()
        render(); panel.notice(if (saved && read(device.profile) == new) "Correspondance enregistrée et relue pour ce modèle." else "Enregistrement non confirmé. Relis les choix avant de quitter ; aucune réussite annoncée.")
    }

    private fun startTest() {
        // A test needs a current owner and at least one device; the test button is only shown in
        // that case.
        if (!current() || devices().isEmpty()) return
        release(); testing = true; held.clear(); axes = "Aucun axe reçu."; lastButton = "Appuie sur un bouton ou bouge un stick."
        panel.page("Test local de la manette", "Aucune entrée de ce test n’est envoyée au PC")
        panel.message("Teste un bouton à la fois, puis les sticks et gâchettes. Le bouton Retour Android ou BUTTON_B termine le test ; il n’est donc pas testé ici. Tu peux aussi toucher Arrêter.")
        // isSaveEnabled=false keeps Android from restoring stale test text into this view.
        events = TextView(panel.context).apply { textSize = 16f; setTextColor(LumeMenuChrome.title); isSaveEnabled = false }.also(panel::addLocalView)
        updateEvents()
        panel.button("Arrêter le test", primary = true) { stopTest() }
        panel.focusEntry()
    }

    // Cancels any pending paint, then paints now or after the rest of 100 ms. With the last paint
    // 40 ms ago, it posts after 60 ms; with 150 ms ago, the delay is -50 and it paints at once.
    private fun updateEvents() {
        ui.removeCallbacks(paint)
        val delay = 100L - (SystemClock.elapsedRealtime() - lastPaint)
        if (delay <= 0L) paint.run() else ui.postDelayed(paint, delay)
    }
    private fun paintEvents() {
        // Held buttons show as "deviceId: KEYCODE_…" joined by commas, or "aucun" when none are
        // held.
        events?.text = "$lastButton\n\nBoutons tenus : ${held.joinToString { "${it.first}: ${KeyEvent.keyCodeToString(it.second)}" }.ifEmpty { "aucun" }}\n\n$axes"
    }

    // events is cleared and the pending paint removed before render(), so no test text is written
    // onto the rebuilt menu.
    private fun stopTest() { testing = false; held.clear(); events = null; ui.removeCallbacks(paint); release(); navigation.reset(); render() }
}

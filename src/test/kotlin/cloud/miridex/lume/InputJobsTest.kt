package cloud.miridex.lume

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.input.InputManager
import android.os.SystemClock
import android.os.Vibrator
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Spinner
import android.widget.TextView
import cloud.miridex.lume.standin.HelioStandIn
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.webrtc.StandInLink

/** F1 … F5: gamepad with rumble, remap/test/gyro, touch, remote keyboard, physical keyboard and mouse, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class InputJobsTest {
    private val agent = HelioStandIn()
    private lateinit var base: String

    @Before fun up() {
        Ui.noticeAnswered()
        System.setProperty("robolectric.createActivityContexts", "true")
        base = agent.start()
    }

    @After fun down() = agent.stop()

    private fun connected(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.startSession(ConnectionTarget.parse(base.removePrefix("http://"))!!, "Connexion…")
        // The session id is needed to read what the agent received, and the preference scope is
        // needed by the settings flows, so both must exist before a test continues.
        Ui.waitUntil(activity, "session connectée") {
            activity.session?.estConnectee() == true && activity.sessionId != null && activity.sessionPreferenceScope != null
        }
        return activity
    }

    /** What the agent received, as "type:field" summaries of its JSON messages. */
    private fun received(activity: MainActivity) = agent.received(activity.sessionId!!).map { JSONObject(it.second) }

    /**
     * The buttons field of every gamepad message, in the order the agent received them.
     */
    private fun buttons(activity: MainActivity) =
        received(activity).filter { it.getString("type") == "gamepad" }.map { it.getInt("buttons") }

    /**
     * Registers a gamepad-and-joystick device with the shadow InputManager, so
     * InputDevice.getDevice(id) finds it. The default id 7 matches the default of padKey.
     */
    private fun plugGamepad(activity: MainActivity, id: Int = 7): InputDevice {
        val device = InputDeviceBuilder.newBuilder().setId(id).setName("Pad $id").setVendorId(0x45e).setProductId(0x2ea)
            .setDescriptor("pad-$id").setControllerNumber(1)
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        shadowOf(activity.getSystemService(Context.INPUT_SERVICE) as InputManager).addInputDevice(device)
        return device
    }

    /** A key of the plugged gamepad; Robolectric's events name their device only when told. */
    private fun padKey(action: Int, code: Int, device: Int = 7) = SystemClock.uptimeMillis().let {
        // The event carries the device id and gamepad source, and the shadow also attaches the
        // InputDevice, so code that asks the event for its device finds the plugged pad.
        KeyEvent(it, it, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD)
            .also { event -> shadowOf(event).setDevice(InputDevice.getDevice(device)) }
    }

    private fun press(activity: MainActivity, code: Int) {
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, code))
    }

    private fun keyboardKey(action: Int, keyCode: Int, scanCode: Int) = SystemClock.uptimeMillis().let {
        // A keyboard key from device id 3 with an explicit scan code. F5 expects key A with scan
        // code 30 to reach the PC as KeyA.
        KeyEvent(it, it, action, keyCode, 0, 0, 3, scanCode, 0, InputDevice.SOURCE_KEYBOARD)
    }

    /**
     * One mouse pointer at (x, y) with the given button state, and a vertical scroll axis set to
     * scroll, from a mouse source.
     */
    private fun mouse(action: Int, x: Float, y: Float, buttons: Int = 0, scroll: Float = 0f): MotionEvent {
        val now = SystemClock.uptimeMillis()
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE }
        val coords = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; setAxisValue(MotionEvent.AXIS_VSCROLL, scroll) }
        return MotionEvent.obtain(now, now, action, 1, arrayOf(props), arrayOf(coords), 0, buttons, 1f, 1f, 4, 0,
            InputDevice.SOURCE_MOUSE, 0)
    }

    /** A finger on the screen at (x, y) of the view, sent to the window as the system would. */
    private fun finger(view: View, action: Int, x: Float, y: Float, time: Long = SystemClock.uptimeMillis()) {
        // Converts the view-local point to window coordinates, since the event is dispatched to
        // the activity's whole window.
        val at = IntArray(2).also(view::getLocationInWindow)
        val event = MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0)
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        (view.context as MainActivity).dispatchTouchEvent(event)
        ShadowLooper.idleMainLooper()
    }

    /** The dialogs' panels are in their own window: find and click a labelled control there. */
    private fun tapIn(view: View, label: String) {
        // fail throws, so the let after it only gives the expression a type and never returns.
        val target = views(view).filterIsInstance<TextView>().lastOrNull { it.text.toString() == label }
            ?: fail("« $label » absent : ${Ui.texts(view, false)}").let { return }
        target.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first walk that skips a view and all of its children as soon as it is not VISIBLE, so
     * hidden controls are never tapped.
     */
    private fun views(view: View): List<View> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    private fun openControls(activity: MainActivity) {
        // The menu pill opens the session menu; the idle lets it appear before "Commandes" is
        // looked up.
        activity.menuPill.performClick()
        ShadowLooper.idleMainLooper()
        Ui.tap(activity, "Commandes")
        Ui.waitForText(activity, "Manette et test local")
    }

    /** Leaves the settings sheet and the session menu, back to the stream. */
    private fun backToStream(activity: MainActivity) {
        Ui.tap(activity, "Retour")
        Ui.tap(activity, "Reprendre")
    }

    @Test fun F1_gamepadPlaysOnThePcAndTheAgentsRumbleVibrates() {
        val activity = connected()
        plugGamepad(activity)
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        // One message is sent as soon as A goes down, carrying 0x1000 for the held A.
        assertEquals(listOf(0x1000), buttons(activity))

        // The held state is sent again every 200 ms.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(listOf(0x1000, 0x1000), buttons(activity))

        // send returns true when the message was delivered into the session. The rumble must then
        // start the vibrator for its duration_ms of 300.
        assertTrue(StandInLink.send(activity.sessionId!!, "input", """{"t":"rumble","slot":0,"low":200,"high":90,"duration_ms":300}"""))
        ShadowLooper.idleMainLooper()
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        assertEquals(300L, vibrator.milliseconds)
    }

    @Test fun F1_releaseIsRepeatedThreeTimesThenSilence() {
        val activity = connected()
        plugGamepad(activity)
        press(activity, KeyEvent.KEYCODE_BUTTON_Y)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Y down sends 0x8000 and Y up sends 0. Over the next second the 200 ms repeat sends that
        // 0 three more times (four zeros in all) and then stops, although 1 s would allow more
        // repeats.
        assertEquals(listOf(0x8000, 0, 0, 0, 0), buttons(activity))
    }

    @Test fun F2_remapTestTheControllerAndGyroAimFromTheSettings() {
        // The gyroscope is added before the session starts, so the gyro aim option has a sensor to
        // use.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        val activity = connected()
        plugGamepad(activity)
        openControls(activity)
        Ui.tap(activity, "Manette et test local")
        val flow = activity.gamepadSettings
        val panel = flow.panel
        assertTrue(flow.isShowing)

        tapIn(panel, "Échanger A/B : non")
        assertTrue(Ui.texts(panel, false).contains("Correspondance enregistrée et relue pour ce modèle."))
        assertTrue(Ui.texts(panel, false).contains("Échanger A/B : oui"))

        tapIn(panel, "Tester les boutons et sticks ici")
        // During the local test, keys go to the settings dialog rather than to the activity, so
        // they are not sent to the PC.
        flow.dialog.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X))
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val shown = Ui.texts(panel, false).joinToString("\n")
        assertTrue(shown, shown.contains("Pad 7 · ") && shown.contains("Correspondance prévue : X"))
        assertTrue(shown, shown.contains("Boutons tenus : 7: "))
        flow.dialog.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X))
        // B ends the local test; nothing of it went to the PC.
        flow.dialog.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B))
        flow.dialog.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B))
        // Also holds when no gamepad message was sent at all, which is the case if the local test
        // kept every key away from the PC.
        assertTrue(buttons(activity).all { it == 0 })

        tapIn(panel, "Visée gyroscope : désactivée")
        assertTrue(Ui.texts(panel, false).contains("Préférence gyroscope enregistrée. Active seulement au retour à la session."))
        tapIn(panel, "Recentrer la visée")
        assertTrue(Ui.texts(panel, false).contains("Au retour au flux, garde cet appareil immobile une seconde pour recalibrer la visée."))
        tapIn(panel, "Retour")
        assertFalse(flow.isShowing)

        backToStream(activity)
        // Gyro aim only runs once the stream is back in front, as the saved message in the panel
        // says.
        assertTrue("gyro aim runs back in the stream", activity.gyroAim.isActive)
        // The remapped model now sends B for its A button.
        activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        // After the A/B swap, the same physical A now reaches the PC as 0x2000, the value for B.
        assertEquals(0x2000, buttons(activity).last())
    }

    @Test fun F2_aDeviceGoneMeanwhileSavesNothing() {
        val activity = connected()
        val device = plugGamepad(activity)
        openControls(activity)
        Ui.tap(activity, "Manette et test local")
        val panel = activity.gamepadSettings.panel
        // The pad is unplugged after the panel has opened, so the save sees a selection that no
        // longer matches any device.
        shadowOf(activity.getSystemService(Context.INPUT_SERVICE) as InputManager).removeInputDevice(device.id)
        tapIn(panel, "Échanger X/Y : non")
        assertTrue(Ui.texts(panel, false).contains("Périphérique ou réglage modifié. Aucun changement enregistré ; vérifie la sélection."))
        // The stored setting for this device's key must still equal a default Reglage, proving
        // nothing was written.
        assertEquals(CorrespondanceManette.Reglage(), CorrespondanceManette.charger(activity, CorrespondanceManette.cle(device)))
    }

    @Test fun F3_touchDrivesThePcThroughThePadThenTheTouchpad() {
        val activity = connected()
        // Game mode: the virtual gamepad; A is at 83 % × 78 % of the surface.
        val pad = activity.touchpad
        assertEquals(View.VISIBLE, pad.visibility)
        // Down then up at 83 % × 78 % of the pad must give one A press (0x1000) and its release
        // (0).
        finger(pad, MotionEvent.ACTION_DOWN, pad.width * 0.83f, pad.height * 0.78f)
        finger(pad, MotionEvent.ACTION_UP, pad.width * 0.83f, pad.height * 0.78f)
        assertEquals(listOf(0x1000, 0), buttons(activity))

        openControls(activity)
        Ui.tap(activity, "Tactile et pointeur")
        val panel = activity.touchSettings.panel
        // Takes the first two spinners in view order, the mode and then the speed.
        val (mode, speed) = views(panel).filterIsInstance<Spinner>()
        mode.setSelection((0 until mode.count).first { mode.getItemAtPosition(it) == "Pavé tactile relatif" })
        speed.setSelection((0 until speed.count).first { speed.getItemAtPosition(it) == "×1.5" })
        ShadowLooper.idleMainLooper()
        tapIn(panel, "Appliquer")
        assertTrue(Ui.texts(panel, false).contains("Réglages tactiles enregistrés pour cette portée. Actifs au retour au flux."))
        tapIn(panel, "Retour")

        // The secondary-click entry is sent at once as a click with "right", even from the menu.
        Ui.tap(activity, "Clic secondaire sur le PC")
        assertEquals("right", received(activity).last().getString("click"))

        backToStream(activity)
        val touch = activity.desktopTouch
        assertEquals(View.VISIBLE, touch.visibility)
        assertEquals(View.GONE, pad.visibility)
        val t = SystemClock.uptimeMillis()
        // A drag of 60 × 30 view pixels in relative touchpad mode at ×1.5 speed should move about
        // 90 × 45. That is why dx must be over 60 and dy over 30. The tap 440 ms later then gives
        // a left click.
        finger(touch, MotionEvent.ACTION_DOWN, 100f, 100f, t)
        finger(touch, MotionEvent.ACTION_MOVE, 160f, 130f, t + 50)
        finger(touch, MotionEvent.ACTION_UP, 160f, 130f, t + 60)
        finger(touch, MotionEvent.ACTION_DOWN, 100f, 100f, t + 500)
        finger(touch, MotionEvent.ACTION_UP, 100f, 100f, t + 540)
        // Assumes the tap produced exactly one message, so the second-to-last message is the
        // drag's movement.
        val (move, click) = received(activity).takeLast(2)
        assertTrue("$move", move.getString("type") == "mouse" && move.getInt("dx") > 60 && move.getInt("dy") > 30)
        assertEquals("left", click.getString("click"))

        // A second finger during a long-press drag measures its pinch from its own span: held
        // still, it does not zoom.
        finger(touch, MotionEvent.ACTION_DOWN, 100f, 100f, t + 1000)
        // Holding the finger still for 500 ms turns it into a long press, which sends a left
        // press.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals("left", received(activity).last().getString("press"))
        // The second finger (pointer index 1) lands 200 px to the right. Both then stay put, so
        // the span does not change and the video scale must remain 1.
        twoFingers(touch, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 1000, t + 1500)
        twoFingers(touch, MotionEvent.ACTION_MOVE, t + 1000, t + 1550)
        assertEquals(1f, activity.findViewById<View>(R.id.video)!!.scaleX)
    }

    private fun twoFingers(view: View, action: Int, down: Long, time: Long) {
        val at = IntArray(2).also(view::getLocationInWindow)
        // Pointer ids 0 and 1 at the same height, 200 px apart, relative to the view's window
        // position.
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = at[0] + 100f + 200f * it; y = at[1] + 100f; pressure = 1f; size = 1f } }
        val event = MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        (view.context as MainActivity).dispatchTouchEvent(event)
        ShadowLooper.idleMainLooper()
    }

    @Test fun F3_backWithAnUnappliedDraftOffersToDiscardIt() {
        val activity = connected()
        openControls(activity)
        Ui.tap(activity, "Tactile et pointeur")
        val flow = activity.touchSettings
        val (mode) = views(flow.panel).filterIsInstance<Spinner>()
        mode.setSelection((0 until mode.count).first { mode.getItemAtPosition(it) == "Pavé tactile relatif" })
        ShadowLooper.idleMainLooper()
        tapIn(flow.panel, "Retour")
        // Back with an unapplied change keeps the sheet open and asks whether to discard the
        // draft, instead of closing.
        assertTrue(flow.isShowing())
        assertTrue(Ui.texts(flow.panel, false).contains("Le brouillon tactile n’est pas appliqué. Continue ou abandonne-le."))
        tapIn(flow.panel, "Abandonner le brouillon")
        assertFalse(flow.isShowing())
        // Discarding the draft leaves the control mode at its default of GAMEPAD.
        assertEquals(AndroidSessionControlMode.GAMEPAD, activity.sessionPreferences.controlMode)
    }

    @Test fun F4_remoteKeyboardTypesOnThePcAndOpensOnARemoteTextField() {
        val activity = connected()
        Ui.tap(activity, "Clavier")
        val field = activity.remoteKeyboardField!!
        assertTrue(field.hasFocus())
        // Builds the remote field's input connection so text can be committed as the soft keyboard
        // would.
        val ime = field.onCreateInputConnection(EditorInfo())
        ime.commitText("Salut", 1)
        // Deleting in the (seemingly) empty field still reaches the PC.
        ime.deleteSurroundingText(1, 0)
        ShadowLooper.idleMainLooper()
        // A key from the soft keyboard held down repeats until released.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        // Holding the delete key for 400 ms gives three repeated presses before the release, as
        // the expected list shows.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
        assertEquals(
            listOf("text Salut", "Backspace tap", "Backspace press", "Backspace press", "Backspace press", "Backspace release"),
            received(activity).map { if (it.has("text")) "text ${it.getString("text")}" else "${it.getString("code")} ${it.getString("action")}" },
        )

        // The PC reports a text field: the keyboard opens by itself; leaving it closes it.
        activity.fermerClavierDistant()
        assertEquals(View.GONE, field.visibility)
        // A remote "edit" focus opens and focuses the field. A later "none" hides it again.
        StandInLink.send(activity.sessionId!!, "input", """{"t":"remote_focus","v":1,"kind":"edit"}""")
        ShadowLooper.idleMainLooper()
        assertTrue(field.isShown && field.hasFocus())
        StandInLink.send(activity.sessionId!!, "input", """{"t":"remote_focus","v":1,"kind":"none"}""")
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, field.visibility)
    }

    @Test fun F5_physicalKeyboardAndMouseDriveThePc() {
        val activity = connected()
        activity.dispatchKeyEvent(keyboardKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 30))
        activity.dispatchKeyEvent(keyboardKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 30))
        // The hover enter at (10, 10) sends nothing. The move to (25, 18) sends its difference of
        // 15, 8. The click sends a press and a release with zero movement. The scroll of -2
        // reaches the PC as a wheel dy of 2.
        activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_ENTER, 10f, 10f))
        activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, 25f, 18f))
        activity.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, 25f, 18f, MotionEvent.BUTTON_PRIMARY))
        activity.dispatchTouchEvent(mouse(MotionEvent.ACTION_UP, 25f, 18f))
        activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, 25f, 18f, scroll = -2f))
        assertEquals(
            listOf(
                """{"type":"key","code":"KeyA","action":"press"}""",
                """{"type":"key","code":"KeyA","action":"release"}""",
                """{"type":"mouse","dx":15,"dy":8}""",
                """{"type":"mouse","dx":0,"dy":0,"press":"left"}""",
                """{"type":"mouse","dx":0,"dy":0,"release":"left"}""",
                """{"type":"wheel","dx":0,"dy":2}""",
            ),
            agent.received(activity.sessionId!!).map { it.second },
        )
    }

    @Test fun friendsGuestSendsOnlyTheKindsTheHostGranted() {
        val activity = connected()
        plugGamepad(activity)
        // The host's grant for this guest allows only the keyboard, so the pad press and the mouse
        // movement must be dropped before sending.
        activity.activeFriendPermissions = FriendPermissions(gamepad = false, keyboard = true, mouse = false)
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_ENTER, 10f, 10f))
        activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, 40f, 40f))
        activity.dispatchKeyEvent(keyboardKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 30))
        assertEquals(listOf("""{"type":"key","code":"KeyA","action":"press"}"""), agent.received(activity.sessionId!!).map { it.second })
    }

    @Test fun controlLostWithTheControlsOpen_inputEntriesRefuseAndSayIt() {
        val activity = connected()
        openControls(activity)
        // Helio takes control away (the control polling reports it).
        ControlRevokedHandler(activity, activity.sessionId!!)()
        Ui.tap(activity, "Clic secondaire sur le PC")
        assertEquals("Clic secondaire non envoyé : commandes indisponibles.", ShadowToast.getTextOfLatestToast())
        Ui.tap(activity, "Clavier distant")
        assertEquals("Clavier distant indisponible : aucune session pilotable.", ShadowToast.getTextOfLatestToast())
        Ui.tap(activity, "Tactile et pointeur")
        assertFalse(activity.touchSettings.isShowing())
        // None of the refused entries may have sent anything to the agent.
        assertEquals(emptyList<Pair<String, String>>(), agent.received(activity.sessionId!!))
    }
}

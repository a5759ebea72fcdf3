package cloud.miridex.lume

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import java.util.Locale

/**
 * Testeur de manette du Labo : une fois armé, il garde pour lui les boutons et sticks des
 * manettes (rien n'est envoyé au PC) et décrit le dernier bouton reconnu, avec la correspondance
 * A/B et X/Y du modèle appliquée. L'activité lui passe ses événements de manette ; désarmé, il
 * les laisse passer.
 *
 * appliquer reçoit une correspondance enregistrée et relue, pour la manette en cours d'usage.
 */
class TesteurManette(
    private val context: Context,
    private val appliquer: (InputDevice, CorrespondanceManette.Reglage) -> Unit = { _, _ -> },
) {
    /** Appelé à chaque changement visible (bouton, axes, réglage, armement). */
    var onChangement: (() -> Unit)? = null

    var arme = false
        private set

    /** Bouton reconnu, en grand : celui que le PC recevrait avec la correspondance actuelle. */
    var grosseLigne = ""
        private set
    /** Code Android du dernier bouton, boutons tenus et résultat du dernier réglage. */
    val detail: String
        get() = if (!arme) "" else listOf(
            code,
            if (code.isEmpty()) "" else "Tenus : ${tenus.values.joinToString().ifEmpty { "aucun" }}",
            resultat,
        ).filter { it.isNotEmpty() }.joinToString("\n")
    var axes = ""
        private set

    /** Dernière manette vue pendant le test, sinon la première connectée. */
    private var manette: InputDevice? = null
    /** Held buttons by device and key code, since one console can show as several devices. */
    private val tenus = linkedMapOf<Pair<Int, Int>, String>()
    private var code = ""
    private var resultat = ""
    private val ui = Handler(Looper.getMainLooper())
    private var dernierAvis = 0L
    private val avis = Runnable {
        dernierAvis = SystemClock.elapsedRealtime()
        onChangement?.invoke()
    }

    /** Correspondance enregistrée pour le modèle de la manette (aucun échange si aucune manette). */
    val reglage: CorrespondanceManette.Reglage
        get() = manette()?.let { CorrespondanceManette.charger(context, CorrespondanceManette.cle(it)) }
            ?: CorrespondanceManette.Reglage()

    fun libelleManette(): String = CorrespondanceManette.libelle(manette())

    fun armer() {
        arme = true
        tenus.clear()
        grosseLigne = "Appuie sur un bouton"
        code = ""
        resultat = ""
        axes = ""
        signaler(tout = true)
    }

    /** Sans effet s'il n'est pas armé ; sinon rend la manette au flux et aux menus. */
    fun desarmer() {
        if (!arme) return
        arme = false
        tenus.clear()
        grosseLigne = ""
        code = ""
        resultat = ""
        axes = ""
        ui.removeCallbacks(avis)
        signaler(tout = true)
    }

    fun basculerAB(valeur: Boolean) = changer(reglage.copy(echangerAB = valeur))

    fun basculerXY(valeur: Boolean) = changer(reglage.copy(echangerXY = valeur))

    /** Vrai quand l'événement vient d'une manette et que le testeur armé le garde. */
    fun onKeyEvent(event: KeyEvent): Boolean {
        if (!arme || !controllerSource(event.source)) return false
        event.device?.let { manette = it }
        val nom = nomBouton(event.keyCode)
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                tenus[event.deviceId to event.keyCode] = nom
                // Key repeats keep the held set but don't redraw the large line.
                if (event.repeatCount > 0) return true
                grosseLigne = nom
                val brut = XInputDepuisKeyCode.bit(event.keyCode)
                code = "${KeyEvent.keyCodeToString(event.keyCode)} (${event.keyCode})" +
                    (brut?.let { " · reçu ${CorrespondanceManette.nomDuBit(it)}, envoyé $nom" } ?: "")
            }
            KeyEvent.ACTION_UP -> tenus.remove(event.deviceId to event.keyCode)
            else -> return true
        }
        signaler(tout = true)
        return true
    }

    fun onMotionEvent(event: MotionEvent): Boolean {
        if (!arme || !controllerSource(event.source)) return false
        val device = event.device ?: return true
        manette = device
        axes = device.motionRanges
            .filter { controllerSource(it.source) }
            .map { it.axis }
            .distinct()
            .take(24)
            .joinToString(" · ") { axe ->
                "${MotionEvent.axisToString(axe).removePrefix("AXIS_")}=${String.format(Locale.ROOT, "%.2f", event.getAxisValue(axe))}"
            }
            .ifEmpty { "Aucun axe déclaré par cette manette." }
        signaler(tout = false)
        return true
    }

    private fun manette(): InputDevice? = manette?.let { InputDevice.getDevice(it.id) }
        ?: InputDevice.getDeviceIds().asSequence().mapNotNull { InputDevice.getDevice(it) }
            .firstOrNull { controllerSource(it.sources) }

    /** Bouton après correspondance ; L2/R2 et boutons hors XInput gardent leur nom Android. */
    private fun nomBouton(keyCode: Int): String = when (keyCode) {
        KeyEvent.KEYCODE_BUTTON_L2 -> "LT"
        KeyEvent.KEYCODE_BUTTON_R2 -> "RT"
        else -> XInputDepuisKeyCode.bit(keyCode)?.let { CorrespondanceManette.nomDuBit(CorrespondanceManette.appliquer(it, reglage)) }
            ?: KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")
    }

    private fun changer(nouveau: CorrespondanceManette.Reglage) {
        val device = manette()
        // Success is reported only for a confirmed write that reads back as asked.
        resultat = when {
            device == null -> "Aucune manette connectée : rien n’est enregistré."
            CorrespondanceManette.enregistrerConfirme(context, CorrespondanceManette.cle(device), nouveau) &&
                reglage == nouveau -> {
                appliquer(device, nouveau)
                "Correspondance enregistrée pour ce modèle. Appuie sur le bouton pour vérifier."
            }
            else -> "Enregistrement non confirmé. Correspondance inchangée."
        }
        signaler(tout = true)
    }

    /** Buttons redraw at once; axis moves at most every 100 ms, with one redraw pending. */
    private fun signaler(tout: Boolean) {
        ui.removeCallbacks(avis)
        val delai = if (tout) 0L else 100L - (SystemClock.elapsedRealtime() - dernierAvis)
        if (delai <= 0L) avis.run() else ui.postDelayed(avis, delai)
    }
}

/*
 * Records the given field as the current pairing input, then requests camera access. The QR scan
 * uses friendCodeFromQr to decode its content, with separate prompt, invalid-code and
 * camera-denied messages.
 */
package cloud.miridex.lume

import android.widget.EditText

internal class FriendsGuestCameraInputHandler(
    private val activity: MainActivity
) : (EditText) -> Unit {

    override fun invoke(input: EditText) {
        activity.pairingCodeInput = input
        activity.demanderAccesCameraEtScanner(
            "Cadre le QR de l’invitation Lume Friends",
            "Ce QR ne contient pas une invitation Friends valide.",
            "Accès caméra refusé. Tu peux saisir le code Friends.",
            ::friendCodeFromQr
        )
    }
}

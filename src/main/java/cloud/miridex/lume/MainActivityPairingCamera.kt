/*
 * Saves the panel's code field on the activity, then requests camera access and scans, parsing
 * results with pairingCodeFromQr.
 */
package cloud.miridex.lume

internal class MainActivityPairingCamera(private val activity: MainActivity, private val panel: PairingPanel) : () -> Unit {
    override fun invoke() { activity.pairingCodeInput = panel.codeInput; activity.demanderAccesCameraEtScanner(pairingCodeForAssociation = ::pairingCodeFromQr) }
}

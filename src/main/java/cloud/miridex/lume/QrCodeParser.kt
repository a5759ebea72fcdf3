/*
 * Function wrapper around pairingCodeFromQr, yielding its result or null.
 */
package cloud.miridex.lume

object QrCodeParser : (String) -> String? {

    override fun invoke(qr: String): String? = pairingCodeFromQr(qr)
}

/*
 * Extracts a pairing code from scanned QR text through pairingCodeFromQr, returning its nullable
 * result.
 */
package cloud.miridex.lume

private object QrPairingCodeExtractor : (String) -> String? {
  override fun invoke(qr: String): String? = pairingCodeFromQr(qr)
}

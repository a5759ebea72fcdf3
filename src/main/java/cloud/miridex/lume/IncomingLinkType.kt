/*
 * Each link type carries the French title used by its dialog.
 */
package cloud.miridex.lume

internal enum class IncomingLinkType(val label: String) {
    PAIR("Association d’un appareil"),
    FRIEND("Invitation Lume Friends"),
}

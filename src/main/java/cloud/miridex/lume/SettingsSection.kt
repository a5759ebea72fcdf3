/*
 * Settings panel sections in order, each with its French display title.
 */
package cloud.miridex.lume

enum class SettingsSection(val label: String) {
    OVERVIEW("Réglages"),
    QUALITY("Qualité"),
    INPUT("Commandes"),
    DISPLAY("Écran et orientation"),
    AUDIO("Son"),
    DIAGNOSTICS("Diagnostic"),
}

/*
 * Bundles virtual display state: availability, screens, modes, resolutions, installability,
 * optional text, the active session and an optional desktop-extend flag.
 */
package cloud.miridex.lume

internal data class VirtualDisplayInfo(
    val disponible: Boolean,
    val ecrans: List<VirtualScreen>,
    val modes: List<VirtualMode>,
    val resolutions: List<VirtualResolution>,
    val installable: Boolean,
    val conseil: String?,
    val activeSession: VirtualActiveSession?,
    val desktopExtendEnabled: Boolean? = null,
)

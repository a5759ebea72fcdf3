/*
 * Pairs a pixel width and height with its refresh rates and libelle text.
 */
package cloud.miridex.lume

internal data class VirtualResolution(
    val width: Int,
    val height: Int,
    val refreshRates: List<Int>,
    val libelle: String,
)

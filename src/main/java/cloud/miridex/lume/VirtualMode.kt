/*
 * Display mode value of width, height, refresh rate in hertz and a libelle string, compared field
 * by field.
 */
package cloud.miridex.lume

internal data class VirtualMode(
    val width: Int,
    val height: Int,
    val refreshHz: Int,
    val libelle: String,
)

/*
 * Describes one screen by device, description, pixel size and refresh rate in hertz.
 */
package cloud.miridex.lume

internal data class VirtualScreen(
    val device: String,
    val description: String,
    val width: Int,
    val height: Int,
    val refreshHz: Int,
)

/*
 * Whole-pixel pointer movement that one filter update produces.
 */
package cloud.miridex.lume

data class AndroidGyroDelta(
    val dx: Int,
    val dy: Int,
)

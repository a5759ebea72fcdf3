/*
 * Maps raw beta and gamma rotation rates to a screen-aligned (x, y) pair for each orientation by
 * swapping axes and flipping signs; the filter reads first as x and second as y.
 */
package cloud.miridex.lume

fun orientAndroidGyroRates(
    betaDegPerSecond: Double,
    gammaDegPerSecond: Double,
    orientation: AndroidGyroOrientation,
): Pair<Double, Double> = when (orientation) {
    AndroidGyroOrientation.PORTRAIT -> Pair(gammaDegPerSecond, betaDegPerSecond)
    AndroidGyroOrientation.LANDSCAPE_LEFT -> Pair(betaDegPerSecond, -gammaDegPerSecond)
    AndroidGyroOrientation.LANDSCAPE_RIGHT -> Pair(-betaDegPerSecond, gammaDegPerSecond)
    AndroidGyroOrientation.PORTRAIT_UPSIDE_DOWN -> Pair(-gammaDegPerSecond, -betaDegPerSecond)
}

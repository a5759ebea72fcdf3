/*
 * Draws uniform bounded longs from a Random and builds the campaign report. The report has a
 * header with completed and planned block counts, followed by each block's report.
 */
package cloud.miridex.lume

import java.util.Random

/**
 * Tirage uniforme dans [0, bound) sans biais modulo.
 */
fun Random.nextLongBounded(bound: Long): Long {
    require(bound > 0L) { "bound doit être positif" }
    val mask = bound - 1L
    var candidate = nextLong() ushr 1
    // A power-of-two bound divides 2^63 evenly, so keeping the low bits is already uniform; bound
    // 8 keeps the candidate's last three bits.
    if ((bound and mask) == 0L) {
        return candidate and mask
    }
    var result = candidate % bound
    // Rejette les tirages tombant dans la dernière plage incomplète (débordement).
    while (candidate + mask - result < 0L) {
        candidate = nextLong() ushr 1
        result = candidate % bound
    }
    return result
}

internal fun nativeLatencyReport(results: List<NativeLatencyBlockResult>): String = buildString {
    appendLine("LUME — CAMPAGNE PACER B/A/B NATIVE · ENDURANCE 3 H (audio OFF)")
    appendLine("Blocs terminés: ${results.size}/${NativeLatencyPlan.blocks.size}")
    results.forEachIndexed { index, result ->
        appendLine()
        appendLine(result.report(index + 1, NativeLatencyPlan.blocks.size))
    }
}.trimEnd()

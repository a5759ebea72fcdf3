/*
 * Holds one measurement block's outcome and derives from it both a validity verdict and a French
 * text report. validityFailure tests its conditions in a fixed order and returns the first failing
 * message, and isValid and the report's verdict line both rest on it. jitterDriftMs compares the
 * first and last usable slices. report() renders the preset, end reason, optional evidence, input
 * diagnostics, aggregate statistics and one line per slice.
 */
package cloud.miridex.lume

import java.util.Locale

internal data class NativeLatencyBlockResult(
    val preset: NativeLatencyPreset,
    val reason: String,
    val all: NativeLatencyAggregate,
    val slices: List<NativeLatencySlice> = emptyList(),
    // Commande de verrouillage débit envoyée à Helio ? Sans elle, le bloc
    // est non valide.
    val bitrateCommandSent: Boolean,
    // Mesures verre-à-verre optionnelles; leur absence reste visible dans
    // le rapport sans bloquer la validité du bloc.
    val evidence: NativeLatencyEvidence = NativeLatencyEvidence(),
    // Diagnostic des commandes d'entrée, affiché dans le rapport sans
    // influer sur la validité du bloc.
    val inputDiagnostics: NativeInputLatencySummary = NativeInputLatencySummary(),
) {
    // Première raison d'invalidité du bloc, ou null s'il est valide.
    val validityFailure: String?
        get() = when {
            // Checks run in this order, so a block that both ended early and has no samples
            // reports only the end reason.
            reason != "chrono" -> "chrono incomplet: $reason"
            all.samples == 0 -> "aucun échantillon réel"
            // The slice count must match the plan exactly, so extra slices fail as well as missing
            // ones; with 7 slices against a plan of 6 the message shows (7/6).
            slices.size != NativeLatencyPlan.plan.slicesPerBlock ->
                "tranches manquantes (${slices.size}/${NativeLatencyPlan.plan.slicesPerBlock})"

            slices.any { !it.isUsable() } -> {
                // indexOfFirst is zero-based, so adding 1 gives a one-based slice number; it
                // cannot be 0 here because any() has already found an unusable slice.
                val firstBad = slices.indexOfFirst { !it.isUsable() } + 1
                "télémétrie incomplète (tranche $firstBad non exploitable)"
            }

            all.dominantPath != "Relais TURN/UDP" -> "voie réelle différente de Relais TURN/UDP"
            all.dominantCodec.uppercase() != "HEVC" -> "codec réel différent de HEVC"
            !bitrateCommandSent -> "verrou débit non confirmé"
            else -> null
        }

    val isValid: Boolean get() = validityFailure == null

    val jitterDriftMs: Double?
        get() {
            // Unusable slices are skipped at both ends. With a single usable slice, first and last
            // are the same slice and the drift is 0. With no usable slice the result is null.
            val first = slices.firstOrNull { it.isUsable() }?.jbNowMedian ?: return null
            val last = slices.lastOrNull { it.isUsable() }?.jbNowMedian ?: return null
            return last - first
        }

    fun sliceReportLines(): List<String> = slices.map(NativeLatencySlice::reportLine)

    fun report(index: Int, total: Int): String = buildString {
        appendLine("===== BLOC $index/$total =====")
        appendLine("Scénario: ${preset.label}")
        appendLine("Fin: $reason")
        appendLine("Commande débit: ${if (bitrateCommandSent) "envoyée (preuve Helio vbrbench requise)" else "ÉCHEC"}")
        appendLine(
            "Mesures verre-à-verre: " +
                if (evidence.isComplete) "3/3"
                else "latence physique non mesurée (mesures facultatives absentes)",
        )
        // When hasSamples is true, a missing percentile prints as 0; the ACK counts appear in both
        // branches.
        appendLine(
            if (inputDiagnostics.hasSamples) {
                "Commandes ACK: ${inputDiagnostics.acknowledged}/${inputDiagnostics.sent} · " +
                    "RTT p50=${(inputDiagnostics.rttP50Ms ?: 0.0).formatDecimal()} ms " +
                    "p95=${(inputDiagnostics.rttP95Ms ?: 0.0).formatDecimal()} ms " +
                    "max=${(inputDiagnostics.rttMaxMs ?: 0.0).formatDecimal()} ms · " +
                    "dispatch Helio p95=${inputDiagnostics.hostDispatchP95Us ?: 0L} µs"
            } else {
                "Commandes ACK: non mesurées (${inputDiagnostics.acknowledged}/${inputDiagnostics.sent})"
            },
        )
        appendLine(
            "Verdict: " + if (isValid) "VALIDE"
            else "BLOQUÉ — ${validityFailure ?: "raison inconnue"}",
        )
        appendLine("Échantillons: ${all.samples}")
        appendLine("Tranches exploitables: ${slices.count { it.isUsable() }}/${slices.size}")
        // With no samples the minimum prints as "?", while the average and maximum still print as
        // numbers.
        appendLine(
            "FPS: moy=${all.fpsAverage.formatDecimal()} min=${
                if (all.samples == 0) "?" else all.fpsMin.formatDecimal()
            } max=${all.fpsMax.formatDecimal()}",
        )
        appendLine(
            "RTT: moy=${all.rttAverage.formatDecimal(0)} ms " +
                "max=${all.rttMax.formatDecimal(0)} ms",
        )
        appendLine(
            "Jitter: moy=${all.jitterAverage.formatDecimal(0)} ms " +
                "max=${all.jitterMax.formatDecimal(0)} ms",
        )
        appendLine("Dérive jbNow 1ʳᵉ→dernière tranche: ${jitterDriftMs?.let { "${it.formatDecimal(0)} ms" } ?: "non mesurée"}")
        appendLine("Décodage: moy=${all.decodeAverage.formatDecimal()} ms max=${all.decodeMax.formatDecimal()} ms")
        // rxAverage is divided by 1000 and shown with two decimals, so 25000 prints as 25.00.
        appendLine("Débit reçu: moy=${(all.rxAverage / 1000.0).formatDecimal(2)} Mbit/s")
        appendLine("Pertes Δ=${all.lost} · gels Δ=${all.freezes}")
        appendLine("Voie dominante: ${all.dominantPath} · codec: ${all.dominantCodec}")
        slices.forEach { appendLine("  " + it.reportLine()) }
    }.trimEnd()

    /**
     * Locale.US keeps the decimal separator a dot on any device locale; with the default one
     * digit, 12.345 prints as 12.3.
     */
    private fun Double.formatDecimal(digits: Int = 1): String =
        String.format(Locale.US, "%.${digits}f", this)
}

/*
 * Describes one timed measurement block. The block's length is cut into equal slices, and a list
 * of phases in seconds maps elapsed time to a label and, where set, to an evidence slot to
 * capture. Two ready-made plans live in the companion object. Plans need a nonzero sliceDurationMs
 * and a non-empty phases list, or the derived values throw.
 */
package cloud.miridex.lume

internal data class NativeLatencyCampaignPlan(
    val id: String,
    val blockDurationMs: Long,
    val sliceDurationMs: Long,
    val phases: List<NativeLatencyPhaseSpec>,
) {
    /**
     * Integer division drops any remainder, so a 15-minute block with 5-minute slices gives 3. A
     * slice length of zero throws ArithmeticException.
     */
    val slicesPerBlock: Int
        get() = (blockDurationMs / sliceDurationMs).toInt()

    /**
     * Slices are contiguous, and each one ends where the next starts. For manuel15 they run
     * 0–300000, 300000–600000 and 600000–900000 ms.
     */
    fun createSlices(): List<NativeLatencySlice> =
        (0 until slicesPerBlock).map { index ->
            NativeLatencySlice(
                index = index,
                startMs = index * sliceDurationMs,
                endMs = (index + 1) * sliceDurationMs,
            )
        }

    /**
     * Each phase is a half-open [start, end) interval, and the first match wins. Any time outside
     * every phase falls back to the last phase, such as 950 s or a negative value in manuel15,
     * which returns the 13–15 min control phase. An empty phases list throws
     * NoSuchElementException.
     */
    fun phaseAt(seconds: Long): NativeLatencyPhaseSpec =
        phases.firstOrNull { seconds >= it.startSeconds && seconds < it.endSeconds } ?: phases.last()

    companion object {
        // Fifteen-minute plan with three 5-minute slices. Its phases cover 0 to 900 s without
        // gaps, and three of them carry the beginning, middle and end slots.
        val manuel15 = NativeLatencyCampaignPlan(
            id = "manuel15",
            blockDurationMs = 15 * 60_000L,
            sliceDurationMs = 5 * 60_000L,
            phases = listOf(
                NativeLatencyPhaseSpec("0–2 min · stabilisation", 0, 120),
                NativeLatencyPhaseSpec("2–4 min · début", 120, 240, NativeLatencyEvidenceSlot.BEGINNING),
                NativeLatencyPhaseSpec("4–7 min · mouvement", 240, 420),
                NativeLatencyPhaseSpec("7–9 min · milieu", 420, 540, NativeLatencyEvidenceSlot.MIDDLE),
                NativeLatencyPhaseSpec("9–11 min · relâchement", 540, 660),
                NativeLatencyPhaseSpec("11–13 min · fin", 660, 780, NativeLatencyEvidenceSlot.END),
                NativeLatencyPhaseSpec("13–15 min · contrôle", 780, 900),
            ),
        )

        // Sixty-minute plan with twelve 5-minute slices. Its evidence phases sit at 300–600,
        // 1500–2100 and 2700–3300 s.
        val endurance60 = NativeLatencyCampaignPlan(
            id = "endurance60",
            blockDurationMs = 60 * 60_000L,
            sliceDurationMs = 5 * 60_000L,
            phases = listOf(
                NativeLatencyPhaseSpec("0–5 min · stabilisation", 0, 300),
                NativeLatencyPhaseSpec("5–10 min · mesure initiale", 300, 600, NativeLatencyEvidenceSlot.BEGINNING),
                NativeLatencyPhaseSpec("10–25 min · mouvement soutenu", 600, 1_500),
                NativeLatencyPhaseSpec("25–35 min · mesure centrale", 1_500, 2_100, NativeLatencyEvidenceSlot.MIDDLE),
                NativeLatencyPhaseSpec("35–45 min · entrées et mouvement", 2_100, 2_700),
                NativeLatencyPhaseSpec("45–55 min · mesure finale", 2_700, 3_300, NativeLatencyEvidenceSlot.END),
                NativeLatencyPhaseSpec("55–60 min · contrôle final", 3_300, 3_600),
            ),
        )
    }
}

/*
 * Defines a fixed three-block campaign in which every block uses the endurance60 timing. The
 * blocks differ only in their pacer multiplier, in the order ×1.2, ×1.5, ×1.2. Total run time is
 * the block length times the number of blocks.
 */
package cloud.miridex.lume

/**
 * Campagne de trois blocs suivant le plan endurance60, chacun avec trois mesures :
 * début, milieu et fin.
 */
internal object NativeLatencyPlan {
    const val SUITE_LABEL = "Campagne pacer B/A/B · endurance 3 h"

    /**
     * BLOCK_DURATION_MS and TOTAL_DURATION_MS read this plan through getters, so changing it
     * changes both.
     */
    val plan: NativeLatencyCampaignPlan = NativeLatencyCampaignPlan.endurance60

    // Ordre B/A/B : les deux séries ×1,2 encadrent la série ×1,5.
    val blocks: List<NativeLatencyPreset> = listOf(
        NativeLatencyPreset(
            id = "same_relay_b1",
            label = "Relais TURN/UDP · pacer ×1,2 (B1)",
            network = "même réseau",
            transport = "relay",
            bitrateKbps = 8_000,
            pacerMultiplierMilli = 1_200,
            audioDisabled = true,
        ),
        NativeLatencyPreset(
            id = "same_relay_a",
            label = "Relais TURN/UDP · pacer ×1,5 (A)",
            network = "même réseau",
            transport = "relay",
            bitrateKbps = 8_000,
            pacerMultiplierMilli = 1_500,
            audioDisabled = true,
        ),
        NativeLatencyPreset(
            id = "same_relay_b2",
            label = "Relais TURN/UDP · pacer ×1,2 (B2)",
            network = "même réseau",
            transport = "relay",
            bitrateKbps = 8_000,
            pacerMultiplierMilli = 1_200,
            audioDisabled = true,
        ),
    )

    const val FIRST_FRAME_TIMEOUT_MS = 45_000L
    val BLOCK_DURATION_MS: Long get() = plan.blockDurationMs
    /**
     * Three 60-minute blocks give 3 × 3600000 = 10800000 ms, the three hours named in SUITE_LABEL.
     */
    val TOTAL_DURATION_MS: Long get() = plan.blockDurationMs * blocks.size
}

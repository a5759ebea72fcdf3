package cloud.miridex.lume

data class AdvancedVideoLimits(
    val sourceWidth: Int?,
    val displayHz: Int?,
    val relay: Boolean?
) {
    /**
     * A null sourceWidth yields an empty list, rejecting every explicit width; e.g. 1600 allows
     * 960 and 1280.
     */
    val widths: List<Int> get() {
        val source = sourceWidth
        return listOf(960, 1280, 1920).filter { source != null && it <= source }
    }

    /**
     * A null displayHz likewise allows no explicit rate.
     */
    val frameRates: List<Int> get() {
        val hz = displayHz
        return listOf(30, 60).filter { hz != null && it <= hz }
    }

    // Bitrates above 8000 kbit/s are only offered when the path is known not to be relayed
    val bitrates: List<Int> get() =
        listOf(1000, 2000, 4000, 6000, 8000, 12000, 20000).filter { relay == false || it <= 8000 }
}

/*
 * Overlays the set AdvancedVideoMode fields on a base StreamQuality, keeping base values where
 * fields are null.
 */
@file:JvmName("AdvancedVideoModeKt")

package cloud.miridex.lume

fun applyAdvancedVideoMode(base: StreamQuality, mode: AdvancedVideoMode?): StreamQuality {
    if (mode == null) return base
    // Off-list values throw IllegalArgumentException; device limits are not checked here.
    require(mode.maxWidth == null || mode.maxWidth in listOf(960, 1280, 1920))
    require(mode.fps == null || mode.fps in listOf(30, 60))
    require(mode.kbps == null || mode.kbps in listOf(1000, 2000, 4000, 6000, 8000, 12000, 20000))
    return base.copy(
        maxWidth = mode.maxWidth ?: base.maxWidth,
        fps = mode.fps ?: base.fps,
        bitrateKbps = mode.kbps ?: base.bitrateKbps
    )
}

/*
 * Lists two display usages, each paired with a fixed lowercase text value in wireName.
 */
package cloud.miridex.lume

internal enum class VirtualDisplayUsage(
    val wireName: String,
) {
    GAME_SOLO("game_solo"),
    DESKTOP_EXTEND("desktop_extend"),
}

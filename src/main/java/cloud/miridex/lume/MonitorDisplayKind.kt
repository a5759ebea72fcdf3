/*
 * Maps the display kind string from the wire to an enum entry with a French label; null or
 * unrecognized strings become UNKNOWN.
 */
package cloud.miridex.lume

internal enum class MonitorDisplayKind(
    val wireValue: String?,
    val label: String
) {
    PHYSICAL("physical", "Physique"),
    VIRTUAL_LUME("virtual_lume", "Virtuel Lume"),
    VIRTUAL_THIRD_PARTY("virtual_third_party", "Virtuel tiers"),
    UNKNOWN(null, "Type inconnu");
    companion object { fun fromWire(value: String?) = entries.firstOrNull { it.wireValue == value } ?: UNKNOWN }
}

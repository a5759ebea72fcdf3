/*
 * Formats one entry as key, spaced colon, value. For example, "codec" and "vp8" give "codec :
 * vp8".
 */
package cloud.miridex.lume

internal data object MainActivityRapportEntry : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "${entry.key} : ${entry.value}"
}

/*
 * Bundles effective and inherited session preferences with override flags and a provenance label.
 */
package cloud.miridex.lume

internal data class AndroidProfileResolution(
    val effective: AndroidSessionPreferences,
    val inherited: AndroidSessionPreferences,
    val hasOverride: Boolean,
    val invalidOverride: Boolean,
    val provenance: String
)

/*
 * Passes a chosen quality preset straight to the activity's quality selection.
 */
package cloud.miridex.lume

internal class QualityChoice(private val activity: MainActivity) : (QualityPreset) -> Unit {
    override fun invoke(p: QualityPreset) = activity.choisirQualite(p)
}

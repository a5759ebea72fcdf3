/*
 * Loads gamepad mapping settings for a key via CorrespondanceManette.charger, uncached, on every
 * call.
 */
package cloud.miridex.lume

internal class ReglageLoader(private val activity: MainActivity) : (String) -> CorrespondanceManette.Reglage {
    override fun invoke(key: String): CorrespondanceManette.Reglage {
        return CorrespondanceManette.charger(activity, key)
    }
}

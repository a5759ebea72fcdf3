/*
 * Callback that hands the given RunningApp to MainActivity.focaliserProgramme.
 */
package cloud.miridex.lume

internal class FocaliserProgrammeAction(private val activity: MainActivity) : (RunningApp) -> Unit {
    override fun invoke(app: RunningApp) {
        activity.focaliserProgramme(app)
    }
}

/*
 * Callback that passes the given RunningApp unchanged to MainActivity.confirmerFermetureProgramme.
 */
package cloud.miridex.lume

internal class ConfirmerFermetureProgrammeAction(private val activity: MainActivity) : (RunningApp) -> Unit {
    override fun invoke(app: RunningApp) {
        activity.confirmerFermetureProgramme(app)
    }
}

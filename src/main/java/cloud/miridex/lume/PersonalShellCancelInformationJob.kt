/*
 * Cancels the activity's personalInformationJob, doing nothing when it is null.
 */
package cloud.miridex.lume

internal class PersonalShellCancelInformationJob(
    private val activity: MainActivity
) : () -> Unit {

override fun invoke() { activity.personalInformationJob?.cancel() }
}

/*
 * Forwards a profile resolution result to profilesPanel: success goes to loaded, failure calls
 * failure, dropping the exception.
 */
package cloud.miridex.lume

internal class ProfileLoadResult(private val activity: MainActivity) :
    (Result<AndroidProfileResolution>) -> Unit {
    override fun invoke(result: Result<AndroidProfileResolution>) {
        result.onSuccess { resolution -> activity.profilesPanel.loaded(resolution) }
            .onFailure { activity.profilesPanel.failure() }
    }
}

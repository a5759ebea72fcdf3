/*
 * Starts the activity's connection test, handing it the caller's callback for the result lines.
 */
package cloud.miridex.lume

internal class LaboConnectionTestAction(
    private val activity: MainActivity
) : ((List<String>) -> Unit) -> Unit {
    override fun invoke(rendre: (List<String>) -> Unit) {
        activity.lancerTestConnexion(rendre)
    }
}

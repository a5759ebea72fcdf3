/*
 * Dialog callback that removes its link from the activity's incoming-link queue when run.
 */
package cloud.miridex.lume

internal class DialogConsumeAction(
    private val activity: MainActivity,
    private val link: IncomingLink,
) : () -> Unit {
    override fun invoke() {
        activity.incomingLinks.consume(link)
    }
}

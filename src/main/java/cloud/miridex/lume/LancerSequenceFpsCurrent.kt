/*
 * Guard that is true only while the activity still holds the session, target, UI generation and
 * login generation captured here.
 */
package cloud.miridex.lume

internal class LancerSequenceFpsCurrent(
    private val activity: MainActivity,
    private val session: WebRtcSession,
    private val source: ConnectionTarget,
    private val epoch: Long,
    private val login: Long,
) : () -> Boolean {
    /**
     * The session is compared by identity and the target by equality.
     */
    override fun invoke(): Boolean = activity.session === session &&
        activity.target == source && activity.sessionUiGeneration == epoch &&
        activity.loginGeneration == login
}

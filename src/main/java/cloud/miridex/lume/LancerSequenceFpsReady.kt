/*
 * Reports the session's benchPret result as the readiness check.
 */
package cloud.miridex.lume

internal class LancerSequenceFpsReady(
    private val session: WebRtcSession,
) : () -> Boolean {
    override fun invoke(): Boolean = session.benchPret()
}

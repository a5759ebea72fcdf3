/*
 * Passes the close call on to the session's fermerBench.
 */
package cloud.miridex.lume

internal class LancerSequenceFpsClose(
    private val session: WebRtcSession,
) : () -> Unit {
    override fun invoke() = session.fermerBench()
}

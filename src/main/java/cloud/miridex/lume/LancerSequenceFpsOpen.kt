/*
 * Passes the open call on to the session's ouvrirBench.
 */
package cloud.miridex.lume

internal class LancerSequenceFpsOpen(
    private val session: WebRtcSession,
) : () -> Unit {
    override fun invoke() {
        session.ouvrirBench()
    }
}

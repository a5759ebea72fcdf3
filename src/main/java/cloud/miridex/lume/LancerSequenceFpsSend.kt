/*
 * Sends the given text through the session's envoyerBench and returns its result.
 */
package cloud.miridex.lume

internal class LancerSequenceFpsSend(
    private val session: WebRtcSession,
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = session.envoyerBench(it)
}

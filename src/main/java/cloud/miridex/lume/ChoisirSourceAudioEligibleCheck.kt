/*
 * Wraps MainActivity.choisirSourceAudioEligible as a no-argument Boolean check bound to this
 * activity, target, engine, generation and scope.
 */
package cloud.miridex.lume

internal class ChoisirSourceAudioEligibleCheck(
    private val activity: MainActivity,
    private val target: ConnectionTarget,
    private val engine: WebRtcSession,
    private val generation: Long,
    private val scope: AndroidSessionPreferenceScope,
) : () -> Boolean {
    override fun invoke(): Boolean = MainActivity.choisirSourceAudioEligible(
        activity,
        target,
        engine,
        generation,
        scope,
    )
}

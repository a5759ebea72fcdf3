/*
 * Forwards the selected audio source string to the activity unchanged.
 */
package cloud.miridex.lume

internal class SourceAudioChoice(private val receiver: MainActivity) : (String) -> Unit {
    override fun invoke(source: String) = receiver.choisirSourceAudio(source)
}

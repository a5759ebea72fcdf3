/*
 * Opens the session help on its audio guide when invoked.
 */
package cloud.miridex.lume

class AideAudio(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.ouvrirAideSession(HelpGuide.AUDIO)
}

/*
 * Posts each remote text focus change through activity.ui, where appliquerFocusTexteDistant
 * handles it.
 */
package cloud.miridex.lume

internal class RemoteTextFocusHandler(private val activity: MainActivity) : (RemoteTextFocusKind) -> Unit {
    override fun invoke(kind: RemoteTextFocusKind) {
        activity.ui.post { activity.appliquerFocusTexteDistant(kind) }
    }
}

package cloud.miridex.lume

/**
 * Action callback that delegates directly to the activity's ouvrirLumePro.
 */
internal class OpenLumeProAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.ouvrirLumePro()
}

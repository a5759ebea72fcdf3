/*
 * Zero-argument callback that only forwards to the activity's ouvrirComptePersonnel method.
 */
package cloud.miridex.lume

/**
 * Ouvre le compte personnel.
 */
class OpenPersonalAccountAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.ouvrirComptePersonnel()
    }
}

/*
 * Reports whether the failed offer is still current for the given campaign owner.
 */
package cloud.miridex.lume

internal class EchecOffreCurrentCheck(
    private val activity: MainActivity,
    private val owner: LabCampaignContext?
) : () -> Boolean {
    override fun invoke(): Boolean =
        MainActivity.gererEchecOffreCurrent(activity, owner)
}

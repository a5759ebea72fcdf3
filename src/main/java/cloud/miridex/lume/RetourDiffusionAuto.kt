/*
 * Offers the return to automatic broadcast through the activity when invoked.
 */
package cloud.miridex.lume

class RetourDiffusionAuto(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.proposerRetourDiffusionAuto()
}

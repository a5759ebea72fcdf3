/*
 * Opens the advanced quality settings through the activity when invoked.
 */
package cloud.miridex.lume

class OuvrirQualiteAvancee(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.ouvrirQualiteAvancee()
}

/*
 * Opens the profiles screen through the activity when invoked.
 */
package cloud.miridex.lume

class OuvrirProfils(private val activity: MainActivity) : () -> Unit { override fun invoke() = activity.ouvrirProfils() }

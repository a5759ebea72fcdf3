/*
 * Opens the lab screen through the activity when invoked.
 */
package cloud.miridex.lume

class OuvrirLabo(private val activity: MainActivity) : () -> Unit { override fun invoke() = activity.ouvrirLabo() }

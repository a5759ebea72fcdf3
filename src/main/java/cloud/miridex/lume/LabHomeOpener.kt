/*
 * Function object that opens the lab screen on the activity when invoked.
 */
package cloud.miridex.lume

internal class LabHomeOpener(private val activity: MainActivity) : () -> Unit {
  override fun invoke() = activity.ouvrirLabo()
}

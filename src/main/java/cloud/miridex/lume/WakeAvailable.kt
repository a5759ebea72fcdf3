/*
 * True when the capabilities' wolAvailable flag is set; no device state is checked here.
 */
package cloud.miridex.lume

internal object WakeAvailable : (AccountCapabilities) -> Boolean {
    override fun invoke(it: AccountCapabilities): Boolean = it.wolAvailable
}

/*
 * Loads the stored controller setting for a device, keyed by CorrespondanceManette.cle for that
 * device.
 */
package cloud.miridex.lume

import android.view.InputDevice

internal class ReglageLookup(private val activity: MainActivity) : (InputDevice) -> CorrespondanceManette.Reglage {
    override fun invoke(device: InputDevice) =
        CorrespondanceManette.charger(activity, CorrespondanceManette.cle(device))
}

/*
 * Builds a DeviceDefaultsStore over the activity's private "lume" shared preferences each time it
 * is invoked.
 */
package cloud.miridex.lume

internal class DeviceDefaultsStoreProvider(private val activity: MainActivity) : () -> DeviceDefaultsStore {
  override fun invoke(): DeviceDefaultsStore = DeviceDefaultsStore(activity.getSharedPreferences("lume", 0))
}

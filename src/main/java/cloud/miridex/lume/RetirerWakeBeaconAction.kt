package cloud.miridex.lume

/**
 * Holds one beacon so retirerWakeBeacon can later run without arguments.
 */
private class RetirerWakeBeaconAction(private val activity: MainActivity, private val beacon: WakeBeacon) : () -> Unit {
    override fun invoke() {
        activity.retirerWakeBeacon(beacon)
    }
}

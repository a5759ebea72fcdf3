package cloud.miridex.lume

/**
 * Clock function returning wall-clock milliseconds since the Unix epoch.
 */
private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

/*
 * Suspends on cloud.discover and returns its result.
 */
package cloud.miridex.lume

internal suspend fun MainActivity.discoverDevices() = cloud.discover()

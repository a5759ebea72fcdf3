/*
 * Suspends on cloud.revokeDevice for the given id and returns its result.
 */
package cloud.miridex.lume

internal suspend fun MainActivity.revokeDevice(deviceId: String) = cloud.revokeDevice(deviceId)

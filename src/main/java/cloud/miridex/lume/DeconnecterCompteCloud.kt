/*
 * Suspending MainActivity extension that logs out of the cloud account.
 */
package cloud.miridex.lume

internal suspend fun MainActivity.deconnecterCompteCloud() {
    cloud.logoutFromCloud()
}

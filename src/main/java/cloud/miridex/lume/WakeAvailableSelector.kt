/*
 * Reads the capability's wolAvailable flag, which can be null.
 */
package cloud.miridex.lume

internal val WakeAvailableSelector: (AccountCapabilities) -> Boolean? =
    AccountCapabilities::wolAvailable

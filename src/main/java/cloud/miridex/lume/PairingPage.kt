/*
 * Steps of the pairing flow, from choosing a method to done.
 */
package cloud.miridex.lume

internal enum class PairingPage { METHODS, CODE, WAITING, DONE }

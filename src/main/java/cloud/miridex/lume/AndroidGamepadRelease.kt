/*
 * Reports which slot an endpoint left and whether that slot became free.
 */
package cloud.miridex.lume

data class AndroidGamepadRelease(val slot: Int, val ownerReleased: Boolean)

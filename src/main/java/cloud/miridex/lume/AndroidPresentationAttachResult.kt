/*
 * Holds whether a presentation attach succeeded, plus a reason string.
 */
package cloud.miridex.lume

data class AndroidPresentationAttachResult(val attached: Boolean, val reason: String)

/*
 * Inbox offer outcomes: held, repeated, blocked by another link, or unparsable.
 */
package cloud.miridex.lume

internal enum class IncomingOffer { ACCEPTED, DUPLICATE, BUSY, INVALID }

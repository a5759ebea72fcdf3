/*
 * Failure with an optional HTTP status; null when no response status applies.
 */
package cloud.miridex.lume

class CloudException(message: String, val status: Int? = null) : Exception(message)

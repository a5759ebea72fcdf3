/*
 * Holds a lab test's host, connection state and availability flags.
 */
package cloud.miridex.lume

internal data class LabContext(val host: String?, val connected: Boolean, val canTest: Boolean, val busy: Boolean)

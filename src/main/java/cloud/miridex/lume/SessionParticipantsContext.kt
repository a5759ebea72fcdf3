/*
 * An immutable record of a session's host, optional device id, source, role, and its manage and
 * transfer permission flags.
 */
package cloud.miridex.lume

data class SessionParticipantsContext(
    val host: String,
    val deviceId: String?,
    val source: String,
    val role: String,
    val mayManage: Boolean,
    val mayTransfer: Boolean,
)

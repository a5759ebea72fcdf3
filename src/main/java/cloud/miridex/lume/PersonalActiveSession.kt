/*
 * Holds one host's identifiers, usage text and connection flag.
 */
package cloud.miridex.lume

data class PersonalActiveSession(
    val hostId: String,
    val hostName: String,
    val usage: String,
    val connected: Boolean,
)

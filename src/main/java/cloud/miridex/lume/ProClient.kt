/*
 * Holds a client's required id and name, plus optional contact fields and notes.
 */
package cloud.miridex.lume

data class ProClient(
    val id: String,
    val name: String,
    val contactName: String? = null,
    val contactEmail: String? = null,
    val notes: String? = null,
)

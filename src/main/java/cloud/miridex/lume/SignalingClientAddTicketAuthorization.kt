/*
 * Returns a callback that sets each name/value header on one connection.
 */
package cloud.miridex.lume

import java.net.HttpURLConnection

/**
 * Repeating a name replaces the earlier value rather than adding another.
 */
internal fun addTicketAuthorization(connection: HttpURLConnection): (String, String) -> Unit = {
    name, value ->
    connection.setRequestProperty(name, value)
}

/*
 * Treats cloud or signaling errors with status 401, 403, 404 or 410 as refused access.
 */
@file:JvmName("ReconnectPanelKt")

package cloud.miridex.lume

internal fun reconnectAccessRefused(error: Throwable): Boolean = when (error) {
    is CloudException -> error.status in setOf(401, 403, 404, 410)
    is SignalingException -> error.statusCode in setOf(401, 403, 404, 410)
    else -> false
}

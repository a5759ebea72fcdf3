/*
 * Checks that a transfer request's id is 1 to 128 letters, digits, underscores or hyphens, and
 * that its expiry is positive. For example, "abc_1" with 30 seconds passes, but an id containing a
 * space fails.
 */
@file:JvmName("SessionControlFlowKt")

package cloud.miridex.lume

internal fun usableControlRequest(value: NativeControlTransferRequest): Boolean =
    "[a-zA-Z0-9_-]{1,128}".toRegex().matches(value.requestId) &&
        value.expiresInSeconds > 0

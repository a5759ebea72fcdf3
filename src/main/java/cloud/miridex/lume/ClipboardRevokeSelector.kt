/*
 * Reads the clipboard revoke availability flag, which can be null.
 */
package cloud.miridex.lume

internal val ClipboardRevokeSelector: (AccountCapabilities) -> Boolean? =
    AccountCapabilities::proClipboardRevokeAvailable

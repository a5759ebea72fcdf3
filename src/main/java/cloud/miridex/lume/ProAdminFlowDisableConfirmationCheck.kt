/*
 * Allows the disable step whenever TOTP is available, enrolled or not.
 */
package cloud.miridex.lume

internal object ProAdminFlowDisableConfirmationCheck : (AccountCapabilities) -> Boolean { override fun invoke(rights: AccountCapabilities): Boolean = rights.proTotpAvailable }

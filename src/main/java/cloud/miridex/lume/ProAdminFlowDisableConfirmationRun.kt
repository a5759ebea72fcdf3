/*
 * Disables TOTP only when the rights show enrollment, then rereads capabilities in every case;
 * without enrollment it just returns the fresh capabilities.
 */
package cloud.miridex.lume

internal class ProAdminFlowDisableConfirmationRun(private val flow: ProAdminFlow) : suspend (AccountCapabilities) -> AccountCapabilities {
                    override suspend fun invoke(rights: AccountCapabilities): AccountCapabilities {
                        if (rights.proTotpEnrolled) { flow.service.disableTotp(); flow.form.checkpoint() }
                        return flow.service.capabilities()
                    }
                }

/*
 * Sends the code, then rereads capabilities after the checkpoint, so the result step sees the
 * enrollment state the service reports.
 */
package cloud.miridex.lume

internal class ProAdminFlowConfirmEnrollmentRun(private val flow: ProAdminFlow, private val code: String) : suspend (AccountCapabilities) -> AccountCapabilities { override suspend fun invoke(rights: AccountCapabilities): AccountCapabilities {
                    flow.service.confirm(code); flow.form.checkpoint(); return flow.service.capabilities()
                } }

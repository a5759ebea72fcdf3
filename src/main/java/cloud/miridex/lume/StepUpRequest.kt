package cloud.miridex.lume

internal class StepUpRequest(
    private val flow: ProAdminFlow,
    private val method: ProStepUpMethod,
    private val value: String,
) : suspend (AccountCapabilities) -> Unit {
    override suspend fun invoke(capabilities: AccountCapabilities) {
        // The value is handed on as typed (proStepUpBody trims codes, not passwords); capabilities are
        // not consulted.
        flow.service.stepUp(method, value)
    }
}

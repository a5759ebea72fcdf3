package cloud.miridex.lume

internal class StepUpRequest(
    private val flow: ProAdminFlow,
    private val method: ProStepUpMethod,
    private val value: String,
) : suspend (AccountCapabilities) -> Unit {
    override suspend fun invoke(capabilities: AccountCapabilities) {
        // The value is sent as typed, untrimmed; capabilities are not consulted.
        flow.service.stepUp(method, value)
    }
}

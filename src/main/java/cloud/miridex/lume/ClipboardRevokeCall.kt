package cloud.miridex.lume

/** Confirms the targeted machine is unchanged before asking the service to revoke the clipboard. */
internal class ClipboardRevokeCall(
    private val device: ProDevice?,
    private val flow: ProAdminFlow
) : suspend (AccountCapabilities) -> ProClipboardRevokeResult {
    override suspend fun invoke(capabilities: AccountCapabilities): ProClipboardRevokeResult {
        // With no device, no machine check runs and a null id goes to revokeClipboard.
        device?.let { flow.unchangedMachine(it) }
        return flow.service.revokeClipboard(device?.id)
    }
}

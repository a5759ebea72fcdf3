/*
 * Implements ProAdminService by forwarding each call straight to CloudClient, with no state,
 * caching or error handling of its own.
 */
package cloud.miridex.lume

class CloudProAdminService(private val cloud: CloudClient) : ProAdminService {
    override suspend fun capabilities() = cloud.accountCapabilities()
    /**
     * The page size is fixed at 200, and the query, client filter and cursor pass through
     * unchanged.
     */
    override suspend fun fleet(query: String, client: String?, cursor: String?) = cloud.proFleet(query, client, cursor, 200)
    override suspend fun stepUp(method: ProStepUpMethod, secret: String) = cloud.proStepUp(method, secret)
    /**
     * Creation sends only the name, contact name, contact email and notes, so any id already set
     * on the value is not forwarded. Update and restore hand over the whole ProClient.
     */
    override suspend fun createClient(value: ProClient) = cloud.createProClient(value.name, value.contactName, value.contactEmail, value.notes)
    override suspend fun updateClient(value: ProClient) = cloud.updateProClient(value)
    override suspend fun deleteClient(id: String) = cloud.deleteProClient(id)
    override suspend fun restoreClient(value: ProClient) = cloud.restoreProClient(value)
    override suspend fun classify(value: ProDevice) = cloud.classifyProDevice(value.id, value.clientId, value.kind, value.hypervisor, value.notes)
    /**
     * A missing wolSite is sent as an empty string rather than null, while mac may stay null. The
     * bridge comes from the device value itself.
     */
    override suspend fun configureWake(value: ProDevice, mac: String?, clear: Boolean) = cloud.configureProWake(value.id, value.wolSite.orEmpty(), mac, clear, value.wolBridge)
    override suspend fun wake(id: String) = cloud.wakeProDevice(id)
    override suspend fun revokeClipboard(id: String?) = cloud.proClipboardRevoke(id)
    override suspend fun enroll() = cloud.proTotpEnroll()
    override suspend fun confirm(code: String) = cloud.proTotpConfirm(code)
    override suspend fun recovery() = cloud.proTotpRecoveryCodes()
    override suspend fun disableTotp() = cloud.proTotpDisable()
}

package cloud.miridex.lume

interface ProAdminService {
    suspend fun capabilities(): AccountCapabilities
    suspend fun enroll(): ProTotpEnrollment
    suspend fun confirm(code: String)
    suspend fun disableTotp()
    suspend fun recovery(): List<String>
    suspend fun stepUp(method: ProStepUpMethod, secret: String)
    /**
     * Defaults ask for the first page with no query or client filter; a returned
     * ProFleet.nextCursor can be passed back as cursor.
     */
    suspend fun fleet(query: String = "", client: String? = null, cursor: String? = null): ProFleet
    suspend fun createClient(value: ProClient): ProClient
    suspend fun updateClient(value: ProClient)
    suspend fun deleteClient(id: String)
    // Restores a deleted client, with its machines, from the client the deletion removed.
    suspend fun restoreClient(value: ProClient): ProRestoreResult
    suspend fun classify(value: ProDevice)
    suspend fun configureWake(value: ProDevice, mac: String?, clear: Boolean)
    suspend fun wake(id: String): ProWakeResult
    // Revokes clipboard sync for the given id.
    suspend fun revokeClipboard(id: String?): ProClipboardRevokeResult
}

/*
 * Suspending operations on control transfer requests: fetch one by id (possibly null), list
 * pending ones, request a new one, and decide one by id with an approved flag.
 */
package cloud.miridex.lume

internal interface SessionControlService {
    suspend fun status(request: String): NativeControlTransferRequest?

    suspend fun pending(): List<NativeControlTransferRequest>

    suspend fun request(): NativeControlTransferRequest

    suspend fun decide(request: String, approved: Boolean): NativeControlTransferRequest
}

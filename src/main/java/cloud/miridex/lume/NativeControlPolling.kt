/*
 * Polls for control-transfer requests until the attempt stops being current or the coroutine is
 * cancelled, pausing between rounds and passing the first pending request to onPending. A 403
 * error with code control_not_active_controller calls onRevoked and stops polling. Other read
 * errors go to onError, and that round continues with no requests.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun pollNativeControlRequests(
    isCurrent: () -> Boolean,
    read: suspend () -> List<NativeControlTransferRequest>,
    onRevoked: () -> Unit,
    onPending: (NativeControlTransferRequest) -> Unit,
    onError: (Exception) -> Unit,
    pause: suspend () -> Unit = { delay(2000L) },
) {
    while (true) {
        if (!isCurrent()) return
        currentCoroutineContext().ensureActive()
        val requests = try {
            read()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            if (!isCurrent()) return
            if (
                error is SignalingException &&
                error.statusCode == 403 &&
                error.code == "control_not_active_controller"
            ) {
                onRevoked()
                return
            }
            onError(error)
            emptyList()
        }
        // Checked again after the read because read suspends, so results that arrive after the
        // attempt was replaced are dropped.
        currentCoroutineContext().ensureActive()
        if (!isCurrent()) return
        requests.firstOrNull { it.state == NativeControlTransferState.PENDING }
            ?.let(onPending)
        pause()
    }
}

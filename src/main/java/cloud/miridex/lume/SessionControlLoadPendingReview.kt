/*
 * A callback bound to one transfer request, which it passes to the flow's review method when
 * invoked.
 */
package cloud.miridex.lume

internal class SessionControlLoadPendingReview(
    private val flow: SessionControlFlow,
    private val item: NativeControlTransferRequest,
) : () -> Unit {
    override fun invoke() = flow.review(item)
}

/*
 * A callback that takes a nullable request id, ignores it, and does nothing.
 */
package cloud.miridex.lume

internal object SessionControlConsumeNoOp : (String?) -> Unit {
    override fun invoke(requestId: String?) = Unit
}

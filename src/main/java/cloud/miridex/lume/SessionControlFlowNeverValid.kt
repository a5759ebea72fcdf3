/*
 * Answers false on every call, so a validity check using it always fails.
 */
package cloud.miridex.lume

/**
 * Always answers false.
 */
internal object SessionControlFlowNeverValid : () -> Boolean {
    override fun invoke(): Boolean = false
}

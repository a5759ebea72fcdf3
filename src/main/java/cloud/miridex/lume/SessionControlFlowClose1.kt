package cloud.miridex.lume

/**
 * Always answers false.
 */
internal object SessionControlFlowClose1 : () -> Boolean {
    override fun invoke(): Boolean = false
}

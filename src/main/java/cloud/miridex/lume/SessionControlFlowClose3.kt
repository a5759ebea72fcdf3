package cloud.miridex.lume

/**
 * Does nothing when invoked.
 */
internal object SessionControlFlowClose3 : () -> Unit {
    override fun invoke() {}
}

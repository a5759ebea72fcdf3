package cloud.miridex.lume

/**
 * Ignores its argument and does nothing.
 */
internal object SessionControlFlowClose2 : (String?) -> Unit {
    override fun invoke(p1: String?) {}
}

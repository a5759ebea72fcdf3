package cloud.miridex.lume

/**
 * Ignores its argument and does nothing.
 */
internal object SessionControlFlowNoConsume : (String?) -> Unit {
    override fun invoke(transferToken: String?) {}
}

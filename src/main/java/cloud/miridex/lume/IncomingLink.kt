package cloud.miridex.lume

internal class IncomingLink(val type: IncomingLinkType, val reference: String) {
    /**
     * reference is left out, so printing or logging the link never shows it.
     */
    override fun toString(): String = "IncomingLink(${type.name}, redacted)"
}

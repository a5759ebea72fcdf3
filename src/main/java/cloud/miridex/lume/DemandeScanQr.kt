package cloud.miridex.lume

/**
 * A QR scan asked for while the camera permission or the picture is awaited: what to say, and how
 * to read the code from the QR text (null = not a code of this kind).
 */
internal class DemandeScanQr(
    val prompt: String,
    val invalidMessage: String,
    val deniedMessage: String,
    val parse: (String) -> String?,
)

package cloud.miridex.lume

/**
 * Thrown when the known native-host capabilities show the PC cannot provide screen capture.
 */
class NativeHostCaptureUnavailableException(message: String) : Exception(message)

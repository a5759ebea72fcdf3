package cloud.miridex.lume

/**
 * The checks run in order, so a lab configuration rejection wins over a controller conflict; null
 * means no compatibility reason.
 */
fun compatibilityReason(error: Throwable): CompatibilityReason? = when (error) {
    is NativeTurnUnavailableException -> CompatibilityReason.SETTINGS
    is SignalingException -> when {
        error.isLabConfigurationRejected -> CompatibilityReason.SETTINGS
        error.isControllerConflict -> CompatibilityReason.CONTROL
        error.isPipelineCapacity -> CompatibilityReason.CAPACITY
        else -> null
    }
    else -> null
}

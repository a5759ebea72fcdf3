package cloud.miridex.lume

/**
 * Values come from compatibilityReason, which maps native TURN and signaling errors to them.
 */
enum class CompatibilityReason {
    /** Relais TURN natif indisponible ou configuration refusée. */
    SETTINGS,

    /** Conflit de contrôleur. */
    CONTROL,

    /** Capacité du pipeline atteinte. */
    CAPACITY,
}

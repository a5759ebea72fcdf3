package cloud.miridex.lume

/** Gravité du verdict qualité affiché dans le HUD. */
enum class SessionQualitySeverity { HEALTHY, INFO, WARNING, CRITICAL }

package cloud.miridex.lume

/**
 * Declaration order fixes each ordinal, so reordering changes ordinal values.
 */
enum class WelcomePage { INTRO, LOGIN, LOCAL, LEGACY }

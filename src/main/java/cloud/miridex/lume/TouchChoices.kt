package cloud.miridex.lume

/** Touch mode and relative pointer speed chosen for one scope. */
data class TouchChoices(
    val mode: AndroidSessionControlMode,
    val speed: Float,
)

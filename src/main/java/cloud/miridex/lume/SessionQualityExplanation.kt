/*
 * An immutable verdict returned by SessionQualityExplainer.explain, whose action may be null.
 */
package cloud.miridex.lume

data class SessionQualityExplanation(
    val code: String,
    val severity: SessionQualitySeverity,
    val title: String,
    val detail: String,
    val action: String? = null,
)

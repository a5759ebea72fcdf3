/*
 * Default diagnostic consent: true unless granular consent applies.
 */
@file:JvmName("DiagConsentementKt")

package cloud.miridex.lume

internal fun consentementDiagnosticParDefaut(granulaire: Boolean): Boolean = !granulaire

/*
 * One titled block of diagnostic text, selectable by its id.
 */
package cloud.miridex.lume

data class DiagnosticSection(val id: String, val title: String, val text: String)

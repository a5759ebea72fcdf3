/*
 * Derives the report owner from the cloud account's email through nativeReportOwner, and the
 * result may be null.
 */
package cloud.miridex.lume

internal class DiagnosticReportOwner(private val activity: MainActivity) : () -> String? {
  override fun invoke(): String? = nativeReportOwner(activity.cloud.email)
}

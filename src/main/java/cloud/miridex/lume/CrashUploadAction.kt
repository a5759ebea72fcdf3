/*
 * Uploads diagnostics under the label "plantage" only when CrashReport returns a last crash.
 */
package cloud.miridex.lume

internal class CrashUploadAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (CrashReport.dernierPlantage(activity) != null)
            DiagUpload.envoyer(activity, activity.cloud, "plantage")
    }
}

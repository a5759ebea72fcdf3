/*
 * Clears the activity's rename dialog slot, but only while it still holds this same dialog
 * instance.
 */
package cloud.miridex.lume

import kotlin.jvm.internal.Ref

internal class ClearRenameDialogAction(
    private val activity: MainActivity,
    private val dialog: Ref.ObjectRef<HostRenameDialog?>,
) : () -> Unit {
    override fun invoke() {
        if (activity.renameDialog === dialog.element!!) activity.renameDialog = null
    }
}

/*
 * Clears the activity's association dialog, but only if it is still the one this reference holds,
 * so a newer dialog is left untouched.
 */
package cloud.miridex.lume

import kotlin.jvm.internal.Ref

internal class AssociationDialogReset(
    private val activity: MainActivity,
    private val dialogRef: Ref.ObjectRef<cloud.miridex.lume.AssociationRemovalDialog>
) : () -> Unit {
    override fun invoke() {
        if (activity.associationDialog === dialogRef.element)
            activity.associationDialog = null
    }
}

/*
 * Acts only when runningRoute has a device and routeCourante accepts that route. It then calls
 * fermerProgrammes, then quitterAvantAction with a label naming the device and an
 * OuvrirBureauPersonnelAction; otherwise it does nothing.
 */
package cloud.miridex.lume

internal class OuvrirBureauAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val route = activity.runningRoute ?: return
        val device = route.device ?: return
        if (!activity.routeCourante(route)) return
        activity.fermerProgrammes(confirmationRequise = true)
        activity.quitterAvantAction(
            "Ouvrir le bureau sur ${device.name}",
            OuvrirBureauPersonnelAction(activity, device),
        )
    }
}

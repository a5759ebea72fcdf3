/*
 * Dispatches named settings actions. Every action except update clears settingsReturnToUtility
 * before navigating, and lab also clears labReturnToUtility. Profiles opens only when a device is
 * selected and the captured account is still current. Unknown names do nothing.
 */
package cloud.miridex.lume

internal class MainActivityReglagesAction(private val activity: MainActivity, private val selected: CloudDevice?, private val account: String, private val accountGeneration: Long) : (String) -> Unit {
    override fun invoke(action: String) { when (action) {
        "profiles" -> {
            activity.settingsReturnToUtility = false
            if (selected != null && MainActivityAccountCurrent(activity, account, accountGeneration)()) activity.ouvrirProfils(selected)
        }
        "lab" -> {
            activity.settingsReturnToUtility = false
            activity.labReturnToUtility = false
            activity.ouvrirLabo()
        }
        "help" -> {
            activity.settingsReturnToUtility = false
            activity.ouvrirAideSession()
        }
        "update" -> activity.chercherMaj()
    } }
}

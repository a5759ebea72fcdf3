/*
 * Shows the device as read back after the save: the site or a fallback label, then four yes/no
 * flags, without the address value.
 */
package cloud.miridex.lume

internal class ProAdminFlowConfigureWakeResult(private val flow: ProAdminFlow) : (ProDevice) -> Unit { override fun invoke(result: ProDevice) { flow.form.result("Configuration Wake relue", "Site : ${result.wolSite ?: "non renseigné"}\nAdresse configurée : ${if (result.wolConfigured) "oui" else "non"}\nRelais déclaré : ${if (result.wolBridge) "oui" else "non"}\nRéveil proposé actuellement : ${if(result.wakeAvailable) "oui" else "non"}\nTeste le réveil séparément ; la valeur de l’adresse reste masquée.") } }

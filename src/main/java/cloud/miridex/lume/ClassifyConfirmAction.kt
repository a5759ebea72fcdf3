/*
 * Turns the classification form's spinner and text choices into a desired copy of the device,
 * then, inside the form's run block, checks the machine is unchanged, checks the chosen client
 * still exists, classifies it, and reads the machine back. The result screen shows that read-back,
 * not the draft.
 */
package cloud.miridex.lume

import android.widget.EditText
import android.widget.Spinner

/** Review and exact-state confirmation before replacing membership and type. */
internal class ClassifyConfirmAction(
    private val kinds: List<String>,
    private val kind: Spinner,
    private val flow: ProAdminFlow,
    private val value: ProDevice,
    private val choices: List<ProClient?>,
    private val selected: Spinner,
    private val hypervisor: EditText,
    private val notes: EditText,
    private val knownClients: List<ProClient>
) : () -> Unit {
    override fun invoke() {
        val selectedKind = kinds[kind.selectedItemPosition]
        // Any label beginning "Type inconnu" blocks saving, so the user has to pick a type
        // explicitly.
        if (selectedKind.startsWith("Type inconnu")) {
            flow.panel.notice("Choisis explicitement PC ou machine virtuelle.")
            return
        }
        // Every other label except "Machine virtuelle" maps to PC.
        val deviceKind = if (selectedKind == "Machine virtuelle") ProDeviceKind.VM else ProDeviceKind.PC
        // A null entry in choices means no client, which gives a null clientId.
        val clientId = choices[selected.selectedItemPosition]?.id
        val hypervisorValue = flow.optional(hypervisor.text.toString())
        // The hypervisor is kept only for VM; a PC gets null even when the field holds text.
        val desired = value.copy(
            clientId = clientId,
            kind = deviceKind,
            hypervisor = if (deviceKind == ProDeviceKind.VM) hypervisorValue else null,
            notes = flow.optional(notes.text.toString())
        )
        flow.form.run("Vérification et classement…", call = {
            flow.unchangedMachine(value)
            desired.clientId?.let { id ->
                require(flow.clients().any { it.id == id })
            }
            flow.service.classify(desired)
            flow.form.checkpoint()
            flow.machine(desired)
        }, success = { stored ->
                val storedClient = stored.clientId?.let { storedClientId ->
                    knownClients.firstOrNull { it.id == storedClientId }?.name ?: "Client retourné"
                } ?: "Sans client"
                flow.form.result("Classement relu", "${stored.name}\nType : ${stored.kind}\nClient : $storedClient\nLes informations affichées proviennent de la nouvelle lecture serveur.")
            })
    }
}

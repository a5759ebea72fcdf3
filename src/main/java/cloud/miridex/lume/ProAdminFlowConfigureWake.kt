/*
 * Checks the Wake form fields and starts the save through flow.form.run only when every check
 * passes. WakeAvailable is passed as the gate, followed by the run step and the result step.
 */
package cloud.miridex.lume

import android.widget.CheckBox
import android.widget.EditText

internal class ProAdminFlowConfigureWake(private val wakeSite: EditText, private val flow: ProAdminFlow, private val wakeMac: EditText, private val wakeClear: CheckBox, private val machine: ProDevice, private val wakeBridge: CheckBox) : () -> Unit { override fun invoke() {
        val site = wakeSite.text.toString().trim(); val validatedMac = flow.optional(wakeMac.text.toString())
        if (site.isEmpty()) { wakeSite.error = "Renseigne le site / réseau."; return }
        // When validatedMac is null, this conflict check and the format check below are both
        // skipped.
        if (wakeClear.isChecked && validatedMac != null) { wakeMac.error = "Choisis remplacer ou effacer l’adresse, pas les deux."; return }
        // Each separator is matched on its own, so a mixed value like AA:bb-CC:dd:EE:ff passes
        // because (?i) ignores letter case.
        if (validatedMac != null && !validatedMac.matches(Regex("""(?i)[0-9a-f]{2}([:-][0-9a-f]{2}){5}"""))) { wakeMac.error = "Utilise six paires hexadécimales séparées par : ou -."; return }
        // Only the site and the relay flag go into the copy; the address is passed beside it as
        // validatedMac.
        val desired = machine.copy(wolSite = site, wolBridge = wakeBridge.isChecked)
        flow.form.run("Enregistrement du Wake…", WakeAvailable, false, ProAdminFlowConfigureWakeRun(flow, machine, desired, validatedMac, wakeClear), ProAdminFlowConfigureWakeResult(flow))
    } }

/*
 * Runs the Wake save as the suspend step of flow.form.run; the account rights it receives are
 * unused.
 */
package cloud.miridex.lume

import android.widget.CheckBox

internal class ProAdminFlowConfigureWakeRun(private val flow: ProAdminFlow, private val original: ProDevice, private val desired: ProDevice, private val validatedMac: String?, private val clearAddress: CheckBox) : suspend (AccountCapabilities) -> ProDevice { override suspend fun invoke(rights: AccountCapabilities): ProDevice {
                    // unchangedMachine(original) is called before the write, and the returned
                    // device comes from flow.machine(desired) after the checkpoint, not from
                    // desired itself.
                    flow.unchangedMachine(original); flow.service.configureWake(desired, validatedMac, clearAddress.isChecked); flow.form.checkpoint(); return flow.machine(desired)
                } }

package cloud.miridex.lume

internal class ProAdminFlowDeleteClientResult(private val flow: ProAdminFlow) : (Unit) -> Unit { override fun invoke(result: Unit) {
                    // The message promises removal from the returned scope, not deletion of the
                    // client's PCs.
                    flow.form.result("Client retiré", "Le client n’apparaît plus dans le périmètre retourné par le service. Les PC ne sont pas supprimés.")
                } }

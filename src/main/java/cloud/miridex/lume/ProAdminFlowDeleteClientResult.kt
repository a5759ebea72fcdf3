package cloud.miridex.lume

internal class ProAdminFlowDeleteClientResult(private val flow: ProAdminFlow) : (ProClient) -> Unit { override fun invoke(result: ProClient) {
                    // The message promises removal from the returned scope, not deletion of the
                    // client's PCs.
                    flow.form.result("Client retiré", "Le client n’apparaît plus dans le périmètre retourné par le service. Les PC ne sont pas supprimés.")
                    flow.panel.notice("Regroupement client supprimé.")
                    // Undo restores from the client returned by the delete. The restore can fail when
                    // an active client already has that name, or when the target changed.
                    flow.panel.button("Annuler la suppression") {
                        flow.form.run("Restauration ciblée…", call = { flow.service.restoreClient(result) }) { restore ->
                            flow.panel.notice(
                                when {
                                    restore.restored -> "Client restauré."
                                    restore.state == ProRestoreState.CLIENT_CONFLICT ->
                                        "Aucun client restauré : ce nom correspond déjà à un client actif."
                                    else -> "Aucun client restauré : la cible a changé."
                                }
                            )
                        }
                    }
                } }

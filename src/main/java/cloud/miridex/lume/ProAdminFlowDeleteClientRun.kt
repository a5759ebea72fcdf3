package cloud.miridex.lume

internal class ProAdminFlowDeleteClientRun(private val flow: ProAdminFlow, private val client: ProClient) : suspend (AccountCapabilities) -> ProClient { override suspend fun invoke(rights: AccountCapabilities): ProClient {
                    // Deletes only while the listed client still matches, then checks that it is gone.
                    val before = flow.clients().firstOrNull { it.id == client.id }
                    // A listed copy that differs from the current one makes require throw, and
                    // nothing is deleted.
                    if (before != null) { require(before == client); flow.service.deleteClient(client.id); flow.form.checkpoint() }
                    // An already absent client passes this check, so repeating the deletion still
                    // succeeds.
                    require(flow.clients().none { it.id == client.id })
                    // The deleted client, from which the undo restores it.
                    return client
                } }

/*
 * Checks the client form, then either creates a new client or updates the one the form was opened
 * with, and shows the values the service returns. An update first checks that the client is
 * unchanged. After saving, it reads the client list again and fails if the id is gone.
 */
package cloud.miridex.lume

import android.widget.EditText

/** Creates a client by default, or updates the exact client shown on the form. */
internal class ClientSaveAction(
    private val name: EditText,
    private val value: ProClient?,
    private val flow: ProAdminFlow,
    private val contact: EditText,
    private val email: EditText,
    private val notes: EditText
) : () -> Unit {
    override fun invoke() {
        // The name is trimmed, so input of only spaces counts as empty.
        val cleanName = name.text.toString().trim()
        if (cleanName.isEmpty()) {
            name.error = "Le nom du client est obligatoire."
            return
        }
        // A new client has an empty id here. The success step then requires the stored id to be
        // non-blank, and for an update it must equal the edited id.
        val desired = ProClient(
            id = value?.id ?: "",
            name = cleanName,
            contactName = flow.optional(
                contact.text.toString()
            ),
            contactEmail = flow.optional(email.text.toString()),
            notes = flow.optional(notes.text.toString())
        )
        // Only creation, where value is null, is marked nonRepeatable.
        flow.form.run(
            "Vérification et enregistrement…",
            nonRepeatable = value == null,
            call = {
                if (value == null) {
                    flow.service.createClient(desired)
                } else {
                    flow.unchangedClient(value)
                    flow.service.updateClient(desired)
                    flow.form.checkpoint()
                    checkNotNull(flow.clients().find { it.id == value.id }) {
                        "Client non relu"
                    }
                }
            },
            success = { stored ->
                require(stored.id.isNotBlank() && (value == null || stored.id == value.id))
                flow.form.result("Client retourné par le service", "${stored.name}\n${stored.contactName.orEmpty()}\n${stored.contactEmail.orEmpty()}\n${stored.notes.orEmpty()}\nCes valeurs sont celles confirmées, pas une copie optimiste du brouillon."
                )
            })
    }
}

package cloud.miridex.lume

import android.content.Context
import android.text.InputType
import kotlinx.coroutines.CoroutineScope

class ProAdminFlow(
    context: Context,
    scope: CoroutineScope,
    private val service: ProAdminService,
    account: () -> Pair<String, Long>,
    refresh: () -> Unit
) {
    val form = OwnedProForm(context, scope, account, proAdminFormAdapter(service), refresh)

    fun isShowing() = form.isShowing()

    private val panel: LumeFormPanel
        get() = form.panel

    fun close() = form.close()

    /**
     * Trims the text and maps an empty result to null, so "  " becomes null and " Acme " becomes
     * "Acme".
     */
    private fun String.optional(): String? = trim().takeIf { it.isNotEmpty() }

    fun unlock(rights: AccountCapabilities) {
        // When page returns false, the flow stops here and builds nothing.
        if (!form.page(
                "Ouvrir le sas Pro",
                "Confirmation temporaire de ton identité, jamais enregistrée sur cet appareil."
            )) return
        // The list order must match the spinner entries, because the confirm button maps the
        // selected position straight back into this list. TOTP and recovery codes are offered only
        // when TOTP is both available and enrolled.
        val methods = buildList {
            add(ProStepUpMethod.PASSWORD to "Mot de passe Lume")
            if (rights.proTotpAvailable && rights.proTotpEnrolled) {
                add(ProStepUpMethod.TOTP to "Code TOTP")
                add(ProStepUpMethod.RECOVERY to "Code de secours")
            }
        }
        val choice = panel.choice("Méthode de vérification", methods.map { it.second })
        val secret = panel.field(
            "Mot de passe ou code",
            maxLength = 256,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        )
        var selectedMethod = 0
        choice.onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: android.widget.AdapterView<*>?,
                    view: android.view.View?,
                    position: Int,
                    id: Long
                ) {
                    selectedMethod = position
                    // Changing the method empties the field, so a value typed for one method is
                    // never sent under another.
                    secret.clear()
                }

                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
            }
        panel.message(
            "Un code de secours est consommé par son utilisation. Le sas expire selon la durée fournie par le service et est effacé en arrière-plan."
        )
        panel.button("Confirmer mon identité", true, true) {
            val method = methods[choice.selectedItemPosition].first
            // The secret is read once and the field is cleared before the request starts, so the
            // input does not keep it whatever the outcome.
            val value = secret.text.toString()
            secret.clear()
            form.run(
                "Ouverture du sas…",
                { require(method == ProStepUpMethod.PASSWORD || value.isNotBlank()) },
                force = false,
                action = { service.unlock(method, value) }
            ) { lifetime ->
                close()
                proSnackbar("Sas Pro ouvert jusqu’à ${proClock.format(lifetime.expiration)}.")
            }
        }
        form.cancelButton()
    }

    private suspend fun clients(): List<ProClient> {
        val fleet = service.fleet()
        form.checkpoint()
        return fleet.clients
    }

    private suspend fun unchangedClient(value: ProClient) {
        // Re-reads the client list and requires an entry with the same id that equals the edited
        // snapshot. A client that was changed or removed in the meantime aborts with "Client
        // modifié".
        require(clients().firstOrNull { it.id == value.id } == value) { "Client modifié" }
    }

    // Bounded paged lookup of the device; a repeated cursor aborts the search.
    private suspend fun machine(value: ProDevice): ProDevice {
        var cursor: String? = null
        val seen = mutableSetOf<String>()
        repeat(10) {
            val fleet = service.fleet(value.name, value.clientId, cursor)
            form.checkpoint()
            fleet.devices.firstOrNull { it.id == value.id && it.clientId == value.clientId }
                ?.let { return it }
            cursor = fleet.nextCursor ?: error("Machine absente du périmètre")
            require(seen.add(cursor!!)) { "Pagination répétée" }
        }
        error("Machine non vérifiée dans la recherche bornée")
    }

    private suspend fun unchangedMachine(value: ProDevice): ProDevice {
        val actual = machine(value)
        require(
            actual.kind == value.kind &&
                actual.hypervisor == value.hypervisor &&
                actual.notes == value.notes &&
                actual.wolSite == value.wolSite &&
                actual.wolBridge == value.wolBridge &&
                actual.wolConfigured == value.wolConfigured
        )
        return actual
    }

    fun client(value: ProClient?) {
        if (!form.page(
                if (value == null) "Ajouter un client" else "Modifier le client",
                "Parc professionnel du compte · aucune association PC n’est créée ici."
            )) return
        val name = panel.field("Nom du client", value?.name.orEmpty())
        val contact = panel.field("Contact", value?.contactName.orEmpty())
        val email = panel.field(
            "E-mail",
            value?.contactEmail.orEmpty(),
            maxLength = 200,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        )
        val notes = panel.field("Notes", value?.notes.orEmpty(), maxLength = 2_000, multiline = true)
        panel.button("Enregistrer le client", true, true) {
            // The name is trimmed but never nulled; validation rejects it when blank. Contact,
            // e-mail and notes go through optional(), so blank fields are sent as null.
            val cleanName = name.text.toString().trim()
            val cleanContact = contact.text.toString().optional()
            val cleanEmail = email.text.toString().optional()
            val cleanNotes = notes.text.toString().optional()
            form.run(
                "Enregistrement ciblé…",
                { require(cleanName.isNotBlank()) },
                force = false,
                action = {
                    value?.run { unchangedClient(this) }
                    if (value == null)
                        service.saveClient(null, cleanName, cleanContact, cleanEmail, cleanNotes, null)
                    else
                        service.saveClient(
                            value.id,
                            cleanName,
                            cleanContact,
                            cleanEmail,
                            cleanNotes,
                            value
                        )
                }
            ) { proSnackbar(if (value == null) "Client ajouté." else "Client modifié.") }
        }
        if (value != null) {
            panel.button("Supprimer ce client") {
                // Deleting moves to another page, so it is refused while the form has unsaved
                // input.
                if (panel.dirty) {
                    panel.notice(
                        "Enregistre ou abandonne les modifications du formulaire avant de supprimer ce client."
                    )
                } else {
                    deleteClient(value)
                }
            }
        }
        form.cancelButton()
    }

    private fun deleteClient(value: ProClient) {
        if (!form.page("Supprimer ce client ?", value.name)) return
        panel.message(
            "Le regroupement client sera retiré. Les PC restent associés au compte et reviennent dans Sans client. Aucun PC ne sera éteint."
        )
        // Goes back to the edit form for the same client rather than closing.
        panel.button("Conserver le client") { client(value) }
        panel.button("Confirmer la suppression", true, true) {
            form.run(
                "Suppression ciblée…",
                action = { service.deleteClient(value) }
            ) { deleted ->
                close()
                // Undo restores from the object returned by the delete. The restore can fail when
                // an active client already has that name, or when the target changed.
                proSnackbar("Regroupement client supprimé.", undoEnabled = true) {
                    form.run(
                        "Restauration ciblée…",
                        null,
                        force = false,
                        action = { service.restoreClient(deleted) }
                    ) { result ->
                        val message =
                            when {
                                result.restored -> "Client restauré."
                                result.state == ProRestoreState.CLIENT_CONFLICT ->
                                    "Aucun client restauré : ce nom correspond déjà à un client actif."
                                else -> "Aucun client restauré : la cible a changé."
                            }
                        proSnackbar(message)
                    }
                }
            }
        }
        form.cancelButton()
    }

    fun classify(value: ProDevice, knownClients: List<ProClient>) {
        if (!form.page("Classer la machine", value.name)) return
        // If the device's client is missing from knownClients, the preselection below would find
        // no match and fall back to position 0, "Sans client". Saving would then silently detach
        // the device, so the flow stops here instead.
        if (value.clientId != null && knownClients.none { it.id == value.clientId }) {
            form.result(
                "Client non actualisé",
                "Le regroupement de cette machine n’est plus dans la liste. Actualise le parc avant de la reclasser."
            )
            return
        }
        // Position 0 is the null entry, "Sans client". Known clients follow in order, so a spinner
        // position indexes this list directly.
        val clientChoices = listOf(null) + knownClients
        val client = panel.choice(
            "Client",
            clientChoices.map { it?.name ?: "Sans client" },
            clientChoices.indexOfFirst { it?.id == value.clientId }.coerceAtLeast(0)
        )
        // For an unsupported kind, a placeholder takes position 0, which shifts physical to 1 and
        // VM to 2. Otherwise physical is 0 and VM is 1.
        val kinds =
            if (value.kind == ProDeviceKind.UNSUPPORTED)
                listOf("Type inconnu · choisir", "PC physique", "Machine virtuelle")
            else
                listOf("PC physique", "Machine virtuelle")
        // Initial selection is 1 only for VM; every other kind starts at 0, which is the
        // placeholder when the kind is unsupported.
        val kind = panel.choice("Type déclaré", kinds, if (value.kind == ProDeviceKind.VM) 1 else 0)
        val hypervisor = panel.field("Hyperviseur (si VM)", value.hypervisor.orEmpty(), maxLength = 80)
        val notes = panel.field("Notes", value.notes.orEmpty(), maxLength = 2_000, multiline = true)
        panel.message(
            "Ce classement organise le parc. Il ne crée pas de VM et n’installe aucun hyperviseur."
        )
        panel.button("Enregistrer le classement", true, true) {
            val selectedClient = clientChoices[client.selectedItemPosition]
            val selectedKind =
                if (value.kind == ProDeviceKind.UNSUPPORTED)
                    // Position 0 here is the placeholder and maps to null, which the validation
                    // below rejects.
                    when (kind.selectedItemPosition) {
                        1 -> ProDeviceKind.PHYSICAL
                        2 -> ProDeviceKind.VM
                        else -> null
                    }
                else {
                    if (kind.selectedItemPosition == 1) ProDeviceKind.VM else ProDeviceKind.PHYSICAL
                }
            val cleanHypervisor = hypervisor.text.toString().optional()
            val cleanNotes = notes.text.toString().optional()
            form.run(
                "Classement ciblé…",
                {
                    require(selectedKind != null)
                    // The chosen client must come from the list this page was built with.
                    require(
                        selectedClient == null ||
                            knownClients.any { it.id == selectedClient.id }
                    )
                    require(
                        value.kind != ProDeviceKind.UNSUPPORTED ||
                            (selectedKind == null && cleanHypervisor == null)
                    )
                },
                force = false,
                action = {
                    service.assignDevice(
                        device = value,
                        clientId = selectedClient?.id,
                        kind = selectedKind!!,
                        hypervisor = cleanHypervisor,
                        notes = cleanNotes
                    )
                }
            ) { result ->
                close()
                val label = selectedClient?.name ?: "Sans client"
                val message =
                    when (result.state) {
                        ProClassificationState.ASSIGNED,
                        ProClassificationState.UNCHANGED -> "Machine classée dans $label."
                        ProClassificationState.CLASSIFICATION_UNAVAILABLE ->
                            "Le type de cette machine reste indéterminé. Le regroupement ne peut être enregistré sans type confirmé."
                        else -> "Classement inchangé."
                    }
                proSnackbar(message)
            }
        }
        form.cancelButton()
    }

    fun configureWake(value: ProDevice) {
        if (!form.page("Configurer le réveil", value.name)) return
        val site = panel.field("Site / réseau", value.wolSite.orEmpty(), maxLength = 64)
        // The stored MAC is never shown again, so this field always starts empty.
        val mac = panel.field("Adresse MAC (vide = conserver)", maxLength = 32)
        val bridge = panel.check("Cette machine peut relayer le Wake", value.wolBridge)
        val clear = panel.check("Effacer l’adresse MAC enregistrée")
        panel.message(
            "L’adresse enregistrée n’est jamais réaffichée. Un relais doit rester joignable sur le réseau local. Enregistrer n’est pas une preuve de réveil."
        )
        panel.button("Enregistrer la configuration", true, true) {
            val cleanSite = site.text.toString().optional()
            val cleanMac = mac.text.toString()
            // The MAC text is cleared from the field before the request, as with the unlock
            // secret.
            mac.clear()
            form.run(
                "Enregistrement ciblé…",
                { require(clear.isChecked || cleanMac.isNotBlank()) },
                force = false,
                action = {
                    service.configureWake(
                        ProWakeRequest(
                            deviceId = value.id,
                            expectedClientId = value.clientId,
                            site = cleanSite,
                            macAddress = cleanMac,
                            bridge = bridge.isChecked,
                            clearMaterial = clear.isChecked
                        )
                    )
                }
            ) { result ->
                close()
                val message =
                    when (result.state) {
                        ProWakeState.UPDATED -> "Paramètres de réveil enregistrés."
                        ProWakeState.NOT_SUPPORTED ->
                            "Ce relais n’accepte pas ces paramètres. Le produit reste utilisable sans réveil distant."
                        else -> "Ce PC ou son périmètre n’est plus valable. Actualise le parc."
                    }
                proSnackbar(message)
            }
        }
        form.cancelButton()
    }

    fun wake(value: ProDevice) {
        if (!form.page("Demander le réveil ?", value.name)) return
        panel.message("Envoie une demande au relais local autorisé. Cela ne confirme pas encore que Windows démarre.")
        panel.button("Envoyer la demande", true, true) {
            form.run(
                "Demande de réveil…",
                {},
                force = true,
                action = { service.wake(value) }
            ) { result ->
                close()
                val message =
                    when (result.state) {
                        // The message notes that repeated taps do not promise a second send; the
                        // ALREADY_ACCEPTED state below covers a recent duplicate request.
                        ProWakeState.ACCEPTED -> "Demande acceptée. Cliquer plusieurs fois ne garantit pas un second envoi."
                        ProWakeState.ALREADY_ACCEPTED -> "Une demande récente est déjà en cours pour ce PC."
                        ProWakeState.REJECTED -> "Demande refusée. Aucune vérification exploitable n’existe encore."
                        else ->
                            "Le service réserve cette action à une session personnelle vérifiée."
                    }
                proSnackbar(message)
            }
        }
        form.cancelButton()
    }

    /**
     * A null device targets every machine in the account's fleet; a device limits the revocation
     * to that machine.
     */
    fun clipboard(value: ProDevice?) {
        if (!form.page(
                "Couper le presse-papiers ?",
                value?.name ?: "Tout le parc du compte"
            )) return
        panel.message(
            "Révoque les autorisations de presse-papiers de ${if (value == null) "toutes les machines du parc" else "cette machine uniquement"}. Aucune lecture du contenu, aucun fichier envoyé."
        )
        panel.button("Confirmer la révocation", true, true) {
            form.run(
                "Révocation…",
                {},
                action = { service.revokeClipboard(value) }
            ) { result ->
                close()
                val message =
                    when {
                        result.revoked -> "Presse-papiers coupé."
                        else -> "Cible absente du périmètre ou identifiant invalide. Aucun autre PC n’a été touché."
                    }
                proSnackbar(message)
            }
        }
        form.cancelButton()
    }

    fun security() {
        if (!form.page(
                "Sécurité Pro",
                "Le TOTP et les codes de secours protègent le sas du compte."
            )) return
        // Refreshing re-enters this method and rebuilds the page from a fresh read.
        panel.button("Actualiser") { security() }
        form.cancelButton()
        // The action returns its argument unchanged, so the result block receives the capabilities
        // the form passes in.
        form.run(
            "Lecture de la sécurité…",
            {},
            action = { it }
        ) { rights -> securityState(rights) }
    }

    private fun securityState(rights: AccountCapabilities) {
        // TOTP management needs both the Pro right and TOTP availability; otherwise only a result
        // page is shown.
        if (!rights.pro || !rights.proTotpAvailable) {
            form.result("Sécurité indisponible", "Actualise les droits du compte depuis le parc.")
            return
        }
        if (!form.page(
                "Sécurité Pro",
                if (rights.proTotpEnrolled) "TOTP confirmé par le service"
                else "TOTP non confirmé par le service"
            )) return
        // Without enrollment, only preparation is offered. Renewing codes and disabling appear
        // only once the service reports TOTP as enrolled.
        if (!rights.proTotpEnrolled) {
            panel.message(
                "Préparer remplace le secret TOTP en attente. L’activation attend ensuite un code valide de ton application d’authentification."
            )
            panel.button("Préparer le TOTP", true, true) {
                form.run(
                    "Préparation du secret…",
                    {},
                    force = true,
                    action = { service.prepareTotp() }
                ) { enrollment -> confirmEnrollment(enrollment) }
            }
        } else {
            panel.button("Renouveler les codes de secours") { recoveryConfirmation() }
            panel.button("Désactiver le TOTP") { disableConfirmation() }
        }
        form.cancelButton()
    }

    private fun confirmEnrollment(enrollment: ProTotpEnrollment) {
        if (!form.page(
                "Confirmer le TOTP",
                "Ajoute ce secret dans ton application d’authentification."
            )) return
        // The secret and the otpauth URI are shown only on this page and are not written anywhere
        // by this flow.
        panel.secret(enrollment.secret)
        panel.secret(enrollment.otpauthUri)
        panel.message(
            "Secret visible une fois dans ce parcours ; aucun enregistrement automatique. Quitter ou masquer Lume l’efface localement sans annuler la préparation côté serveur."
        )
        val code = panel.field(
            "Code à six chiffres",
            maxLength = 6,
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        )
        panel.button("Activer le TOTP", true, true) {
            // Keeps only letters and digits, so a pasted "123 456" becomes "123456". The code is
            // cleared from the field before the length check.
            val value = code.text.toString().filter(Char::isLetterOrDigit)
            code.clear()
            form.run(
                "Activation du TOTP…",
                { require(value.length == 6) },
                force = false,
                action = { service.confirmTotp(value) }
            ) { proSnackbar("TOTP activé pour le compte.") }
        }
        form.cancelButton()
    }

    private fun recoveryConfirmation() {
        if (!form.page(
                "Remplacer les codes de secours ?",
                "Les anciens codes seront invalidés dès la génération."
            )) return
        panel.message(
            "La nouvelle liste n’est retournée qu’une fois. Si la réponse est perdue, les anciens codes peuvent déjà être inutilisables. Aucun code n’est copié ou enregistré automatiquement."
        )
        panel.button("Conserver les codes actuels") { security() }
        panel.button("Générer de nouveaux codes", true, true) {
            // The new codes exist only in this response and are passed straight to the grid.
            form.run(
                "Génération des codes…",
                {},
                force = true,
                action = { service.regenerateRecoveryCodes() }
            ) { value -> codeGrid(value) }
        }
        form.cancelButton()
    }

    private fun disableConfirmation() {
        if (!form.page(
                "Désactiver le TOTP ?",
                "Le secret et tous les codes de secours seront supprimés."
            )) return
        // Keeping TOTP returns to the security page instead of closing the form.
        panel.button("Conserver le TOTP") { security() }
        panel.button("Confirmer la désactivation", true, true) {
            form.run(
                "Désactivation…",
                {},
                action = { service.disableTotp() }
            ) { proSnackbar("TOTP désactivé.") }
        }
        form.cancelButton()
    }

}

/*
 * Drives the Pro administration screens through one OwnedProForm, whose panel every screen fills
 * with fields, choices and buttons. Each screen opens with form.page (securityState after a rights
 * check) and stops if that returns false; most end with form.cancelButton. Submits go either to an
 * action object that receives this flow, or to form.run with a loader and a success handler. The
 * helpers clients, machine and unchangedMachine re-read the fleet from the service and pass
 * form.checkpoint after each read. The security pages form a loop: security loads rights,
 * securityState picks the TOTP branch, and the confirmation pages offer a way back to security.
 */
package cloud.miridex.lume

import android.content.Context
import android.text.InputType
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor's context, scope, account and refresh are only forwarded to the form; the
 * service is kept for the fleet lookups below.
 */
internal class ProAdminFlow(
    context: Context,
    scope: CoroutineScope,
    internal val service: ProAdminService,
    account: () -> Pair<String, Long>?,
    refresh: () -> Unit
) {
    /**
     * The form gets service::capabilities as its rights source, and every panel used below comes
     * from this single form.
     */
    val form = OwnedProForm(context, scope, account, service::capabilities, refresh)

    fun isShowing() = form.isShowing

    internal val panel: LumeFormPanel
        get() = form.panel

    fun close() = form.close()

    /**
     * Trims the text and turns blank input into null, so "  Paris " gives "Paris" and "   " gives
     * null.
     */
    private fun String.optional(): String? = trim().takeIf { it.isNotEmpty() }

    /**
     * Gives code outside this class the same trim-or-null rule as the private extension.
     */
    internal fun optional(value: String): String? = value.optional()

    fun unlock(rights: AccountCapabilities) {
        if (!form.page(
                "Ouvrir le sas Pro",
                "Confirmation temporaire de ton identité, jamais enregistrée sur cet appareil."
            )) return
        // Password is always offered. TOTP and recovery codes are added only when the rights
        // report TOTP as both available and enrolled. UnlockAction receives this same list, so the
        // spinner index maps straight to a method.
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
        // The listener gets a fresh IntRef and the secret field, so it can react when the chosen
        // method changes.
        choice.onItemSelectedListener = MethodSpinnerListener(kotlin.jvm.internal.Ref.IntRef(), secret)
        panel.message(
            "Un code de secours est consommé par son utilisation. Le sas expire selon la durée fournie par le service et est effacé en arrière-plan."
        )
        panel.button("Confirmer mon identité", true, true, action = UnlockAction(methods, choice, secret, this))
        form.cancelButton()
    }

    internal suspend fun clients(): List<ProClient> {
        val fleet = service.fleet()
        // The checkpoint runs after the suspended fetch, before the result is used.
        form.checkpoint()
        return fleet.clients
    }

    internal suspend fun unchangedClient(value: ProClient) {
        // A client that no longer exists gives null, which never equals value, so a deleted client
        // also fails with "Client modifié". Any field that differs under ProClient equality fails
        // the same way.
        require(clients().firstOrNull { it.id == value.id } == value) { "Client modifié" }
    }

    // Bounded paged lookup of the device; a repeated cursor aborts the search.
    internal suspend fun machine(value: ProDevice): ProDevice {
        // A null cursor asks for the first page.
        var cursor: String? = null
        val seen = mutableSetOf<String>()
        repeat(10) {
            val fleet = service.fleet(value.name, value.clientId, cursor)
            form.checkpoint()
            // Both id and clientId must match, so the same device now filed under another client
            // is not accepted.
            fleet.devices.firstOrNull { it.id == value.id && it.clientId == value.clientId }
                ?.let { return it }
            // No next cursor means the last page was searched without a match.
            cursor = fleet.nextCursor ?: error("Machine absente du périmètre")
            // seen.add returns false for a cursor already used. This stops a server loop at once
            // instead of spending all ten requests.
            require(seen.add(cursor!!)) { "Pagination répétée" }
        }
        // Reached only when all ten pages returned new cursors and none held the device.
        error("Machine non vérifiée dans la recherche bornée")
    }

    internal suspend fun unchangedMachine(value: ProDevice): ProDevice {
        val actual = machine(value)
        // Only these six fields are compared. require without a message throws
        // IllegalArgumentException with the default text. On success the freshly read copy is
        // returned, not the caller's.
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
        panel.button("Enregistrer le client", true, true, action = ClientSaveAction(name, value, this, contact, email, notes))
        if (value != null) {
            panel.button("Supprimer ce client") {
                // Deleting is refused while the form has unsaved edits, so typed changes are not
                // silently lost.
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
        // Returns to the editor rebuilt from the original value.
        panel.button("Conserver le client") { client(value) }
        panel.button("Confirmer la suppression", true, true) {
            // Marked non-repeatable, and the success handler is bound to this flow.
            form.run("Suppression ciblée…", nonRepeatable = true, call = ProAdminFlowDeleteClientRun(this, value), success = ProAdminFlowDeleteClientResult(this))
        }
        form.cancelButton()
    }

    fun classify(value: ProDevice, knownClients: List<ProClient>) {
        if (!form.page("Classer la machine", value.name)) return
        // A device whose client is missing from knownClients gets a result page instead of the
        // form. A device with no client passes this check.
        if (value.clientId != null && knownClients.none { it.id == value.clientId }) {
            form.result(
                "Client non actualisé",
                "Le regroupement de cette machine n’est plus dans la liste. Actualise le parc avant de la reclasser."
            )
            return
        }
        // The leading null is the "Sans client" slot, so spinner index i maps to clientChoices[i].
        val clientChoices = listOf(null) + knownClients
        val client = panel.choice(
            "Client",
            clientChoices.map { it?.name ?: "Sans client" },
            clientChoices.indexOfFirst { it?.id == value.clientId }.coerceAtLeast(0)
        )
        // An UNSUPPORTED device gets a placeholder at index 0, shifting the real kinds by one.
        // ClassifyConfirmAction receives the list to read the choice correctly.
        val kinds =
            if (value.kind == ProDeviceKind.UNSUPPORTED)
                listOf("Type inconnu · choisir", "PC physique", "Machine virtuelle")
            else
                listOf("PC physique", "Machine virtuelle")
        // VM preselects index 1, "Machine virtuelle" in the two-entry list. Any other kind
        // preselects 0, which for UNSUPPORTED is the placeholder.
        val kind = panel.choice("Type déclaré", kinds, if (value.kind == ProDeviceKind.VM) 1 else 0)
        val hypervisor = panel.field("Hyperviseur (si VM)", value.hypervisor.orEmpty(), maxLength = 80)
        val notes = panel.field("Notes", value.notes.orEmpty(), maxLength = 2_000, multiline = true)
        panel.message(
            "Ce classement organise le parc. Il ne crée pas de VM et n’installe aucun hyperviseur."
        )
        panel.button("Enregistrer le classement", true, true, action = ClassifyConfirmAction(kinds, kind, this, value, clientChoices, client, hypervisor, notes, knownClients))
        form.cancelButton()
    }

    fun configureWake(value: ProDevice) {
        if (!form.page("Configurer le réveil", value.name)) return
        val site = panel.field("Site / réseau", value.wolSite.orEmpty(), maxLength = 64)
        // The stored MAC is never prefilled. Per the label, leaving the field empty keeps the
        // current one.
        val mac = panel.field("Adresse MAC (vide = conserver)", maxLength = 32)
        // The relay check starts from the device's current wolBridge value; the clear box starts
        // unchecked.
        val bridge = panel.check("Cette machine peut relayer le Wake", value.wolBridge)
        val clear = panel.check("Effacer l’adresse MAC enregistrée")
        panel.message(
            "L’adresse enregistrée n’est jamais réaffichée. Un relais doit rester joignable sur le réseau local. Enregistrer n’est pas une preuve de réveil."
        )
        panel.button("Enregistrer la configuration", true, true, action = ProAdminFlowConfigureWake(site, this, mac, clear, value, bridge))
        form.cancelButton()
    }

    fun wake(value: ProDevice) {
        if (!form.page("Demander le réveil ?", value.name)) return
        panel.message("Envoie une demande au relais local autorisé. Cela ne confirme pas encore que Windows démarre.")
        panel.button("Envoyer la demande", true, true) {
            // WakeAvailable gates the call, and the third argument marks the request
            // non-repeatable.
            form.run("Demande de réveil…", WakeAvailable, true, WakeRequest(this, value), ProWakeResultHandler(this))
        }
        form.cancelButton()
    }

    fun clipboard(value: ProDevice?) {
        if (!form.page(
                "Couper le presse-papiers ?",
                value?.name ?: "Tout le parc du compte"
            )) return
        panel.message(
            "Révoque les autorisations de presse-papiers de ${if (value == null) "toutes les machines du parc" else "cette machine uniquement"}. Aucune lecture du contenu, aucun fichier envoyé."
        )
        panel.button("Confirmer la révocation", true, true) {
            // The selector result is compared with true, so a null answer counts as not allowed.
            form.run("Révocation…", { ClipboardRevokeSelector(it) == true }, true, ClipboardRevokeCall(value, this), ClipboardRevokeReport(this))
        }
        form.cancelButton()
    }

    fun security() {
        if (!form.page(
                "Sécurité Pro",
                "Le TOTP et les codes de secours protègent le sas du compte."
            )) return
        panel.button("Actualiser") { security() }
        form.cancelButton()
        // The page and its buttons are built first, then the run fills them in. The call returns
        // its argument unchanged, so the success handler gets those rights and hands them to
        // securityState.
        form.run("Lecture de la sécurité…", call = { it }) { rights -> securityState(rights) }
    }

    internal fun securityState(rights: AccountCapabilities) {
        // Both Pro rights and TOTP availability are required before any TOTP control is shown.
        if (!rights.pro || !rights.proTotpAvailable) {
            form.result("Sécurité indisponible", "Actualise les droits du compte depuis le parc.")
            return
        }
        if (!form.page(
                "Sécurité Pro",
                if (rights.proTotpEnrolled) "TOTP confirmé par le service"
                else "TOTP non confirmé par le service"
            )) return
        // An unenrolled account can only prepare TOTP. An enrolled one can renew recovery codes or
        // disable TOTP.
        if (!rights.proTotpEnrolled) {
            panel.message(
                "Préparer remplace le secret TOTP en attente. L’activation attend ensuite un code valide de ton application d’authentification."
            )
            panel.button("Préparer le TOTP", true, true) {
                // The enrollment loader's result is passed by EnrollmentConfirmer, presumably to
                // confirmEnrollment.
                form.run("Préparation du secret…", ProAdminFlowConfirmEnrollmentCheck, true, TotpEnrollmentLoader(this), EnrollmentConfirmer(this))
            }
        } else {
            panel.button("Renouveler les codes de secours") { recoveryConfirmation() }
            panel.button("Désactiver le TOTP") { disableConfirmation() }
        }
        form.cancelButton()
    }

    internal fun confirmEnrollment(enrollment: ProTotpEnrollment) {
        if (!form.page(
                "Confirmer le TOTP",
                "Ajoute ce secret dans ton application d’authentification."
            )) return
        // Both the raw secret and the otpauth URI are shown, for manual entry or import.
        panel.secret(enrollment.secret)
        panel.secret(enrollment.otpauthUri)
        panel.message(
            "Secret visible une fois dans ce parcours ; aucun enregistrement automatique. Quitter ou masquer Lume l’efface localement sans annuler la préparation côté serveur."
        )
        // Numeric password input capped at six characters, matching a six-digit code.
        val code = panel.field(
            "Code à six chiffres",
            maxLength = 6,
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        )
        panel.button("Activer le TOTP", true, true, action = ProAdminFlowConfirmEnrollment(code, this))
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
            // Recovery-code generation uses the same pre-run check as TOTP disabling.
            form.run("Génération des codes…", ProAdminFlowDisableConfirmationCheck, true, RecoveryCodesLoader(this), RecoveryCodesHandler(this))
        }
        form.cancelButton()
    }

    private fun disableConfirmation() {
        if (!form.page(
                "Désactiver le TOTP ?",
                "Le secret et tous les codes de secours seront supprimés."
            )) return
        panel.button("Conserver le TOTP") { security() }
        panel.button("Confirmer la désactivation", true, true) {
            // Success goes to DisableConfirmationCallback bound to this flow; "Conserver le TOTP"
            // instead returns to the security page.
            form.run("Désactivation…", ProAdminFlowDisableConfirmationCheck, true, ProAdminFlowDisableConfirmationRun(this), DisableConfirmationCallback(this))
        }
        form.cancelButton()
    }

}

/*
 * Shows a Pro fleet of clients and machines as one column that render() rebuilds from scratch
 * after every state change, and hands each user choice to a host callback instead of acting
 * itself. The host drives a request cycle. beginQuery or showLoading mark the panel as loading,
 * then showFleet or showError settle it, while clear and showLocked return it to the locked state.
 * Navigation has three levels: the global list, one client's list and one machine, tracked by
 * selectedClientId and machineId. Machine actions are live only while readyForActions holds, and
 * actionDevice re-checks the device against the current result before any action callback fires.
 */
package cloud.miridex.lume

import android.content.Context
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import java.text.DateFormat
import java.util.Date

internal class ProFleetPanel(context: Context) : LumeMenuPanel(context) {
    /**
     * Host callbacks. The panel never performs these operations itself, and a null callback turns
     * the matching button into a no-op.
     */
    var onClose: (() -> Unit)? = null
    var onUnlock: (() -> Unit)? = null
    /**
     * Takes the search text and a client id. Callers here pass null for the unscoped fleet.
     */
    var onRefresh: ((String, String?) -> Unit)? = null
    var onLoadMore: ((String) -> Unit)? = null
    var onConnect: ((ProDevice) -> Unit)? = null
    var onWake: ((ProDevice) -> Unit)? = null
    var onConfigureWake: ((ProDevice) -> Unit)? = null
    var onEditDevice: ((ProDevice, List<ProClient>) -> Unit)? = null
    var onCreateClient: (() -> Unit)? = null
    var onEditClient: ((ProClient) -> Unit)? = null
    var onManageTotp: (() -> Unit)? = null
    var onRevokeClipboard: ((ProDevice?) -> Unit)? = null

    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(24), dp(22), dp(28))
    }
    private val search = EditText(context).apply {
        hint = "Rechercher une machine"
        setSingleLine(true)
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        // The search text is not kept in saved instance state, is excluded from autofill and is
        // capped at 120 characters.
        setSaveEnabled(false)
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        filters = arrayOf(InputFilter.LengthFilter(120))
        setTextColor(LumeMenuChrome.title)
        setHintTextColor(LumeMenuChrome.secondary)
        background = LumeMenuChrome.card(context)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        minimumHeight = dp(52)
    }
    /**
     * query is the most recently requested search, set before any result arrives. globalQuery
     * keeps the last unscoped search so that back() can reissue it when leaving a client.
     */
    private var query = ""
    private var globalQuery = ""
    private var current: ProFleet? = null
    private var locked = false
    private var loading = false
    private var error: String? = null
    private var clipboardAvailable = false
    private var wakeAvailable = false
    private var totpAvailable = false
    private var totpEnrolled = false
    /**
     * Only a successful showFleet sets these two, so they describe the result on screen rather
     * than the pending request.
     */
    private var verifiedAt = 0L
    private var verifiedQuery = ""
    private var machineId: String? = null
    private var selectedClientId: String? = null
    /**
     * Holds a focusTargets key such as "machine:<id>" or "client:<id>". It stays pending until a
     * render produces a button with that key.
     */
    private var returnFocus: String? = null
    /**
     * render and clear increment this counter, and each button captures its value so clicks on
     * views from an earlier render are ignored.
     */
    private var revision = 0L
    private var workspace = "Parc Pro du compte connecté"
    private val focusTargets = mutableMapOf<String, View>()

    init {
        isSaveEnabled = false
        background = LumeMenuChrome.panelBackground()
        isFillViewport = true
        addView(column)
        // The keyboard's search action refreshes with the typed text in the current client scope.
        // Returning true consumes the action, and other actions pass through.
        search.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                refresh()
                true
            } else {
                false
            }
        }
    }

    /**
     * False while locked, loading, showing an error or holding no result. An error set over an
     * older result therefore disables every action button.
     */
    val readyForActions: Boolean
        get() = !locked && !loading && error == null && current != null

    fun setWorkspace(account: String?) {
        workspace = account?.let { "Parc Pro · $it" } ?: "Parc Pro du compte connecté"
    }

    /**
     * Resets everything to the locked state but does not redraw. showLocked renders right after
     * calling this.
     */
    fun clear() {
        current = null
        machineId = null
        selectedClientId = null
        query = ""
        globalQuery = ""
        search.setText("")
        workspace = "Parc Pro du compte connecté"
        verifiedAt = 0L
        locked = true
        loading = false
        error = null
        // Bumping the revision makes any button views from before the reset inert.
        revision += 1
        column.removeAllViews()
        focusTargets.clear()
        returnFocus = null
        LumeMenuChrome.forgetFocus(this)
    }

    fun showLocked(message: String) {
        clear()
        error = message
        render()
    }

    fun beginQuery(newQuery: String, clientId: String?) {
        val bounded = boundedProFleetQuery(newQuery)
        // A change of client scope drops the old result, so one client's machines are never shown
        // under another. Re-querying the same scope keeps the old result on screen, marked stale,
        // while loading.
        if (selectedClientId != clientId) {
            current = null
            machineId = null
            verifiedAt = 0L
        }
        selectedClientId = clientId
        query = bounded
        search.setText(bounded)
        // Only unscoped searches are remembered as the global query.
        if (clientId == null) globalQuery = query
        locked = false
        loading = true
        error = null
        render()
    }

    fun showLoading() {
        locked = false
        loading = true
        error = null
        render()
    }

    fun showFleet(
        fleet: ProFleet,
        clipboardRevokeAvailable: Boolean,
        wolAvailable: Boolean,
        proTotpAvailable: Boolean,
        proTotpEnrolled: Boolean
    ) {
        locked = false
        loading = false
        val scopedClient = selectedClientId
        // A client-scoped result must still contain that client and only its devices.
        if (scopedClient != null &&
            (fleet.clients.none { it.id == scopedClient } || fleet.devices.any { it.clientId != scopedClient })
        ) {
            current = null
            machineId = null
            error = "Ce client n’est plus disponible dans ton périmètre."
            render()
            return
        }
        current = fleet
        error = null
        // verifiedAt is not set on the rejection path above, so a rejected scoped result leaves
        // the previous timestamp.
        verifiedAt = System.currentTimeMillis()
        verifiedQuery = query
        clipboardAvailable = clipboardRevokeAvailable
        wakeAvailable = wolAvailable
        totpAvailable = proTotpAvailable
        totpEnrolled = proTotpEnrolled
        // If the open machine is missing from the new result, the view falls back to the list.
        machineId?.let { id ->
            if (fleet.devices.none { it.id == id }) machineId = null
        }
        render()
    }

    fun showError(message: String) {
        loading = false
        // The error is capped at 240 characters. current is kept, so render shows the older data
        // as unrefreshed with actions disabled.
        error = message.take(240)
        render()
    }

    /**
     * Steps one level up and returns true, or returns false at the top level so the back button
     * can close the panel. Leaving a client only asks the host for the global list.
     * selectedClientId changes only when beginQuery or clear run.
     */
    fun back(): Boolean {
        if (machineId != null) {
            returnFocus = "machine:$machineId"
            machineId = null
            render()
            return true
        }
        if (selectedClientId != null) {
            returnFocus = "client:$selectedClientId"
            machineId = null
            onRefresh?.invoke(globalQuery, null)
            return true
        }
        return false
    }

    /**
     * Returns the current result's copy of the device only if it has the same id, is equal to the
     * passed device, fits the client scope and the panel is ready. A device captured before a
     * refresh that changed it yields null, and the action is skipped.
     */
    fun actionDevice(device: ProDevice): ProDevice? =
        current?.devices
            ?.firstOrNull { fleetDevice ->
                fleetDevice.id == device.id && fleetDevice == device &&
                    (selectedClientId == null || fleetDevice.clientId == selectedClientId)
            }
            ?.takeIf { readyForActions }

    private fun refresh() {
        onRefresh?.invoke(boundedProFleetQuery(search.text.toString()), selectedClientId)
    }

    private fun button(
        label: String,
        key: String = label,
        primary: Boolean = false,
        action: Boolean = false,
        callback: () -> Unit
    ): View {
        // The click handler compares this snapshot with revision, so a button left over from an
        // earlier render does nothing.
        val generation = revision
        return LumeMenuChrome.button(this, label, primary) {}.apply {
            LumeMenuChrome.focusIdentity(this, key)
            setOnClickListener {
                // readyForActions is checked again at click time, in addition to the enabled state
                // set below.
                if (revision == generation && (!action || readyForActions)) callback()
            }
            // Action buttons are disabled and dimmed to half opacity when not ready. Plain buttons
            // such as search and back stay usable.
            isEnabled = !action || readyForActions
            alpha = if (isEnabled) 1f else 0.5f
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(6)
                bottomMargin = dp(6)
            }
            // Keys default to the label. A later button with the same key replaces the earlier
            // entry.
            focusTargets[key] = this
            column.addView(this)
        }
    }

    private fun text(value: String) {
        column.addView(LumeMenuChrome.subtitle(context, value).apply {
            textSize = 15f
            setPadding(0, dp(8), 0, dp(12))
        })
    }

    /**
     * Rebuilds the column in a fixed order: header, back, status lines, then either the search
     * field alone, one machine, or the list with its management buttons. Each early return still
     * ends by calling focusFirst.
     */
    private fun render() {
        revision += 1
        column.removeAllViews()
        focusTargets.clear()
        val fleet = current
        val scopedClient = fleet?.clients?.firstOrNull { it.id == selectedClientId }
        val scopedDevice = fleet?.devices?.firstOrNull { it.id == machineId }
        // The title prefers the open machine, then the scoped client. "Client Pro" covers a scope
        // whose client is not, or not yet, in the result.
        val title = when {
            scopedDevice != null -> scopedDevice.name
            scopedClient != null -> scopedClient.name
            selectedClientId != null -> "Client Pro"
            else -> "Lume Pro"
        }
        column.addView(LumeMenuChrome.header(context, title, workspace, LumeMenuIcon.Kind.STACK))
        button(
            when {
                machineId != null -> "Retour aux machines"
                selectedClientId != null -> "Retour au parc"
                else -> "Retour à Personnel"
            },
            "back"
        ) {
            if (!back()) onClose?.invoke()
        }
        // A locked panel shows only the back and unlock buttons, plus the lock message or a
        // default prompt.
        if (locked) {
            text(error ?: "Confirme ton identité pour ouvrir le parc.")
            button("Ouvrir le sas Pro", primary = true) { onUnlock?.invoke() }
            focusFirst()
            return
        }
        if (loading) text("Actualisation en cours · les actions sont suspendues.")
        error?.let {
            text("Non actualisé · $it")
            button("Réessayer", primary = true) { refresh() }
        }
        // While nothing has loaded yet, only the search controls appear under any loading or error
        // notice.
        if (fleet == null) {
            renderSearch()
            focusFirst()
            return
        }
        val actionsVerified = readyForActions
        // The time uses the default locale's short time format. For example, with loading true the
        // stale suffix is appended, because readyForActions is then false.
        text(
            "Dernière lecture : " +
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(verifiedAt)) +
                " (heure locale)" +
                if (actionsVerified) "" else " · données précédentes, accès à revalider"
        )
        // For example, after searching "srv" over an unsearched result, this reads "Résultat
        // précédent : sans recherche." until showFleet confirms the new query.
        if (verifiedQuery != query) {
            text(
                "Résultat précédent : ${verifiedQuery.ifEmpty { "sans recherche" }}. " +
                    "La nouvelle recherche n’est pas encore confirmée."
            )
        }
        if (scopedDevice != null) {
            // In the global scope scopedClient is null, so the machine's own clientId is looked up
            // instead.
            renderMachine(scopedDevice, scopedClient ?: fleet.clients.firstOrNull { it.id == scopedDevice.clientId })
            focusFirst()
            return
        }
        text("${fleet.totalDevices} machine(s) · ${fleet.onlineDevices} en ligne · ${fleet.vmDevices} VM dans ce résultat")
        renderSearch()
        if (selectedClientId == null) {
            if (fleet.clients.isNotEmpty()) text("Clients autorisés")
            fleet.clients.forEach { client ->
                button(client.name, "client:${client.id}", action = true) {
                    // The current search is saved as the global query before entering the client,
                    // and the client's list is requested with an empty search.
                    globalQuery = query
                    returnFocus = "client:${client.id}"
                    onRefresh?.invoke("", client.id)
                }
            }
        } else {
            scopedClient?.contactName?.let { text("Contact : $it") }
            scopedClient?.contactEmail?.let { text("E-mail : $it") }
            scopedClient?.notes?.takeIf { it.isNotBlank() }?.let { text(it) }
            scopedClient?.let { client ->
                button("Modifier ce client", action = true) { onEditClient?.invoke(client) }
            }
        }
        if (fleet.devices.isEmpty()) text("Aucune machine dans ce résultat. Modifie la recherche ou actualise.")
        else text("Machines")
        fleet.devices.forEach { device ->
            val client = fleet.clients.firstOrNull { it.id == device.clientId }
            val clientName = client?.name ?: "Sans client"
            button(
                "${device.name}\n$clientName · ${kind(device)} · ${state(device)}",
                "machine:${device.id}",
                action = true
            ) {
                // Opening a machine is local only. It re-renders from the held result without
                // calling the host.
                machineId = device.id
                returnFocus = "machine:${device.id}"
                render()
            }
        }
        // The cursor from this result is handed to the host, and the panel does not merge pages
        // itself.
        fleet.nextCursor?.let { cursor ->
            button("Afficher plus", action = true) { onLoadMore?.invoke(cursor) }
        }
        if (selectedClientId == null) {
            button("Ajouter un client", action = true) { onCreateClient?.invoke() }
            if (totpAvailable) {
                button(
                    if (totpEnrolled) "TOTP et codes de secours" else "Configurer le TOTP",
                    action = true
                ) { onManageTotp?.invoke() }
            }
            if (clipboardAvailable) {
                button("Couper les presse-papiers du parc", action = true) { onRevokeClipboard?.invoke(null) }
            }
        }
        focusFirst()
    }

    private fun renderMachine(device: ProDevice, client: ProClient?) {
        text("${client?.name ?: "Sans client"} · ${kind(device)} · ${state(device)}")
        device.hypervisor?.let { text("Hyperviseur : $it") }
        device.notes?.let(::text)
        text(
            "Accès vidéo existant après vérification serveur. L’assistance avec consentement, " +
                "l’accès avant connexion Windows et les rôles par organisation ne sont pas " +
                "exposés par ce parcours."
        )
        // Media access needs the device both online and able to open media. An online device
        // without media capability gets the unsupported notice.
        when {
            device.online && device.canOpenMedia -> button(
                "Ouvrir le flux du PC",
                primary = true,
                action = true
            ) {
                actionDevice(device)?.let { revalidated -> onConnect?.invoke(revalidated) }
            }
            !device.online -> text("PC hors ligne : aucun accès vidéo ne sera lancé.")
            else -> text("Type de machine non pris en charge par cet APK.")
        }
        // Wake is offered only for offline machines when both the panel flag and the device flag
        // allow it.
        if (!device.online && wakeAvailable && device.wakeAvailable) {
            button("Demander le réveil", primary = true, action = true) {
                actionDevice(device)?.let { revalidated -> onWake?.invoke(revalidated) }
            }
        }
        // This is a plain button, so it stays available while loading or after an error.
        button("Actualiser la disponibilité") { refresh() }
        button("Classer / rattacher", action = true) {
            // The !! holds because actionDevice returns non-null only when current is set.
            actionDevice(device)?.let { revalidated -> onEditDevice?.invoke(revalidated, current!!.clients) }
        }
        if (wakeAvailable) {
            button("Configurer Wake", action = true) {
                actionDevice(device)?.let { revalidated -> onConfigureWake?.invoke(revalidated) }
            }
        }
        if (clipboardAvailable) {
            button("Couper le presse-papiers de ce PC", action = true) {
                actionDevice(device)?.let { revalidated -> onRevokeClipboard?.invoke(revalidated) }
            }
        }
    }

    private fun renderSearch() {
        column.addView(
            search,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(6)
                bottomMargin = dp(6)
            }
        )
        button("Rechercher") { refresh() }
    }

    private fun kind(device: ProDevice): String = when (device.kind) {
        ProDeviceKind.PC -> "PC"
        ProDeviceKind.VM -> "VM"
        ProDeviceKind.UNSUPPORTED -> "Type inconnu"
    }

    /**
     * Any not-ready state hides the online status, so stale data never reads as online or offline.
     */
    private fun state(device: ProDevice): String = when {
        !readyForActions -> "État non actualisé"
        device.online -> "En ligne"
        else -> "Hors ligne"
    }

    fun focusFirst() {
        val target = returnFocus?.let { focusTargets[it] }
        // returnFocus is cleared only once its button exists in this render. Otherwise it waits,
        // for example until the client list requested by back() arrives.
        if (target != null) {
            LumeMenuChrome.forgetFocus(this)
            returnFocus = null
        }
        LumeMenuChrome.restoreFocus(this, column, target)
    }

    private fun dp(value: Int) = LumeMenuChrome.dp(context, value)
}

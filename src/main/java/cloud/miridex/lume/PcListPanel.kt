package cloud.miridex.lume

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/**
 * Mes PC : les PC Helio du compte, les relais de réveil (wake beacons) et le menu du compte
 * (Labo, Réglages, mise à jour, Friends, Pro, déconnexion).
 *
 * Le panneau ne charge rien et ne garde aucun état du compte : chaque afficher() le reconstruit
 * avec ce que l'activité lui passe, et toutes les actions passent par les callbacks.
 */
internal class PcListPanel(context: Context) : LumeMenuPanel(context) {
    var onChoisir: (CloudDevice) -> Unit = {}
    var onDetails: (CloudDevice) -> Unit = {}
    var onRenommerBeacon: (WakeBeacon) -> Unit = {}
    var onRetirerBeacon: (WakeBeacon) -> Unit = {}
    var onRafraichir: () -> Unit = {}
    var onAppairer: () -> Unit = {}
    var onConfigurerBeacon: () -> Unit = {}
    var onLabo: () -> Unit = {}
    var onReglages: () -> Unit = {}
    var onMiseAJour: () -> Unit = {}
    var onFriends: () -> Unit = {}
    var onPro: () -> Unit = {}
    var onDeconnexion: () -> Unit = {}

    /** PC mis en avant ; lu au prochain afficher(), qui suit toujours son changement. */
    var selectedPcId: String? = null

    /**
     * Vrai quand choisir un PC ne fait que le sélectionner (l'ouverture se fait ailleurs) : tout PC
     * Helio peut alors être choisi, même hors ligne ou non actualisé. Sinon, choisir mène à la
     * connexion et n'est proposé que pour un PC en ligne et vérifié.
     */
    var selectionOnly: Boolean = false

    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var revision = 0L

    init {
        background = LumeMenuChrome.panelBackground()
        isFillViewport = true
        addView(body)
    }

    fun afficher(
        devices: List<CloudDevice>,
        email: String?,
        wakeBeacons: WakeBeaconInventory,
        wakeBeaconLoadFailed: Boolean,
        capabilities: AccountCapabilities,
    ) {
        // Each display takes a new revision, so a queued click on an earlier list (possibly
        // holding a removed or renamed PC) does nothing.
        val current = ++revision
        body.removeAllViews()
        val pcs = devices.filter { it.deviceKind == CloudDeviceKind.HELIO }
        val beaconIds = wakeBeacons.beacons.mapTo(HashSet()) { it.id }
        // Beacons listed by the account inventory are shown in their own section, not as PCs.
        val others = devices.count { it.deviceKind != CloudDeviceKind.HELIO && it.id !in beaconIds }

        body.addView(LumeMenuChrome.header(
            context,
            "Mes PC",
            if (email.isNullOrBlank()) "Aucun compte connecté" else "Compte $email",
            LumeMenuIcon.Kind.DESKTOP,
        ))
        note(
            when {
                pcs.isEmpty() -> "Aucun PC appairé. Lance Helio puis ajoute son code ici."
                pcs.any { it.inventoryCached } ->
                    "Liste mémorisée · états non actualisés. Aucun lancement ni réveil avant actualisation."
                selectionOnly -> "${pcs.size} PC · choisis le PC de l’accueil"
                else -> "${pcs.size} PC · choisis le PC à ouvrir"
            },
            live = true,
        )
        val refresh = button(current, "Actualiser", primary = true) { onRafraichir() }
        button(current, "Ajouter un PC ou un relais") { onAppairer() }

        // Focus goes to the first Choisir offered, unless restoreFocus finds the last focused item.
        var preferred: View? = null
        pcs.forEach { device -> pcCard(current, device)?.let { if (preferred == null) preferred = it } }
        if (others > 0) {
            note("$others appareil(s) du compte ne sont pas des PC Helio et ne s’ouvrent pas ici.")
        }

        section("Relais de réveil")
        if (!capabilities.wolAvailable) note("Réveil à distance non inclus dans ton compte.")
        when {
            wakeBeaconLoadFailed ->
                note("Relais non vérifiés : la liste n’a pas pu être lue. Actualise pour réessayer.", danger = true)
            !wakeBeacons.available -> note("Lecture des relais du compte…", live = true)
            wakeBeacons.beacons.isEmpty() -> note("Aucun relais de réveil sur ce compte.")
            else -> wakeBeacons.beacons.forEach { beaconCard(current, it) }
        }
        button(current, "Configurer un relais de réveil") { onConfigurerBeacon() }

        section("Compte")
        destination(current, "Lume Friends", MenuGlyph.Kind.PEOPLE) { onFriends() }
        if (capabilities.pro) destination(current, "Lume Pro", MenuGlyph.Kind.APPS) { onPro() }
        destination(current, "Labo et diagnostics", MenuGlyph.Kind.STATS) { onLabo() }
        destination(current, "Réglages de l’appareil", MenuGlyph.Kind.QUALITY) { onReglages() }
        destination(current, "Mise à jour", MenuGlyph.Kind.HELP) { onMiseAJour() }
        destination(current, "Se déconnecter", MenuGlyph.Kind.EXIT, destructive = true) { onDeconnexion() }

        LumeMenuChrome.restoreFocus(this, body, preferred ?: refresh)
    }

    /** One card per PC; returns its Choisir button when it is offered. */
    private fun pcCard(current: Long, device: CloudDevice): View? {
        val selected = device.id == selectedPcId
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = LumeMenuChrome.card(context, active = selected, muted = device.inventoryCached)
            setPadding(dp(16), dp(14), dp(16), dp(8))
        }
        card.addView(LumeMenuChrome.title(context, device.name.ifBlank { "PC sans nom" }, 19f))
        // The wake label only adds something for a verified PC that is offline.
        val state = if (!device.inventoryCached && !device.online) {
            "${device.inventoryLabel()} · ${wakeStatusLabel(device)}"
        } else device.inventoryLabel()
        card.addView(LumeMenuChrome.subtitle(context, if (selected) "$state · PC sélectionné" else state).apply {
            setPadding(0, dp(4), 0, dp(10))
        })
        val openable = device.online && !device.inventoryCached
        val choose = if (selected) null else if (selectionOnly || openable) {
            LumeMenuChrome.button(this, "Choisir ce PC", primary = true) { guard(current) { onChoisir(device) } }
                .also { card.addView(it, itemParams()) }
        } else null
        card.addView(LumeMenuChrome.button(this, "Fiche du PC") { guard(current) { onDetails(device) } }, itemParams())
        if (!selected && !selectionOnly && !openable) {
            card.addView(LumeMenuChrome.subtitle(context, if (device.inventoryCached) {
                "Actualise Mes PC avant de l’ouvrir."
            } else "PC non joignable · sa fiche propose le réveil s’il est disponible.").apply {
                setPadding(0, 0, 0, dp(8))
            })
        }
        body.addView(card, itemParams())
        return choose
    }

    private fun beaconCard(current: Long, beacon: WakeBeacon) {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = LumeMenuChrome.card(context, muted = !beacon.online)
            setPadding(dp(16), dp(14), dp(16), dp(8))
        }
        card.addView(LumeMenuChrome.title(context, beacon.name.ifBlank { "Relais sans nom" }, 17f))
        card.addView(LumeMenuChrome.subtitle(context, if (beacon.online) "Relais en ligne" else "Relais hors ligne").apply {
            setPadding(0, dp(4), 0, dp(10))
        })
        card.addView(LumeMenuChrome.button(this, "Renommer ce relais…") { guard(current) { onRenommerBeacon(beacon) } }, itemParams())
        card.addView(
            LumeMenuChrome.button(this, "Retirer ce relais…", destructive = true) { guard(current) { onRetirerBeacon(beacon) } },
            itemParams(),
        )
        body.addView(card, itemParams())
    }

    private fun button(current: Long, label: String, primary: Boolean = false, callback: () -> Unit): View =
        LumeMenuChrome.button(this, label, primary) { guard(current, callback) }.also { body.addView(it, itemParams()) }

    private fun destination(
        current: Long,
        label: String,
        glyph: MenuGlyph.Kind,
        destructive: Boolean = false,
        callback: () -> Unit,
    ) {
        body.addView(
            LumeMenuChrome.destination(this, label, glyph, destructive) { guard(current, callback) },
            itemParams(),
        )
    }

    private fun guard(current: Long, callback: () -> Unit) {
        if (current == revision) callback()
    }

    private fun section(label: String) {
        body.addView(TextView(context).apply {
            text = label
            textSize = 12f
            letterSpacing = 0.08f
            setTextColor(LumeMenuChrome.tertiary)
            setPadding(0, dp(16), 0, dp(8))
        })
    }

    private fun note(value: String, danger: Boolean = false, live: Boolean = false) {
        body.addView(LumeMenuChrome.subtitle(context, value).apply {
            if (danger) setTextColor(LumeMenuChrome.danger)
            // A polite live region lets screen readers announce the refreshed state.
            if (live) accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPadding(0, 0, 0, dp(12))
        })
    }

    private fun itemParams() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = dp(12) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Same centred column as the account panel: 600dp at most, 20dp on narrow screens.
        val horizontal = max(dp(20), (width - dp(600)) / 2)
        body.setPadding(horizontal, dp(32), horizontal, dp(32))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun dp(value: Int): Int = LumeMenuChrome.dp(context, value)
}

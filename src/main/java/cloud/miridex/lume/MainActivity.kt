package cloud.miridex.lume

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import cloud.miridex.lume.databinding.ActivityMainBinding
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

/** L'activité unique de Lume : elle porte la vue principale et relie les panneaux entre eux. */
class MainActivity : Activity(), LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    internal val ui = Handler(Looper.getMainLooper())
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var status: TextView
    internal lateinit var hud: TextView
    internal lateinit var menuPill: TextView
    internal lateinit var receiverRolePill: TextView
    internal lateinit var controlModePill: TextView
    internal lateinit var remoteKeyboardPill: TextView
    internal lateinit var passwordInput: EditText
    internal lateinit var renderer: SurfaceViewRenderer
    internal lateinit var touchpad: TouchPadOverlay
    internal lateinit var desktopTouch: DesktopTouchOverlay
    internal lateinit var latencyCampaignHud: LabCampaignPanel

    internal var appResumed = false
    internal val incomingLinks = IncomingLinkInbox({ SystemClock.elapsedRealtime() })

    internal val bootstrapState = BootstrapState()
    internal val bootstrapPanel by lazy(BootstrapPanelCreator(this))
    internal var bootstrapSlow: Runnable? = null

    internal val cloud by lazy { CloudClient(this) }
    internal var loginGeneration = 0L
    private var loginJob: Job? = null
    internal var accountAccessGeneration = 0L
    internal var accountCapabilities = AccountCapabilities()
    internal var devices: List<CloudDevice> = emptyList()
    internal var devicesLoadGeneration = 0L
    internal var devicesLoadJob: Job? = null
    internal var utilityFromLogin = false
    internal var utilityFromPairing = false
    internal var utilityFromSession = false
    internal var welcomeFromPairing = false

    internal val loginPanel by lazy {
        WelcomePanel(this, binding.emailInput, binding.passwordInput, binding.manualInput).apply {
            visibility = View.GONE
            onIntroSeen = MarkIntroSeenAction(this@MainActivity)
            onNext = WelcomeNextAction(this@MainActivity, this)
            onLogin = LoginAction(this@MainActivity)
            onLocal = ConnectManualAction(this@MainActivity)
            onLegacy = ConnectLegacyAction(this@MainActivity)
            onCancel = CancelWelcomeAction(this@MainActivity)
            onHelp = HelpConnexionAction(this@MainActivity)
            ancrer(this)
        }
    }
    internal val accountHelp by lazy(AccountHelpFactory(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        status = binding.status
        hud = binding.hud
        menuPill = binding.menuPill
        receiverRolePill = binding.receiverRolePill
        controlModePill = binding.controlModePill
        remoteKeyboardPill = binding.remoteKeyboardPill
        passwordInput = binding.passwordInput
        renderer = binding.video
        touchpad = binding.touchpad
        desktopTouch = binding.desktopTouch
        latencyCampaignHud = binding.latencyCampaignHud
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        takeIncomingLinkIntent(intent, incomingLinks)
        demarrer()
    }

    /** Barrière d'accueil : rien d'autre ne s'affiche avant que la liste des PC soit connue. */
    private fun demarrer() {
        if (!cloud.isLoggedIn()) {
            showLogin("")
            return
        }
        loadDevices(showCachedFirst = true)
    }

    /**
     * Charge la liste des PC du compte. Au démarrage, la barrière d'accueil reste affichée jusqu'au
     * résultat, et propose de réessayer au bout de 4 s.
     */
    internal fun loadDevices(showCachedFirst: Boolean = false, sessionPriority: Boolean = false) {
        val account = cloud.email
        if (!cloud.isLoggedIn() || account == null) {
            showLogin("Connecte-toi pour retrouver tes PC.")
            return
        }
        devicesLoadJob?.cancel()
        val generation = ++devicesLoadGeneration
        val bootTicket = Ref.ObjectRef<Long?>()
        val bootstrap = devices.isEmpty()
        if (showCachedFirst && bootstrap) devices = personalInventoryCache.read(account)
        if (bootstrap) {
            val ticket = bootstrapState.begin()
            bootTicket.element = ticket
            bootstrapPanel.loading()
            bootstrapPanel.visibility = View.VISIBLE
            bootstrapPanel.bringToFront()
            bootstrapSlow?.let(ui::removeCallbacks)
            bootstrapSlow = Runnable { if (bootstrapState.markSlow(ticket)) bootstrapPanel.loading(slow = true) }
                .also { ui.postDelayed(it, 4_000L) }
        }
        val block = LoadDevicesBlock(this, account, !sessionPriority, bootstrap, bootTicket, generation, loginGeneration)
        devicesLoadJob = lifecycleScope.launch { block(this) }
    }

    /** Accès local depuis la barrière : le chargement du compte est abandonné. */
    internal fun quitterDemarrageLocal() {
        bootstrapState.cancel()
        bootstrapSlow?.let(ui::removeCallbacks)
        bootstrapSlow = null
        devicesLoadJob?.cancel()
        bootstrapPanel.clear()
        loginPanel.open()
        loginPanel.showPage(WelcomePage.LOCAL)
        loginPanel.bringToFront()
    }

    /** Écran d'accueil et de connexion, avec un message éventuel. */
    internal fun showLogin(message: String, interrompre: Boolean = true) {
        if (interrompre) {
            bootstrapState.cancel()
            bootstrapSlow?.let(ui::removeCallbacks)
            bootstrapSlow = null
            bootstrapPanel.clear()
        }
        loginPanel.open()
        if (message.isNotEmpty()) loginPanel.update(message, false)
        loginPanel.bringToFront()
    }

    internal fun doLogin() {
        val mail = binding.emailInput.text.toString().trim()
        val pwd = passwordInput.text.toString()
        if (mail.isEmpty() || pwd.isEmpty()) {
            loginPanel.showFailure("Saisis ton e-mail et ton mot de passe.")
            return
        }
        loginJob?.cancel()
        val generation = ++loginGeneration
        loginPanel.update("Connexion…", true)
        loginJob = lifecycleScope.launch { loginAttempt(this@MainActivity, mail, pwd, generation) }
    }

    internal fun annulerConnexionAccueil() {
        loginGeneration += 1
        loginJob?.cancel()
        loginPanel.update("Connexion annulée.", false)
    }

    internal fun logoutExplicitly() {
        loginGeneration += 1
        devicesLoadJob?.cancel()
        fermerCompteAide()
        lifecycleScope.launch {
            try {
                deconnecterCompteCloud()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
            devices = emptyList()
            accountCapabilities = AccountCapabilities()
            showLogin("Tu es déconnecté.")
        }
    }

    internal fun actualiserAccesCompte() {
        val generation = ++accountAccessGeneration
        lifecycleScope.launch { refreshAccountAccess(this, generation) }
    }

    internal fun montrerCompteAide() {
        accountHelp.updateAccess(accountCapabilities, relaySupported = false, "")
        accountHelp.visibility = View.VISIBLE
        accountHelp.bringToFront()
    }

    internal fun ouvrirComptePersonnel() {
        montrerCompteAide()
        actualiserAccesCompte()
    }

    internal fun fermerCompteAide() {
        accountHelp.visibility = View.GONE
        utilityFromLogin = false
        utilityFromPairing = false
        utilityFromSession = false
    }

    internal fun ouvrirAideConnexion() {
        utilityFromLogin = true
        accountHelp.openHelp(HelpGuide.PC)
        accountHelp.visibility = View.VISIBLE
        accountHelp.bringToFront()
    }

    internal fun ouvrirAideSession(guide: HelpGuide? = null) {
        utilityFromSession = true
        accountHelp.openHelp(guide)
        accountHelp.visibility = View.VISIBLE
        accountHelp.bringToFront()
    }

    /** Pose un panneau par-dessus le contenu, sur toute la surface. */
    internal fun ancrer(view: View) {
        binding.root.addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        appResumed = true
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        appResumed = false
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeIncomingLinkIntent(intent, incomingLinks)
    }

    override fun onDestroy() {
        ui.removeCallbacksAndMessages(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
